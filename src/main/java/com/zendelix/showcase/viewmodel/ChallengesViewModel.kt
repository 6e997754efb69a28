package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Challenge

/**
 * One challenge, loaded from the server through the SDK.
 */
class ChallengesViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val challenge = MutableLiveData<Challenge?>()

    private var challengeId: String? = null

    /**
     * The challenge, loaded on the first call for its id; null when it cannot be loaded or the
     * id is not a challenge's.
     */
    fun getChallenge(challengeId: String): LiveData<Challenge?> {
        // Only a changed id loads. Asking again for the same id returns the LiveData without a
        // request.
        if (this.challengeId != challengeId) {
            this.challengeId = challengeId
            // An object that is not a Challenge gives null, the same as a failed load.
            oax.contents().loadOoi(challengeId).async { challenge.value = it as? Challenge }
        }
        return challenge
    }

    override fun onCleared() {
        oax.cancel()
    }
}
