/**
 * Stand-in for the Google Maps fragment (the Google Play services app isn't on these machines),
 * written from the app's callers. Its view is a plain light-coloured frame: the map draws nothing.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mapa = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fondo = new FrameLayout(inflater.getContext());
        fondo.setBackgroundColor(Color.parseColor("#E8EEF2"));
        return fondo;
    }

    /** Hands this fragment's map to the callback, posted on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapa);
            }
        });
    }
}
