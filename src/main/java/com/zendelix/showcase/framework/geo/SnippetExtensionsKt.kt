/*
 * Top-level Kotlin extensions that read, derive and rewrite values on the SDK's snippet, detailed
 * object, address, avalanche report and tour path types for the showcase UI. Most are stateless
 * one-step lookups or delegations to SyncUtils, LocationConverter, DetailedOoiUtils and
 * GeoJsonUtils. The routing path runs from the public TourPath.withRouting into the private
 * Segment.withRouting for each segment, then writes the same category name and speed into the
 * path's own meta routing block. Several members branch on OoiType and then cast to the matching
 * snippet or detailed class, so they rely on type and class agreeing.
 */
@file:JvmName("SnippetExtensionsKt")

package com.zendelix.showcase.framework.geo

import com.zendelix.address.AddressSource
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView.ImpairmentType
import com.zendelix.showcase.tourplanner.SegmentChecks

import com.zendelix.showcase.R

import kotlin.math.roundToInt

/**
 * Return true if the Task has an [TaskSnippet.dateOfInspection].
 */
fun TaskSnippet.hasInspectionDate(): Boolean {
    // An empty string counts the same as a missing date, so "" returns false.
    return !dateOfInspection.isNullOrEmpty()
}

/**
 * Return true if the detailed Task has an [Task.dateOfInspection].
 */
fun Task.hasInspectionDate(): Boolean {
    return !dateOfInspection.isNullOrEmpty()
}

/**
 * Delegates the decision entirely to SyncUtils; the builder setters below write the same flag
 * through the same helper.
 */
