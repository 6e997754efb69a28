package com.zendelix.showcase.framework.geo

import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Texts

/**
 * A builder that starts from a copy of the object, or an empty one when there is none.
 */
object BuilderUtils {

    /**
     * These are the Java-callable counterparts of the safeBuilder extensions. Java picks the
     * overload by the argument's static type, so a bare null literal needs a cast.
     */
    @JvmStatic
    fun newBuilder(path: TourPath?): TourPath.Builder = path?.newBuilder() ?: TourPath.builder()

    @JvmStatic
    fun newBuilder(meta: TourPath.Meta?): TourPath.Meta.Builder = meta?.newBuilder() ?: TourPath.Meta.builder()

    @JvmStatic
    fun newBuilder(meta: Segment.Meta?): Segment.Meta.Builder = meta?.newBuilder() ?: Segment.Meta.builder()

    @JvmStatic
    fun newBuilder(metrics: Metrics?): Metrics.Builder = metrics?.newBuilder() ?: Metrics.builder()

    @JvmStatic
    fun newBuilder(texts: Texts?): Texts.Builder = texts?.newBuilder() ?: Texts.builder()

    @JvmStatic
    fun newBuilder(meta: Meta?): Meta.Builder = meta?.newBuilder() ?: Meta.builder()

    @JvmStatic
    fun newBuilder(ratingInfo: RatingInfo?): RatingInfo.Builder = ratingInfo?.newBuilder() ?: RatingInfo.builder()

    @JvmStatic
    fun newBuilder(season: Season?): Season.Builder = season?.newBuilder() ?: Season.builder()
}

/** The index of the segment with this id in the path, -1 when it has none. */
fun TourPath.indexOfSegment(id: String?): Int = segments?.indexOfFirst { it?.id == id } ?: -1
