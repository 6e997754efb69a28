package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.R
import com.zendelix.units.UnitSystem
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.concurrent.Executors
import kotlin.math.roundToLong

/**
 * Navigation helpers: the texts of the navigation's end, distances as navigation shows them, the
 * pictograms of crossing signs, the crossings in a route's GeoJSON and the debug report.
 */
object NavigationUtils {

    @JvmField
    @StringRes
    val ENDED_NAVIGATION_HEAD_RES_ID: Int = R.string.navigation_ended_head

    @JvmField
    @StringRes
    val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID: Int = R.string.navigation_destination_reached_head

    @JvmField
    @StringRes
    val ENDED_NAVIGATION_TEXT_RES_ID: Int = R.string.navigation_ended_text

    @JvmField
    @StringRes
    val PROCEED_TEXT_RES_ID: Int = R.string.navigation_proceed_tracking

    @JvmField
    @StringRes
    val STOP_TEXT_RES_ID: Int = R.string.navigation_stop_tracking

    /** Texts a route may carry in its {@code texts} property, each with the app's own text. */
    enum class MetaTextKey(val rawValue: String, @StringRes val defaultText: Int) {
        WRONG_DIRECTION("wrongDirection", R.string.navigation_wrong_direction)
    }

    /**
     * A single thread writes reports one after another, so two reports never write the same files
     * at once.
     */
    private val debugExecutor = Executors.newSingleThreadExecutor()

