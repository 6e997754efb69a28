/*
 * Moves geometry between the SDK and GPX files. Export loads a track from the tracks repository,
 * or any other object through the content API, keeps its title and geometry, and writes a GPX 1.1
 * track into the cache's gpx folder. Import first checks for a session, then parses the chosen
 * file off the main thread and creates a tour whose metrics are computed from the parsed points.
 * Each call returns a new LiveData that gets the result, and onCleared cancels the requests made
 * through oax.
 */
package com.zendelix.showcase.data.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Xml
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository.GPXExport
import com.zendelix.sdk.api.sync.ToursRepository.GPXImport
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.geo.getMetrics
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream

/**
 * GPX files: writes a tour's or track's geometry to a GPX file to share, and reads a GPX file's
 * track (or route) into a new tour of the signed-in user.
 */
class GPXViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val repositoryManager = RepositoryManager.instance(application)

    /** The file; or why there is none (null when the object could not be loaded). */
    fun exportGpx(id: String, type: OoiType, title: String?): LiveData<GPXExport?> {
        val export = MutableLiveData<GPXExport?>()
        val geometry = if (type == OoiType.TRACK) {
            oax.util().after(repositoryManager.tracks.loadTrack(id)) { track: Track -> Pair(track.title, track.geoJson) }
        } else {
            // An object that is not a Tour loads fine but has a null geometry, which the next step
            // reports as INVALID_FILE.
            oax.util().after(oax.contents().loadOoi(id)) { ooi -> Pair(ooi.title, (ooi as? Tour)?.geoJson) }
        }
        oax.util().afterOptional(geometry) { loaded ->
            when {
                // A failed load is reported as UNKNOWN for tracks and as NETWORK_ERROR for every
                // other type; a given title is used over the loaded one.
                loaded == null -> GPXExport(null, if (type == OoiType.TRACK) GPXExport.Error.UNKNOWN else GPXExport.Error.NETWORK_ERROR)
                loaded.second == null -> GPXExport(null, GPXExport.Error.INVALID_FILE)
                else -> GPXExport(write(id, title ?: loaded.first, loaded.second!!), null)
            }
        }.async { export.value = it }
        return export
    }

    /** The new tour; or why there is none. Needs a signed-in user. */
    fun importGpx(uri: Uri): LiveData<GPXImport?> {
        val import = MutableLiveData<GPXImport?>()
        // The session check comes before the file is opened, and its error is set at once on the
        // main thread.
        if (oax.communityX().user().activeSession == null) {
            import.value = GPXImport(null, GPXImport.Error.NOT_LOGGED_IN)
            return import
        }
        oax.util().block(Block {
            try {
                // A null stream gives null, and so does any exception while reading or parsing,
                // such as a point without a lat attribute or a non-numeric ele; both end as
                // INVALID_FILE.
                getApplication<Application>().contentResolver.openInputStream(uri)?.use { read(it) }
            } catch (e: Exception) {
                null
            }
        }).async { gpx ->
            if (gpx == null || gpx.second.size < 2) {
                import.value = GPXImport(null, GPXImport.Error.INVALID_FILE)
            } else {
                // Files with fewer than two points were rejected above, so the line always has at
                // least two; it keeps the file's order and elevations.
                val line = LineString.builder().coordinates(gpx.second).build()
                // the length and climbs along the file's points, summed up as the path of a planned tour is
                val metrics = TourPath.builder().segments(listOf(Segment.builder().from(GeoJsonUtils.normalize(line)).build())).build().getMetrics()
                // The name is null when the file has none; a null tour is reported as UNKNOWN.
                repositoryManager.tours.create(gpx.first, line, metrics).async { tour ->
                    import.value = GPXImport(tour, if (tour == null) GPXImport.Error.UNKNOWN else null)
                }
            }
        }
        return import
    }

    /** The name and the track points (or else the route points) of a GPX document. */
    private fun read(input: InputStream): Pair<String?, List<ApiLocation>> {
        // With a null encoding the pull parser works out the encoding from the document itself.
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        var name: String? = null
        val trackPoints = ArrayList<ApiLocation>()
        val routePoints = ArrayList<ApiLocation>()
        // Holds the open trkpt or rtept with its tag, so that an ele inside it can add the
        // altitude and the closing tag can file it in the right list.
        var point: Pair<String, ApiLocation>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "trkpt", "rtept" -> point = Pair(parser.name, ApiLocation(
                        parser.getAttributeValue(null, "lat").toDouble(),
                        parser.getAttributeValue(null, "lon").toDouble()))
                    "ele" -> point?.let { (tag, location) ->
                        point = Pair(tag, ApiLocation(location.latitude, location.longitude, parser.nextText().trim().toDouble()))
                    }
                    "name" -> if (name == null && point == null) name = parser.nextText().trim()
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && (parser.name == "trkpt" || parser.name == "rtept")) {
                point?.let { (tag, location) -> (if (tag == "trkpt") trackPoints else routePoints).add(location) }
                // Clearing the point after its closing tag keeps a later ele outside any point
                // from changing anything.
                point = null
            }
        }
        // Track points win: a file with 300 trkpt and 20 rtept gives the 300, and route points are
        // used only when there are no track points.
        return Pair(name, if (trackPoints.isNotEmpty()) trackPoints else routePoints)
    }

    private fun write(id: String, title: String?, geoJson: GeoJson): File {
        // The file is named after the object id, so exporting the same object again overwrites the
        // earlier file.
        val file = File(File(getApplication<Application>().cacheDir, "gpx").apply { mkdirs() }, "$id.gpx")
        // Text from the title and package name goes through escape so markup characters cannot
        // break the XML; the coordinates are numbers and are written as they are.
        val name = escape(title ?: id)
        file.bufferedWriter().use { out ->
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            out.write("<gpx version=\"1.1\" creator=\"${escape(getApplication<Application>().packageName)}\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            out.write("<trk><name>$name</name><trkseg>\n")
            for (location in geoJson.joinedCoordinates()) {
                out.write("<trkpt lat=\"${location.latitude}\" lon=\"${location.longitude}\">")
                // A point whose altitude is NaN gets no ele element.
                if (!location.altitude.isNaN()) {
                    out.write("<ele>${location.altitude}</ele>")
                }
                out.write("</trkpt>\n")
            }
            out.write("</trkseg></trk>\n</gpx>\n")
        }
        return file
    }

    /**
     * The ampersand is replaced first; replacing it later would turn the entities just written,
     * like &lt;, into &amp;lt;.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun onCleared() {
        oax.cancel()
    }
}
