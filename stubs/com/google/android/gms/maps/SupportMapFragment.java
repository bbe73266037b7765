/*
 * Stand-in for Google Maps (play-services-maps draws nothing without Google Play services on the
 * device). It draws no map: it keeps what the app puts on it, so that the app runs and what it
 * shows can be read.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    public final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8F0E0);
        return view;
    }

    private OnMapReadyCallback waiting;

    /**
     * Hands the map to the callback on the main thread once the fragment is resumed, as a map is
     * ready only after its view has been laid out: an activity asking in onCreate gets it after
     * its own onResume.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        waiting = callback;
        if (isResumed()) deliver();
    }

    @Override
    public void onResume() {
        super.onResume();
        deliver();
    }

    private void deliver() {
        if (waiting == null) return;
        final OnMapReadyCallback callback = waiting;
        waiting = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
