package com.zendelix.livedata;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LiveData;

import com.zendelix.location.LocationLiveData;

/**
 * The LiveData the audio guide playback follows: the device location, which decides the nearby
 * audio items to play.
 */
public class LiveDataProvider {

    private LiveDataProvider() {
    }

    public static LiveData<Location> get(Context context) {
        // The one instance per application, so all callers share one set of location updates.
        return LocationLiveData.getInstance(context);
    }
}
