package com.zendelix.showcase.framework.geo

import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath

/*
 * Builders that start from a copy of the object, or empty when there is none.
 */

fun TourPath?.safeBuilder(): TourPath.Builder = this?.newBuilder() ?: TourPath.builder()

/**
 * The nullable receiver lets an absent part be edited without a null check at the call site.
 */
fun TourPath.Meta?.safeBuilder(): TourPath.Meta.Builder = this?.newBuilder() ?: TourPath.Meta.builder()

fun Segment.Meta?.safeBuilder(): Segment.Meta.Builder = this?.newBuilder() ?: Segment.Meta.builder()

fun Routing?.safeBuilder(): Routing.Builder = this?.newBuilder() ?: Routing.builder()
