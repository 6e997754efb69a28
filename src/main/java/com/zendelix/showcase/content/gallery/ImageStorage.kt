/*
 * Saves bitmaps as full-quality JPEGs and prepares file locations for camera capture. saveImage
 * chooses the path by API level. Below Q it writes a file into the first external media directory
 * and asks the media scanner to index it. From Q on it inserts a pending MediaStore entry, writes
 * to it, then clears the pending flag, and deletes the entry if anything fails. The capture flow
 * is separate: createImageUri or createImageUriWithName builds a file uri inside getMediaFolder,
 * which is the external pictures directory when the preference allows it and otherwise a cache
 * subfolder. startImageCapture then turns that uri into a FileProvider uri and launches the
 * camera. Save failures return false, and folder failures return null.
 */
package com.zendelix.showcase.content.gallery

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.zendelix.showcase.R
import com.zendelix.sdk.OA
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers to save and capture images.
 */
object ImageStorage {

    /**
     * Saves image into the external media dir or to MediaStore API.
     */
    @JvmStatic
    @SuppressLint("SimpleDateFormat")
    fun saveImage(
        context: Context,
        bitmap: Bitmap,
        filename: String = "image_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS",
            Locale.US).format(Date()) + ".jpg",
    ): Boolean {
        // The default name is "image_" plus a date-time stamp down to milliseconds plus ".jpg", so
        // each default name is tied to the moment of the call.
        val result: Boolean = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveImageToMediaDir(context, bitmap, filename)
        } else {
            saveImageToMediaStore(context, bitmap, filename)
        }
        return result
    }

    /**
     * Saves image to MediaStore API.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveImageToMediaStore(context: Context, bitmap: Bitmap, filename: String): Boolean {
        val contentResolver = context.contentResolver
        // IS_PENDING set to 1 keeps the entry hidden from other apps until it has been written.
        // RELATIVE_PATH places it in Pictures under a folder named after the app's display name.
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.app__display_name))
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // If the insert returns null, the method returns false; no row exists yet, so there is
        // nothing to clean up.
        val uri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues)
            ?: return false
        try {
            val outputStream = contentResolver.openOutputStream(uri)
                ?: throw IOException("ContentResolver returned null stream")
            // A quality of 100 is the maximum for JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()

            // Clearing first means the update touches only IS_PENDING, and setting it to 0
            // publishes the finished entry.
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, contentValues, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
            OA.sharedConfiguration?.logger?.e("javaClass", "Exception when writing image to MediaStore", e)
            // Removing the pending row on failure keeps a partially written entry from staying in
            // MediaStore.
            contentResolver.delete(uri, null, null)
            return false
        }

        return true
    }

    /**
     * Saves image to the first external media dir.
     */
    private fun saveImageToMediaDir(context: Context, bitmap: Bitmap, filename: String): Boolean {
        // A null or empty directory array means there is no media dir, and the method returns
        // false.
        val mediaDir = context.externalMediaDirs?.firstOrNull() ?: return false

        if (!mediaDir.exists()) {
            if (!mediaDir.mkdirs()) {
                return false
            }
        }

        val file = File(mediaDir, filename)
        try {
            val outputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()

            // The scan broadcast lets gallery apps index the new file; without it the image may
            // not show up there.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        } catch (e: Exception) {
            OA.sharedConfiguration?.logger?.e("javaClass", "Exception when saving image in mediaDir", e)
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Creates a intent for taking a picture and saves it at the given [imageUri]. When done indicates
     * to [fragment] with [requestCode] that the process has been done.
     */
    fun startImageCapture(fragment: BaseDialogFragment, imageUri: Uri?, requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(fragment.requireActivity().packageManager) ?: return

        // Tracking happens after the camera check but before the uri check, so a null imageUri
        // still records a capture even though no camera is launched.
        AnalyticsTracker.trackImageCapture()

        // Create the File where the photo should go
        val photoFile = File(imageUri?.path ?: return)

        // The file path is re-exposed as a content uri under the authority packageName + ".files";
        // FileProvider rejects files outside the paths that provider declares.
        val photoURI = FileProvider.getUriForFile(
            fragment.requireContext(),
            fragment.requireContext().packageName + ".files",
            photoFile)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // The camera writes its photo to photoURI, and the fragment gets the outcome with
        // requestCode in its activity result.
        fragment.startActivityForResult(takePictureIntent, requestCode)
    }

    /**
     * Calls [createImageUriWithName] with null as name.
     */
    fun createImageUri(fragment: Fragment): Uri? {
        return createImageUriWithName(fragment, null)
    }

    /**
     * Creates a full uri with [filename] with [Uri.fromFile].
     */
    @SuppressLint("SimpleDateFormat")
    fun createImageUriWithName(fragment: Fragment, filename: String?): Uri? {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'_'HHmmss", Locale.getDefault())
        val dateString = simpleDateFormat.format(Date(System.currentTimeMillis()))
        // For example, a null filename gives the date string followed by ".jpg". "cover.png" keeps
        // its own extension after the date string, and "cover" becomes the date string plus
        // "cover.jpg".
        var imageFileName = dateString
        filename?.let {
            imageFileName += it
        }

        if (imageFileName.indexOf(".") != -1) {
            if (imageFileName.indexOf(".") == 0) {
                imageFileName += ".jpg"
            }
        } else {
            imageFileName += ".jpg"
        }

        // With the cache fallback enabled, getMediaFolder returns null only when the fragment has
        // no context.
        val file = getMediaFolder(fragment)
        if (file == null) {
            Toast.makeText(fragment.requireContext(), fragment.requireContext().getString(R.string.error_unknown), Toast.LENGTH_LONG).show()
            return null
        }
        return Uri.fromFile(File(file, imageFileName))
    }

    /**
     * Returns the [File] where images are saved. (External Pictures Dir or Cache)
     */
    @JvmStatic
    fun getMediaFolder(fragment: Fragment, useCacheAsFallback: Boolean = true): File? {
        // A fragment that is not attached has no context, so the method returns null.
        val context = fragment.context ?: return null

        var mediaFolder: File? = null
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference defaults to true, so the persistent folder is tried unless the user has
        // turned that option off.
        if (sharedPreferences.getBoolean(context.getString(R.string.preference_key_app_general_save_images_to_storage), true)) {
            mediaFolder = getPersistentMediaFolder(fragment)
        }

        if (mediaFolder == null) {
            if (useCacheAsFallback) {
                // Fallback to cache dir
                mediaFolder = File(context.cacheDir, "images")
                if (!mediaFolder.exists()) {
                    if (!mediaFolder.mkdirs()) {
                        OA.sharedConfiguration?.logger?.e("ImageIntent::getMediaFolder", "Could not create cache directory.")
                    }
                }
            }
        }

        return mediaFolder
    }

    private fun getPersistentMediaFolder(fragment: Fragment): File? {
        val context = fragment.context ?: return null
        // Always use external storage
        val externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES)
        // Index 0 is the primary external storage; when that storage is unavailable the entry can
        // be null, which also makes the result null.
        val mediaFolder = if (externalFilesDirs.isNullOrEmpty()) null else externalFilesDirs[0]
        if (mediaFolder != null) {
            if (!mediaFolder.exists()) {
                if (!mediaFolder.mkdirs()) {
                    OA.sharedConfiguration?.logger?.e("ImageIntent::getMediaFolder", "Could not create persistent media directory.")
                    // Returning null here makes getMediaFolder fall back to the cache folder when
                    // fallback is enabled.
                    return null
                }
            }
        }
        return mediaFolder
    }
}
