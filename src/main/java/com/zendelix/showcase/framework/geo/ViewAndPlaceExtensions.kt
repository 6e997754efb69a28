package com.zendelix.showcase.framework.geo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.framework.Logger2
import java.util.Locale

/** The direct children of the group, in order. */
val ViewGroup.childViews: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

/**
 * Opens the text: a web address in the browser, anything else (e.g. coordinates "47.42, 11.06")
 * as a place in a map app. Does nothing when no app can open it.
 */
fun String.openLink(context: Context) {
    val text = trim()
    // Only http and https, in any case, go to the browser. Any other scheme is searched as a
    // place.
    val uri = if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
        Uri.parse(text)
    } else {
        // The geo query makes the map app search the text. Encoding keeps commas, spaces and "&"
        // from breaking the query.
        Uri.parse("geo:0,0?q=" + Uri.encode(text))
    }
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // Starting from a context that is not an Activity, e.g. the application, needs NEW_TASK, or
    // startActivity throws.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Logger2.warn("openLink", "No app opens $uri")
    }
}

/**
 * The location as decimal degrees, latitude first, five decimals (about a metre), e.g.
 * "47.42000, 11.06000"; the same in every language.
 */
@Suppress("UNUSED_PARAMETER")
fun ApiLocation.toCoordinateString(context: Context): String =
    String.format(Locale.US, "%.5f, %.5f", latitude, longitude)

/** The location as an Android [Location], e.g. for an address lookup. */
fun ApiLocation.toCoordinate(): Location = LocationConverter.toLocation(this)
