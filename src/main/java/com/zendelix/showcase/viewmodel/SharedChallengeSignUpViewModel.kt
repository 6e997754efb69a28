package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * Signs the user up for a challenge. A challenge that sponsors run asks first that the user
 * accept their terms: the state then holds the dialog to show, and the answer decides.
 */
class SharedChallengeSignUpViewModel(application: Application) : AndroidViewModel(application) {

    /** A challenge waiting for the answer to its terms dialog, or the outcome of a sign-up. */
    class TermsState(val challenge: Challenge?, private val dialogPending: Boolean, val signedUp: Boolean?) {

        /**
         * False after the dialog was answered or a sign-up finished, so the dialog is not shown
         * again for the same state.
         */
        fun shouldShowDialog(): Boolean = dialogPending

        /** The terms dialog; null when none is pending. */
        fun createDialog(context: Context): AlertDialogFragment? {
            // A local, so the null check below narrows it for the rest of the method.
            val challenge = challenge
            if (!dialogPending || challenge == null) return null
            // Sponsors without a title are left out; e.g. titles "A", null and "B" give "A, B".
            val sponsors = challenge.sponsoredBy.mapNotNull { it.title }.joinToString(", ")
            return AlertDialogFragment.builder()
                .setTitle(context.getString(R.string.challenge_terms_title))
                .setMessage(context.getString(R.string.challenge_terms_message, challenge.title, sponsors))
                .setPositiveButton(context.getString(R.string.challenge_terms_accept))
                .setNegativeButton(context.getString(R.string.cancel))
                .build()
        }
    }

    private val oax = OAX(application)
    private val termsState = MutableLiveData<TermsState?>()

    fun termsState(): LiveData<TermsState?> = termsState

    /** Loads the challenge; one with sponsors asks for their terms first, any other is signed up at once. */
    fun signUp(challengeId: String) {
        oax.contents().loadOoi(challengeId).async { ooi ->
            val challenge = ooi as? Challenge
            when {
                // A failed load, or an object that is not a challenge, ends as a failed sign-up
                // with no dialog.
                challenge == null -> termsState.value = TermsState(null, false, false)
                // Any sponsor means terms to accept: nothing is signed up until setTermsAccepted
                // answers.
                challenge.sponsoredBy.isNotEmpty() -> termsState.value = TermsState(challenge, true, null)
                else -> signUp(challenge)
            }
        }
    }

    /** The answer to the terms dialog: accepted signs the user up, refused drops the sign-up. */
    fun setTermsAccepted(accepted: Boolean) {
        // An answer counts only while a dialog is pending; a second tap or an answer after the
        // state moved on is dropped.
        val state = termsState.value ?: return
        val challenge = state.challenge
        if (!state.shouldShowDialog() || challenge == null) return
        if (accepted) {
            signUp(challenge)
        } else {
            // A refusal clears the pending flag and reports signedUp false.
            termsState.value = TermsState(challenge, false, false)
        }
    }

    private fun signUp(challenge: Challenge) {
        RepositoryManager.instance(getApplication()).getChallenges().signup(challenge).async { done ->
            termsState.value = TermsState(challenge, false, done == true)
            // Only a confirmed sign-up asks for a sync of the challenges; a null answer counts as
            // failure.
            if (done == true) {
                RepositoryManager.instance(getApplication()).requestSync(com.zendelix.sdk.api.sync.Repository.Type.CHALLENGES)
            }
        }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
