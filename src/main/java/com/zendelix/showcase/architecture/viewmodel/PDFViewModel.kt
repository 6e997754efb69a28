package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Document
import okhttp3.HttpUrl
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Puts documents into files of the app's cache (which the app's FileProvider shares), so that
 * another app can open them.
 */
class PDFViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * The document's file. A document on the server is downloaded once and then read from the
     * disk; one with a local Uri is copied. Null when it has no URL or loading failed.
     */
    fun loadDocument(document: Document): LiveData<File?> {
        val url = document.url
        // A URL that HttpUrl cannot parse (a non-http scheme, such as a content Uri) is read as a
        // local Uri; a null or empty one gives null.
        val httpUrl = url?.let { HttpUrl.parse(it) } ?: return if (url.isNullOrEmpty()) {
            MutableLiveData(null)
        } else {
            loadDocument(Uri.parse(url))
        }
        // Named by the document's id, so once saved, the file is returned without asking the
        // server again.
        val file = File(documentsDir(), "${document.id}.pdf")
        // Only a finished download has this name, because save writes to a part file first.
        if (file.exists()) {
            return MutableLiveData(file)
        }
        val result = MutableLiveData<File?>()
        val download = oax.util().inputStream(Request.Builder().url(httpUrl).build())
        // The file is written after the download; a failed download or save gives null.
        oax.util().after(download) { stream -> save(stream, file) }.async { result.value = it }
        return result
    }

    /** A copy of the document behind the Uri (a picked file); null when it cannot be read. */
    fun loadDocument(uri: Uri): LiveData<File?> {
        val result = MutableLiveData<File?>()
        val resolver = getApplication<Application>().contentResolver
        // The last segment is decoded and may still hold '/', so only the part after the last one
        // is used. Files with the same name replace each other.
        val file = File(documentsDir(), uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf")
        oax.util().block<File?> {
            try {
                // A provider that gives no stream gives null.
                resolver.openInputStream(uri)?.let { save(it, file) }
            } catch (e: IOException) {
                null
            }
        }.async { result.value = it }
        return result
    }

    /**
     * Made on each call; mkdirs does nothing when the folder exists.
     */
    private fun documentsDir() = File(getApplication<Application>().cacheDir, "documents").apply { mkdirs() }

    /** Writes the stream to a part file first, so that no half file is taken for a finished one. */
    private fun save(stream: InputStream, file: File): File? {
        // An earlier part file of the same name is overwritten.
        val part = File(file.path + ".part")
        return try {
            stream.use { input -> part.outputStream().use { input.copyTo(it) } }
            // A failed rename gives null.
            if (part.renameTo(file)) file else null
        } catch (e: IOException) {
            // A failed copy leaves no part file behind.
            part.delete()
            null
        }
    }
}