fun TourSnippet.isSyncAllowed(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

/**
 * A null category yields false, because the null id never equals the fixed string.
 */
val ConditionSnippet.isCategory8504: Boolean
    get() = category?.id == "8504"

/**
 * Same id comparison as above: false when there is no category.
 */
val RegionSnippet.isCategory3125: Boolean
    get() = category?.id == "3125"

fun Tour.Builder.setSyncAllowed(isAllowed: Boolean): Tour.Builder {
    return SyncUtils.setIsAllowedToSync(this, isAllowed)
}

fun TrackSnippet.isSyncAllowed(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

fun Track.Builder.setSyncAllowed(isAllowed: Boolean): Track.Builder {
    return SyncUtils.setIsAllowedToSync(this, isAllowed)
}

/**
 * Title string stored under the "title" key of an [Address], or null if it is missing or not a string.
 */
val Address.title: String?
    get() = get("title") as? String

/**
 * Stores the title string under the "title" key of the [Address].
 */
fun Address.Builder.title(title: String?): Address.Builder {
    return set("title", title)
}

/**
 * County string stored under the "county" key of an [Address], or null if it is missing or not a string.
 */
val Address.county: String?
    get() = get("county") as? String

/**
 * Stores the county string under the "county" key of the [Address].
 */
fun Address.Builder.county(county: String?): Address.Builder {
    return set("county", county)
}

/**
 * State string stored under the "state" key of an [Address], or null if it is missing or not a string.
 */
val Address.state: String?
    get() = get("state") as? String

/**
 * Stores the state string under the "state" key of the [Address].
 */
fun Address.Builder.state(state: String?): Address.Builder {
    return set("state", state)
}

/**
 * Joins the non-blank parts of an address with [separator].
 */
@JvmOverloads
fun Address.formatAddress(separator: String = "\n", excludeCountyAndState: Boolean = false, excludeCountry: Boolean = false): String {
    // A street is only combined with a non-blank house number; if the street is null, the whole
    // street part stays null even when a number exists.
    val addressStreet = if (!housenumber.isNullOrBlank()) {
        street?.let { "$it $housenumber" }
    } else {
        street
    }
    // With a non-blank zip code, the city part becomes "zip town"; otherwise the town alone is
    // used.
    val addressCity = if (!zipcode.isNullOrBlank()) {
        zipcode?.let { "$it $town" }
    } else {
        town
    }
    // County and state are switched off together by one flag, and the country by its own flag;
    // order in the result is street, city, county, state, country.
    val addressElements = listOf(
            addressStreet,
            addressCity,
            county.takeIf { !excludeCountyAndState },
            state.takeIf { !excludeCountyAndState },
            country.takeIf { !excludeCountry }
    )
    // Blank parts are dropped before trimming, so a missing county leaves no empty line or double
    // separator in the joined text.
    return UriBuilder.joinTokens(separator, addressElements.filterNot { it.isNullOrBlank() }.mapNotNull { it?.trim() })
}

/**
 * Joins the non-blank parts of the converted address with [separator].
 */
fun AddressSource.formatAddress(separator: String = "\n", excludeCountyAndState: Boolean = false, excludeCountry: Boolean = false): String {
    // Has no @JvmOverloads, so Java callers must pass all three arguments even though Kotlin
    // callers can omit them.
    return LocationConverter.toAddress(this).formatAddress(separator, excludeCountyAndState, excludeCountry)
}

/**
 * An all-day danger wins if one exists; otherwise the danger whose higher of bottom and top level
 * is greatest is chosen, e.g. levels (2,3) and (1,4) pick the second since 4 beats 3. Null or
 * empty dangers give null.
 */
val Report.primaryDanger: Danger?
    get() = dangers
        ?.firstOrNull { it.daytime == Daytime.ALLDAY }
        ?: dangers
            ?.maxByOrNull { maxOf(it.dangerLevels.bottom, it.dangerLevels.top) }

val AvalancheReportSnippet.primaryDanger: Danger?
    get() = report?.primaryDanger

/**
 * True when the report has texts or at least one danger; a missing report gives false, since both
 * checks then fail.
 */
val AvalancheReportSnippet.hasReportContent: Boolean
    get() = report?.texts != null || !report?.dangers.isNullOrEmpty()

fun TourPath.indexOfSegment(id: String): Int {
    // Matches either the segment's own id or the id of the object linked in its meta, returning
    // the first hit, or -1 when nothing matches.
    return segments.indexOfFirst { it.id == id || it.meta?.ooi?.id == id }
}

/**
 * Returns null when the path has no meta or no summary; otherwise useTrackDistance picks the track
 * distance instead of the summary length.
 */
fun TourPath.getMetrics(useTrackDistance: Boolean = false): Metrics? {
    // All values are rounded to whole numbers, missing altitudes become 0, and the duration is
    // divided by 60, so a summary duration of 5400 becomes a minimal duration of 90.
    return meta?.summary?.let { summary ->
        Metrics.builder()
                .length((if (useTrackDistance) summary.trackDistance else summary.length).roundToInt())
                .elevation(Elevation.builder()
                        .ascent(summary.ascent.roundToInt())
                        .descent(summary.descent.roundToInt())
                        .minAltitude(summary.minAltitude?.roundToInt() ?: 0)
                        .maxAltitude(summary.maxAltitude?.roundToInt() ?: 0)
                        .build())
                .duration(Duration.builder().minimal(summary.duration / 60).build())
                .build()
    }
}

/**
 * Apply the specified [CategoryTree] and speed value to all segments in the TourPath.
 *
 * @param routingCategory The routing category tree.
 * @param speed The speed to set. If omitted, the category's default speed or the default routing speed is used.
 */
fun TourPath?.withRouting(routingCategory: CategoryTree, speed: Double = routingCategory.routing?.speed?.default
        ?: RoutingModule.DEFAULT_ROUTING.speed.default): TourPath {
    // A null receiver is accepted and treated as a path with no segments, so the result is a path
    // holding only the routing meta.
    val segments = this?.segments.orEmpty()
    val updatedSegments = segments.map { segment -> segment.withRouting(routingCategory, speed) }
    // The same fallback to the default routing category name is applied here and in each segment,
    // keeping path and segment routing meta consistent.
    val categoryName = routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName
    // safeBuilder is called on the possibly null path, meta and routing, and the routing block
    // then gets the chosen category name and speed.
    return safeBuilder()
            .segments(updatedSegments)
            .meta(this?.meta.safeBuilder()
                    .routing(this?.meta?.routing.safeBuilder()
                            .categoryName(categoryName)
                            .speed(speed)
                            .build())
                    .build())
            .build()
}

private fun Segment.withRouting(tree: CategoryTree, speed: Double): Segment {
    // All features of the segment's main data are merged into one object before the routing check
    // is applied with the given speed and tree.
    val data = GeoJsonUtils.merge(this.main?.features.orEmpty())
    val updatedData = SegmentChecks.withRouting(data, speed, tree)
    val updatedBuilder = newBuilder().from(updatedData)
    // Only segments whose input type is ROUTING get their meta routing block rewritten; every
    // other segment just takes the updated data.
    if (meta?.inputType != InputType.ROUTING) {
        return updatedBuilder.build()
    }
    val categoryName = tree.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName
    return updatedBuilder
            .meta(meta.safeBuilder()
                    .routing(meta?.routing.safeBuilder()
                            .categoryName(categoryName)
                            .speed(speed)
                            .build())
                    .build())
            .build()
}

fun Segment.hasWaypointIcon(): Boolean {
    // True only when the segment's meta exists and carries a waypoint icon.
    return meta?.waypointIcon != null
}

fun OoiSnippet.isOtherOfType(type: OtherSnippetData.Type): Boolean {
    // The type must be OTHER and the object an OtherSnippet; a failed safe cast gives null, which
    // never equals the requested type, so the result is false.
    return this.type == OoiType.OTHER &&
            (this as? OtherSnippet)?.data?.type == type
}

/**
 * The greatest danger of the report's day, or null when the report names none.
 */
val AvalancheReportSnippet.danger: Danger?
    get() = report?.dangers?.maxByOrNull { it.dangerLevels?.top ?: 0 }

/**
 * Premium content gets the crown on its card.
 */
fun OoiSnippet.showsCrown(): Boolean = hasLabel(Label.PREMIUM)

fun OoiSnippet.toRelatedOoi(): RelatedOoi {
    // Copies only id, category, point, title and type; other snippet fields are not carried over.
    return RelatedOoi.builder()
            .id(id)
            .category(category)
            .point(point)
            .title(title)
            .type(type)
            .build()
}

fun UserSnippet.toAuthor(): Author {
    // The snippet title becomes the author name, and the profile image id is null when there is no
    // primary image.
    return Author.builder()
            .id(id)
            .name(title)
            .profileImageId(primaryImage?.id)
            .labels(labels)
            .workflow(meta?.workflow)
            .build()
}

fun Tag.getAccessibilityIcons(impairmentType: ImpairmentType): List<Int> {
    // A fresh list is built on each call, so callers may change it freely.
    val icons = mutableListOf<Int>()

    // Only these two tag names produce icons; any other tag name returns an empty list for every
    // impairment type.
    val accessible = name == "fullyAccessible" || name == "partiallyAccessible"

    // Walking, hearing and visual impairments add two icons each, cognitive disability adds one,
    // and any other impairment type adds none.
    when (impairmentType) {
        ImpairmentType.WALKINGDISABILITY -> {
            if (accessible) {
                icons.add(R.drawable.mobilityproblems)
                icons.add(R.drawable.wheelchairusers)
            }
        }
        ImpairmentType.HEARINGIMPAIRMENT -> {
            if (accessible) {
                icons.add(R.drawable.hearingimpairment)
                icons.add(R.drawable.deafpeople)
            }
        }
        ImpairmentType.VISUALIMPAIRMENT -> {
            if (accessible) {
                icons.add(R.drawable.visualimpairment)
                icons.add(R.drawable.blindpeople)
            }
        }
        ImpairmentType.COGNITIVDISABILITY -> {
            if (accessible) {
                icons.add(R.drawable.cognitiveimpairment)
            }
        }
        else -> {
        }
    }

    return icons
}

val OoiDetailed.notificationDistanceOrDefault: Double
    get() {
        val notificationDistance = DetailedOoiUtils.notificationDistance(this)

        // Default notification distance is 50
        return if (!notificationDistance.isNaN() && notificationDistance != 0.0) {
            notificationDistance
        } else {
            50.0
        }
    }

val OoiSnippet.notificationDistance: Long
    get() {
        // Each branch casts with a plain cast, so it relies on the snippet's type matching its
        // class; a mismatch throws. Types outside the five listed fall back through 0.0.
        val notificationDistance = when(type) {
            OoiType.POI -> (this as PoiSnippet).notificationDistance
            OoiType.GASTRONOMY -> (this as GastronomySnippet).notificationDistance
            OoiType.HUT -> (this as HutSnippet).notificationDistance
            OoiType.LODGING -> (this as LodgingSnippet).notificationDistance
            OoiType.FACILITY -> (this as FacilitySnippet).notificationDistance
            else -> 0.0
        }

        // Default notification distance is 50
        return if (!notificationDistance.isNaN() && notificationDistance != 0.0) {
            // Conversion truncates, so 75.9 becomes 75; a negative value is kept as it is.
            notificationDistance.toLong()
        } else {
            50L
        }
    }

val OoiSnippet.isNotClassifiedPoi: Boolean
    get() {
        // The inner condition fails only for one of the five snippet classes without the
        // classified label, so after negation this is true just for those objects; every other
        // class gives false.
        return ((this !is HutSnippet || hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is LodgingSnippet || hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is GastronomySnippet || hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is FacilitySnippet || hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is PoiSnippet || hasLabel(Label.CLASSIFIED_POI))).not()
    }

val OoiSnippet.isClassifiedPoi: Boolean
    get() {
        // Mirror of the check above: true only for one of the five snippet classes that carries
        // the classified label.
        return ((this !is HutSnippet || !hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is LodgingSnippet || !hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is GastronomySnippet || !hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is FacilitySnippet || !hasLabel(Label.CLASSIFIED_POI)) &&
                (this !is PoiSnippet || !hasLabel(Label.CLASSIFIED_POI))).not()
    }

/**
 * Decides by the type value, not by the runtime class as the two label checks above do.
 */
val OoiSnippet.isPoiSnippet: Boolean
get() =    this.type == OoiType.POI ||
        this.type == OoiType.GASTRONOMY ||
        this.type == OoiType.HUT ||
        this.type == OoiType.LODGING ||
        this.type == OoiType.FACILITY

val OoiDetailed.mapContentOptions: List<MapContentOption>
    get() = when (type) {
        // Safe casts mean a type and class mismatch yields an empty list instead of an exception.
        OoiType.POI -> (this as? Poi)?.mapContentOptions.orEmpty()
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.mapContentOptions.orEmpty()
        OoiType.HUT -> (this as? Hut)?.mapContentOptions.orEmpty()
        OoiType.LODGING -> (this as? Lodging)?.mapContentOptions.orEmpty()
        OoiType.FACILITY -> (this as? Facility)?.mapContentOptions.orEmpty()
        else -> emptyList()
    }

/**
 * Only POI, gastronomy, hut and lodging return a contact; facility and every other type give null.
 */
val OoiDetailed.contact: Contact?
    get() = when (type) {
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        else -> null
    }