    /**
     * A distance as navigation announces it, in the formatter's unit system: metric below 1 km in
     * meters (rounded to 5 m below 100 m, else to 10 m), above in km with one decimal; imperial
     * below 0.1 mi in feet (rounded to 10 ft), above in miles with one decimal.
     */
    @JvmStatic
    fun formatDistance(formatter: OoiFormatter, meters: Double): String {
        // Built on each call, following the default locale, so the decimal and grouping marks are
        // the user's.
        val oneDecimal = NumberFormat.getNumberInstance().apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
        }
        val whole = NumberFormat.getIntegerInstance()
        return if (formatter.getUnitSystem() == UnitSystem.IMPERIAL) {
            val miles = meters / METERS_PER_MILE
            // 0.1 mi is about 160.9 m; e.g. 100 m is 328.1 ft and shows as 330 ft.
            if (miles < 0.1) {
                whole.format(roundTo(meters / METERS_PER_FOOT, 10)) + " ft"
            } else {
                // E.g. 2000 m is 1.24 mi and shows as 1.2 mi.
                oneDecimal.format(miles) + " mi"
            }
        } else if (meters < 1000) {
            // E.g. 87 m shows as 85 m and 243 m as 240 m; 998 m rounds to 1000 m and stays in
            // meters, as the 1 km test comes first.
            whole.format(roundTo(meters, if (meters < 100) 5 else 10)) + " m"
        } else {
            // E.g. 1530 m shows as 1.5 km.
            oneDecimal.format(meters / 1000) + " km"
        }
    }

    /**
     * roundToLong rounds halves up: 62.5 m at step 5 gives 12.5, then 13, then 65.
     */
    private fun roundTo(value: Double, step: Int): Long = (value / step).roundToLong() * step

    /**
     * The pictogram of a sign, 0 for none. Turns are drawn to the right; see [shouldFlipSign].
     */
    @JvmStatic
    @DrawableRes
    fun drawableForSign(sign: Crossing.Sign?): Int {
        // A when expression over the enum must cover every type, so a new sign type has to be
        // mapped here before this compiles.
        return when (sign?.type) {
            Crossing.Sign.Type.START -> R.drawable.ic_sign_start
            Crossing.Sign.Type.STRAIGHT -> R.drawable.ic_sign_straight
            // Left and right share one pictogram; shouldFlipSign mirrors it for the left ones.
            Crossing.Sign.Type.SLIGHT_LEFT, Crossing.Sign.Type.SLIGHT_RIGHT -> R.drawable.ic_sign_slight_turn
            Crossing.Sign.Type.LEFT, Crossing.Sign.Type.RIGHT -> R.drawable.ic_sign_turn
            Crossing.Sign.Type.SHARP_LEFT, Crossing.Sign.Type.SHARP_RIGHT -> R.drawable.ic_sign_sharp_turn
            Crossing.Sign.Type.U_TURN -> R.drawable.ic_sign_u_turn
            Crossing.Sign.Type.DESTINATION -> R.drawable.ic_sign_finish
            null -> 0
        }
    }

    /** True for the left turns, whose pictogram is the right turn's mirrored. */
    @JvmStatic
    fun shouldFlipSign(sign: Crossing.Sign?): Boolean {
        return when (sign?.type) {
            Crossing.Sign.Type.SLIGHT_LEFT, Crossing.Sign.Type.LEFT, Crossing.Sign.Type.SHARP_LEFT -> true
            else -> false
        }
    }

    /**
     * The route's own text for the key (from its {@code texts} property), else the app's text.
     */
    @JvmStatic
    fun getMetaText(context: Context, route: GeoJson, key: MetaTextKey): String {
        // Falls back to the app's text when the route is not a feature collection or its text is
        // missing, not a string or blank.
        val text = (route as? GeoJsonFeatureCollection)?.get("texts")?.get(key.rawValue)
        return if (text != null && text.isTextual && text.asText().isNotBlank()) {
            text.asText()
        } else {
            context.getString(key.defaultText)
        }
    }

    /** The language navigation texts fall back to: the language the app shows. */
    @JvmStatic
    fun fallbackLanguage(context: Context): String {
        // The first, preferred locale of the app's configuration.
        return context.resources.configuration.locales[0].language
    }

    /** The units navigation texts are written in: the unit system the app shows. */
    @JvmStatic
    fun navigationQuantityFormat(context: Context): FilterQuery.QuantityFormat? {
        // Any unit system but imperial counts as metric.
        return when (OoiFormatter.create(context).unitSystem) {
            UnitSystem.IMPERIAL -> FilterQuery.QuantityFormat.IMPERIAL
            else -> FilterQuery.QuantityFormat.METRIC
        }
    }

    /** True if the GeoJSON is, or is a collection holding, a crossing feature. */
    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson?): Boolean {
        return when (geoJson) {
            is GeoJsonFeatureCollection -> geoJson.features.orEmpty().any { isCrossingFeature(it, null) }
            is GeoJsonFeature -> isCrossingFeature(geoJson, null)
            else -> false
        }
    }

    /**
     * True for a point feature that carries a crossing. A route's crossings are announced on every
     * output channel alike, so a channel (null for any) selects all of them.
     */
    @JvmStatic
    fun isCrossingFeature(feature: GeoJsonFeature, channel: OutputChannel?): Boolean {
        // Only point features count, and the crossing property has to be a JSON object.
        return feature.geometry?.type == GeoJson.Type.POINT && properties(feature)?.get("crossing")?.isObject == true
    }

    /** The crossing a feature carries, null if none. */
    internal fun crossingOf(feature: GeoJsonFeature): Crossing? {
        val node = properties(feature)?.get("crossing") ?: return null
        // A crossing that is not an object gives null, not a mapping error.
        return if (node.isObject) ObjectMappers.getSharedMapper().treeToValue(node, Crossing::class.java) else null
    }

    /** The distance along the route a feature gives, null if none. */
    internal fun distanceOf(feature: GeoJsonFeature): Double? {
        val node = properties(feature)?.get("distance") ?: return null
        // A distance that is not a number, e.g. a string, gives null.
        return if (node.isNumber) node.asDouble() else null
    }

    private fun properties(feature: GeoJsonFeature): JsonNode? {
        // The whole feature is turned into a tree on each call, so properties are read as plain
        // JSON.
        val properties = ObjectMappers.getSharedMapper().valueToTree<JsonNode>(feature).get("properties")
        return if (properties != null && properties.isObject) properties else null
    }

    /**
     * Writes the navigation state for a bug report to the cache folder {@code navigation_debug},
     * away from the main thread: the route as GeoJSON, the match of the last fix as JSON and the
     * map snapshot, if any, as PNG. The callback gets the files on the main thread.
     */
    @JvmStatic
    fun sendDebugReport(context: Context, routeCourse: RouteCourse, mapSnapshot: Bitmap?, callback: (List<File>) -> Unit) {
        // Same folder and file names each time, so a new report replaces the files of the last.
        val folder = File(context.cacheDir, "navigation_debug")
        val main = Handler(Looper.getMainLooper())
        // Serializing and PNG compression run on the debug thread, not the caller's.
        debugExecutor.execute {
            folder.mkdirs()
            val mapper = ObjectMappers.getSharedMapper()
            val files = ArrayList<File>()

            val routeFile = File(folder, "route.geojson")
            mapper.writeValue(routeFile, routeCourse.route)
            files.add(routeFile)

            val match = routeCourse.locationMatch
            val course = mapper.createObjectNode()
            course.putObject("location")
                .put("latitude", match.location.latitude)
                .put("longitude", match.location.longitude)
                .put("accuracy", match.location.accuracy)
                .put("time", match.location.time)
            course.putObject("matchedLocation")
                .put("latitude", match.matchedLocation.latitude)
                .put("longitude", match.matchedLocation.longitude)
            course.put("distanceToRoute", match.distanceToRoute)
                .put("onRoute", routeCourse.onRoute)
                .put("wrongDirection", routeCourse.wrongDirection)
                .put("coveredDistance", routeCourse.coveredDistance)
                .put("routeDistance", routeCourse.routeDistance)
            val courseFile = File(folder, "route_course.json")
            mapper.writerWithDefaultPrettyPrinter().writeValue(courseFile, course)
            files.add(courseFile)

            if (mapSnapshot != null) {
                val mapFile = File(folder, "map.png")
                // PNG is lossless, so the quality value has no effect.
                FileOutputStream(mapFile).use { mapSnapshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                files.add(mapFile)
            }
            // The files come in order: route, course, then the map if there was one.
            main.post { callback(files) }
        }
    }

    private const val METERS_PER_MILE = 1609.344
    private const val METERS_PER_FOOT = 0.3048
}
