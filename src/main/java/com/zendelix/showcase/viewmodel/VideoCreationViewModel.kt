package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.MediaValue

/**
 * The flight video being made: the music the server offers for its background (loaded through the
 * SDK) and the track the user picked.
 */
class VideoCreationViewModel(application: Application) : AndroidViewModel(application) {

    private val project = OAX(application).projectX()

    private val music = MutableLiveData<List<MediaValue>?>()

    private val selectedMusicTitle = MutableLiveData<String?>(null)

    /** The tracks; loaded on the first read, null when the load failed ([retry] loads again). */
    val musicList: LiveData<List<MediaValue>?>
        get() {
            // The load starts on a read before any value has arrived.
            if (!music.isInitialized) {
                retry()
            }
            return music
        }

    fun retry() {
        // A failed load stores null, which the screen shows as failed until retry.
        project.loadFlightVideoMusic().async { music.value = it }
    }

    /** The title of the picked track; null before one is picked. */
    val musicTitle: LiveData<String?>
        get() = selectedMusicTitle

    /** Picks the track; its name is what a made video would carry (the renderer is not here). */
    fun selectMusic(title: String?, @Suppress("UNUSED_PARAMETER") name: String?) {
        // Only the title is kept; the name is not stored.
        selectedMusicTitle.value = title
    }
}
