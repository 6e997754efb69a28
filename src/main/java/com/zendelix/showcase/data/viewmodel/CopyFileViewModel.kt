package com.zendelix.showcase.data.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import java.io.IOException

/**
 * Copies files between Uris (content or file Uris) off the main thread.
 */
class CopyFileViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * Copies each key Uri to its value Uri, in the map's order. Delivers the target Uris, or null
     * when a file could not be read or written.
     */
    fun copyFiles(uris: Map<Uri, Uri>): LiveData<List<Uri>?> {
        val result = MutableLiveData<List<Uri>?>()
        val resolver = getApplication<Application>().contentResolver
        // The copying runs in the block; only the result is delivered, on the async callback.
        oax.util().block<List<Uri>?> {
            try {
                // The first failing pair stops the copy and delivers null. Files copied before it
                // stay copied. An empty map delivers an empty list.
                uris.map { (from, to) ->
                    val input = resolver.openInputStream(from) ?: throw IOException("cannot read $from")
                    input.use {
                        // The target is opened only once the source is open, so an unreadable
                        // source leaves the target untouched. input.use closes the source even
                        // when the target cannot be opened.
                        val output = resolver.openOutputStream(to) ?: throw IOException("cannot write $to")
                        output.use { input.copyTo(it) }
                    }
                    to
                }
            } catch (e: IOException) {
                null
            }
        }.async { result.value = it }
        return result
    }
}
