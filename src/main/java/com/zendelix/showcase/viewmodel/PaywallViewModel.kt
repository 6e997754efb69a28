package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.Carousel

/**
 * The paywall carousel of the project, loaded through the SDK when the view model is made; null
 * until it is loaded or when the project has none.
 */
class PaywallViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val carousel = MutableLiveData<Carousel?>()

    val dashBoardViewState: LiveData<Carousel?>
        get() = carousel

    init {
        // Loaded once, when the model is made; nothing here loads it again.
        oax.project().paywallCarousel().async { carousel.value = it }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
