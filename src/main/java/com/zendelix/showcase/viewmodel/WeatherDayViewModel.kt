package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * The weather forecast of one ooi, loaded from the server through the SDK.
 */
class WeatherDayViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val forecast = MutableLiveData<WeatherForecast?>()

    private var ooiId: String? = null

    /**
     * The ooi's forecast, loaded on the first call for the ooi; null when it cannot be loaded.
     */
    fun loadForecast(ooiId: String): LiveData<WeatherForecast?> {
        // A different ooi starts a load; the same id returns the LiveData with the answer it
        // already has. The last ooi's forecast stays visible until the new one arrives.
        if (this.ooiId != ooiId) {
            this.ooiId = ooiId
            refresh()
        }
        return forecast
    }

    /**
     * Loads the forecast again; the answer replaces the value.
     */
    fun refresh() {
        // Before any ooi is set there is nothing to load.
        ooiId?.let { id ->
            oax.contents().loadWeather(id).async { forecast.value = it }
        }
    }

    /**
     * Loads the forecast again after it could not be loaded.
     */
    fun retry() {
        refresh()
    }

    override fun onCleared() {
        oax.cancel()
    }
}
