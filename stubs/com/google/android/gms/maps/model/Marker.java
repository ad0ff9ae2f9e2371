/**
 * Stand-in for the Google Maps marker (the Google Play services app isn't on these machines),
 * written from the app's callers. As on the real map, at most one info window is shown at a time.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mapa;
    private LatLng position;
    private final String title;
    private final boolean draggable;
    private Object tag;
    /** What the InfoWindowAdapter gave for the shown window (null without an adapter). */
    private View infoWindow;

    public Marker(MarkerOptions options, GoogleMap mapa) {
        this.mapa = mapa;
        position = options.getPosition();
        title = options.getTitle();
        draggable = options.isDraggable();
    }

    /** The map draws nothing, so the icon isn't kept. */
    public void setIcon(BitmapDescriptor icon) {
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        hideInfoWindow();
        mapa.getMarkers().remove(this);
    }

    /** Asks the map's InfoWindowAdapter for the window (getInfoWindow, then getInfoContents). */
    public void showInfoWindow() {
        if (!mapa.getMarkers().contains(this)) {
            return;
        }
        for (Marker otro : mapa.getMarkers()) {
            otro.hideInfoWindow();
        }
        GoogleMap.InfoWindowAdapter adapter = mapa.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindow = adapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = adapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }
}
