package com.zendelix.showcase.settings.privatezone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.showcase.R
import java.security.MessageDigest

/**
 * Draws the radius of a private zone and a marker in the center of the map image.
 */
class MarkerRadiusTransformation(
    private val context: Context,
    private val bounds: LatLngBounds,
    private val radiusInMeter: Float
) : BitmapTransformation() {
    /**
     * The key combines the class id with bounds.center and the radius. A different radius therefore
     * gets its own cached image.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update("${bounds.center}-$radiusInMeter".toByteArray(Key.CHARSET))
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // The circle and marker are centred in the output bitmap.
        val circleCenterX: Float = outWidth / 2f
        val circleCenterY: Float = outHeight / 2f

        val northWest = LatLng(
            bounds.northEast.latitude,
            bounds.lonWest + bounds.longitudeSpan / 2.0
        )

        // Scale the radius in meters to pixels.
        val degrees = radiusInMeter / bounds.center.distanceTo(northWest)
        // The radius is a fraction of half the bitmap height. For example, 1000 m over 1100 m
        // gives 0.909, so a 400 px high bitmap gets a circle of about 182 px.
        val circleRadius: Float = toTransform.height / 2f * degrees.toFloat()

        val result = pool[outWidth, outHeight, Bitmap.Config.ARGB_8888]
        val mapCanvas = Canvas(result)

        // First draw the bitmap.
        mapCanvas.drawBitmap(toTransform, 0f, 0f, null)
        val paint = Paint()
        paint.style = Paint.Style.FILL

        // The circumradius.
        paint.color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.private_zone_radius), 60)
        mapCanvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint)

        // The marker icon.
        val markerBitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.maps_image_marker_privatezone, null)
        // The marker is offset by half its size so that its centre sits on the circle centre.
        mapCanvas.drawBitmap(
            markerBitmap,
            circleCenterX - markerBitmap.width / 2f,
            circleCenterY - markerBitmap.height / 2f, null
        )
        return result
    }

    companion object {
        /**
         * The cache key depends on this string, so changing it makes earlier cached images
         * unreachable.
         */
        private val ID_BYTES =
            "com.zendelix.showcase.settings.privatezones.EditPrivateZonesPreferenceModuleFragment.MarkerRadiusTransformation"
                .toByteArray(Key.CHARSET)
    }
}
