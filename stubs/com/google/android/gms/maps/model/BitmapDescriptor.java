/** Stand-in for the Google Maps marker image (the Google Play services app isn't on these machines). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the image the marker would show. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
