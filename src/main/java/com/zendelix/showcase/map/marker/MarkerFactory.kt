/*
 * Draws map marker bitmaps onto canvases backed by bitmaps taken from Glide's bitmap pool. Fixed
 * markers (circle, ring, start or finish sign) are drawn straight from a context. MapIcon variants
 * go through drawIcon to a shape-specific renderer. That happens either directly via
 * createMapIconBitmap with no source image, or inside MarkerTransformation, which composites a
 * Glide-loaded image. getIconSize is the sizing rule shared by every MapIcon renderer and by
 * getAnchorOffset, which turns an icon group's anchor and vertical offset into pixels. The
 * transformation's equality, hash and disk-cache key all derive from its MapIcon, so Glide can
 * reuse its results.
 */
package com.zendelix.showcase.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.buddybeacon.BeaconFreshness
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.R
import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * Holds no state; each drawing call takes its own bitmap from the pool and returns it to the
 * caller.
 */
object MarkerFactory {

    // <dpFrom> the marker circle diameter
    @JvmStatic
    @JvmOverloads
    fun createCircleBitmap(context: Context, @ColorRes colorRes: Int = R.color.oa_gray_3f): Bitmap {
        // Example: if dpToPx gives 50 px, markerOut is the outer radius 25 and markerIn is 13,
        // because 12.5 rounds half up.
        val dpFrom = 25F
        val width = DisplayUtils.dpToPx(context, dpFrom)
        val markerOut = (width / 2F).roundToInt()

        val markerIn = (markerOut / 2F).roundToInt()
        val pool = OAGlide.get(context).bitmapPool

        // Glide's BitmapPool.get hands back a bitmap whose pixels are all transparent, so the
        // corners outside the circles stay clear.
        val bitmap = pool.get(width, width, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            color = ContextCompat.getColor(context, colorRes)
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // interior
        paint.alpha = 50
        // The translucent halo fills the whole square, centered at (markerOut, markerOut) with
        // radius markerOut, using the alpha of 50 out of 255 set just above.
        canvas.drawCircle(markerOut.toFloat(), markerOut.toFloat(), markerOut.toFloat(), paint)

        // Full opacity has to be restored here, or the solid core would inherit the halo's alpha.
        paint.alpha = 255
        canvas.drawCircle(markerOut.toFloat(), markerOut.toFloat(), markerIn.toFloat(), paint)

        // The white outline is stroked on the core's radius, and a stroke is centered on its path,
        // so half of its width lies outside the core.
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.strokeWidth = DisplayUtils.dpToPx(context, 2F).toFloat()
        canvas.drawCircle(markerOut.toFloat(), markerOut.toFloat(), markerIn.toFloat(), paint)

        return bitmap
    }

    /** A ring of the given outer diameter in pixels: a white circle with a dark outline, hollow. */
    @JvmStatic
    fun createRingBitmap(context: Context, diameter: Int): Bitmap {
        // Bitmap dimensions must be positive, so a zero or negative diameter still produces a 2 by
        // 2 bitmap instead of failing.
        val size = diameter.coerceAtLeast(2)
        val bitmap = OAGlide.get(context).bitmapPool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val stroke = DisplayUtils.dpToPx(context, 2F).toFloat()
        val paint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = stroke
            color = ContextCompat.getColor(context, R.color.oa_gray_3f)
        }
        val radius = size / 2F
        // Insetting by half the stroke keeps the dark ring's outer edge on the bitmap edge; with
        // size 40 and stroke 4 the ring spans radii 16 to 20.
        canvas.drawCircle(radius, radius, radius - stroke / 2F, paint)
        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.strokeWidth = stroke / 2F
        // The half-width white stroke is centered on the dark ring's inner edge; in the same
        // example it covers radii 15 to 17.
        canvas.drawCircle(radius, radius, radius - stroke, paint)
        return bitmap
    }

    // <dpFrom> the marker circle diameter
    @JvmStatic
    @JvmOverloads
    fun drawSignBitmap(
        context: Context,
        withText: Boolean = false,
        @ColorRes colorRes: Int = R.color.oa_gray_3f,
        @ColorRes innerColorRes: Int = R.color.oa_white
    ): Bitmap {
        // Here 20 dp is the badge diameter, so markerOut is half the bitmap width.
        val dpFrom = 20F
        val width = DisplayUtils.dpToPx(context, dpFrom)
        val markerOut = (width / 2F).roundToInt()

        val pool = OAGlide.get(context).bitmapPool

        val bitmap = pool.get(width, width, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            color = ContextCompat.getColor(context, colorRes)
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // interior
        paint.alpha = 255
        val innerColor = ContextCompat.getColor(context, innerColorRes)

        // The opaque filled disc covers the whole bitmap and serves as the background for either
        // the letter or the icon.
        canvas.drawCircle(markerOut.toFloat(), markerOut.toFloat(), markerOut.toFloat(), paint)

        // true draws the "S" glyph in the inner color; false draws the tinted finish drawable
        // instead.
        when (withText) {
            true -> {
                // "S" for start
                val textPaint = Paint()
                val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                textPaint.typeface = font
                textPaint.color = innerColor
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.isAntiAlias = true

                val startBounds = Rect()
                val str = "S"
                ViewUtils.fitTextSize(textPaint, str, markerOut.toFloat())

                // Shrinks the fitted size by one more pixel unit so the glyph sits slightly inside
                // the disc.
                textPaint.textSize?.let { textPaint.textSize = it.minus(1) }
                // The glyph's measured height is what the baseline calculation below uses to
                // center it vertically.
                textPaint.getTextBounds(str, 0, 1, startBounds)

                // Text is centered horizontally by Align.CENTER and vertically by putting the
                // baseline half the glyph height below the center; markerOut 20 with bounds height
                // 14 gives a baseline at 27.
                canvas.drawText(
                    str,
                    markerOut.toFloat(),
                    (markerOut + startBounds.height() / 2).toFloat(),
                    textPaint
                )
            }
            false -> {
                // finish badge
                val vasePath = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sign_finish)
                val finishIcon = ViewUtils.tintBitmap(vasePath, innerColor)

                // The icon is 1.5 times the radius, so 75% of the diameter; markerOut 20 gives a
                // 30 px square.
                val finishIconWidth = 1.5 * markerOut
                val finishIconHeight = 1.5 * markerOut

                val finalFinishIcon =
                    ViewUtils.scaleBitmap(finishIcon, finishIconWidth.toInt(), finishIconHeight.toInt(), false)
                // Subtracting half the scaled size from the center centers the icon; in the
                // example it is drawn at (5, 5).
                canvas.drawBitmap(
                    finalFinishIcon,
                    (markerOut - finalFinishIcon.width / 2).toFloat(),
                    (markerOut - finalFinishIcon.height / 2).toFloat(), null
                )
            }
        }

        return bitmap
    }

    /**
     * No source image is passed here, so PointMarkerIcon, DotMarkerIcon and DangerMarkerIcon yield
     * null, and the rounded and pin shapes draw only their colored background.
     */
    @JvmStatic
    fun createMapIconBitmap(context: Context, mapIcon: MapIcon): Bitmap? =
        drawIcon(context, mapIcon, OAGlide.get(context).bitmapPool, null)

    /**
     * Used as an expression with no else branch, this when must cover every MapIcon subtype. Dot
     * and danger markers get no generated bitmap.
     */
    private fun drawIcon(context: Context, mapIcon: MapIcon, pool: BitmapPool, bitmap: Bitmap?): Bitmap? =
        when (mapIcon) {
            is RoundIcon -> drawRoundedIconTwin(context, mapIcon, pool, mapIcon.color, bitmap)
            is BoxIcon -> drawRoundedIcon(context, mapIcon, pool, mapIcon.color, bitmap)
            is AvatarMarkerIcon -> drawPinIcon(context, mapIcon, pool, mapIcon.color, mapIcon.freshnessColor, bitmap)
            is ImageMarkerIcon -> drawRoundedIconTight(context, mapIcon, pool, mapIcon.color, bitmap)
            is PointMarkerIcon -> drawTextIcon(context, mapIcon, pool, mapIcon.text, bitmap)
            is DotMarkerIcon, is DangerMarkerIcon -> null
        }

    /**
     * A DotMarkerIcon's size is returned as stored, with no dp conversion; every other size is
     * converted from dp.
     */
    @JvmStatic
    fun getIconSize(context: Context, mapIcon: MapIcon): Int =
        when (mapIcon) {
            is DotMarkerIcon -> mapIcon.size
            is DangerMarkerIcon -> DisplayUtils.dpToPx(context, 60F)
            is AvatarMarkerIcon -> DisplayUtils.dpToPx(context, 60F)
            is PointMarkerIcon -> DisplayUtils.dpToPx(context, 50F)
            is RoundIcon -> DisplayUtils.dpToPx(
                context,
                when (mapIcon.isSmall) {
                    // A small RoundIcon is half the regular 40 dp, so 20 dp.
                    true -> 40F / 2F
                    false -> 40F
                }
            )
            else -> DisplayUtils.dpToPx(context, 40F)
        }

    /**
     * Scales the image to a width-by-width square whenever either side is larger than the icon
     * size, without keeping the aspect ratio. Otherwise the image is used unchanged.
     */
    private fun drawTextIcon(context: Context, mapIcon: MapIcon, pool: BitmapPool, text: String, icon: Bitmap?): Bitmap? {
        if (icon == null) {
            return null
        }

        val width = getIconSize(context, mapIcon)
        val height: Int
        val scaledBitmap = if (icon.width > width || icon.height > width) {
            height = width
            Bitmap.createScaledBitmap(icon, width, height, false)
        } else {
            height = icon.height
            icon
        }

        // The output takes the possibly scaled image's dimensions, not getIconSize, so a small
        // source gives a small marker.
        val bitmap = pool.get(scaledBitmap.width, scaledBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(scaledBitmap, 0f, 0f, paint)

        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        // The 20 sp text is white and centered horizontally; its baseline is at height / 1.3,
        // about 77% down, so a 100 px image puts it at about 76.9.
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 20f,
            context.resources.displayMetrics
        )
        val x = canvas.width / 2f
        val y = canvas.height / 1.3f
        canvas.drawText(text, x, y, paint)

        return bitmap
    }

    /**
     * Draws a rounded square with 3 dp corners in the parsed color, with colorAccent passed as the
     * fallback. The icon is inset 15% on each side; a 40 px square places it from 6 to 34.
     */
    private fun drawRoundedIcon(context: Context, mapIcon: MapIcon, pool: BitmapPool, color: String, icon: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)
        val iconColor = ColorUtils.parseColor(color, ContextCompat.getColor(context, R.color.colorAccent))
        val radius = DisplayUtils.dpToPx(context, 3F).toFloat()

        val bitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = iconColor
        val r = RectF(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(r, radius, radius, paint)

        if (icon != null) {
            val rectF = RectF(
                canvas.width * 0.15f,
                canvas.height * 0.15f,
                canvas.width * 0.85f,
                canvas.height * 0.85f
            )
            // A null source rect draws the whole icon, scaled to fill the target rect.
            canvas.drawBitmap(icon, null, rectF, paint)
        }

        return bitmap
    }

    /**
     * Uses the same background as drawRoundedIcon but insets the image only 5% per side; a 40 px
     * square places it from 2 to 38.
     */
    private fun drawRoundedIconTight(context: Context, mapIcon: MapIcon, pool: BitmapPool, color: String, icon: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)
        val iconColor = ColorUtils.parseColor(color, ContextCompat.getColor(context, R.color.colorAccent))
        val radius = DisplayUtils.dpToPx(context, 3F).toFloat()

        val bitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = iconColor
        val r = RectF(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(r, radius, radius, paint)

        if (icon != null) {
            val rectF = RectF(
                canvas.width * 0.05f,
                canvas.height * 0.05f,
                canvas.width * 0.95f,
                canvas.height * 0.95f
            )
            canvas.drawBitmap(icon, null, rectF, paint)
        }

        return bitmap
    }

    /**
     * Same layout as drawRoundedIcon with a 15% inset. Its size comes from RoundIcon's rule, which
     * can be 20 dp when the icon is small.
     */
    private fun drawRoundedIconTwin(context: Context, mapIcon: MapIcon, pool: BitmapPool, color: String, icon: Bitmap?): Bitmap {
        val iconSize = getIconSize(context, mapIcon)
        val iconColor = ColorUtils.parseColor(color, ContextCompat.getColor(context, R.color.colorAccent))
        val radius = DisplayUtils.dpToPx(context, 3F).toFloat()

        val bitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = iconColor
        val r = RectF(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(r, radius, radius, paint)
        if (icon != null) {
            val rectF = RectF(
                canvas.width * 0.15f,
                canvas.height * 0.15f,
                canvas.width * 0.85f,
                canvas.height * 0.85f
            )
            canvas.drawBitmap(icon, null, rectF, paint)
        }

        return bitmap
    }

    /**
     * Draws a pin in a square bitmap: a colored disc in the top 70%, a small triangular tip under
     * it, and a freshness dot touching the bottom edge.
     */
    private fun drawPinIcon(
        context: Context,
        mapIcon: MapIcon, pool: BitmapPool, iconColor: String, freshness: String, icon: Bitmap?
    ): Bitmap {
        val iconSize = getIconSize(context, mapIcon)
        val iconColorInt = ColorUtils.parseColor(iconColor, ContextCompat.getColor(context, R.color.colorAccent))
        val borderWidth = DisplayUtils.dpToPx(context, 3F).toFloat()

        val bitmap = pool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true

        paint.color = iconColorInt
        // Example: size 100 gives the disc center (50, 35) and a radius of 35 minus half the
        // border width.
        val ovalHeight = canvas.height * 0.7f
        val iconWidth = canvas.width / 2f
        val iconHeight = ovalHeight / 2f
        val iconRadius = iconHeight - borderWidth / 2

        // Draw the background
        canvas.drawCircle(iconWidth, iconHeight, iconRadius, paint)

        if (null != icon) {
            // SRC_IN keeps icon pixels only where the disc was already drawn, clipping the image
            // to the circle. Drawing the disc first is required for this.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // Draw the icon
            val rectF = RectF(iconWidth - iconRadius, iconHeight - iconRadius, iconWidth + iconRadius, iconHeight + iconRadius)
            canvas.drawBitmap(icon, null, rectF, paint)
        }

        // Draw the border
        val borderPaint = Paint()
        borderPaint.color = iconColorInt
        borderPaint.isAntiAlias = true
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth

        // With size 100 and border 6, the tip runs from (47.5, 70) and (52.5, 70) down to (50,
        // 72).
        val tipWidth = canvas.height * 0.05f
        val tipWidthHalf = tipWidth / 2f
        val pointA = PointF(iconWidth - tipWidthHalf, ovalHeight)
        val pointB = PointF(iconWidth + tipWidthHalf, ovalHeight)
        val pointC = PointF(iconWidth.toFloat(), ovalHeight + tipWidth - borderWidth / 2)
        val pointPath = Path().apply {
            moveTo(pointA.x, pointA.y)
            lineTo(pointB.x, pointB.y)
            lineTo(pointC.x, pointC.y)
            lineTo(pointA.x, pointA.y)
            close()
        }
        // borderPaint has no xfermode, so the tip and outline draw normally over the clipped icon.
        canvas.drawPath(pointPath, borderPaint)

        // Draw the outer circle
        canvas.drawCircle(iconWidth, iconHeight, iconRadius, borderPaint)

        // Draw Buddy location fresh state
        val freshnessColor = ColorUtils.parseColor(freshness, ContextCompat.getColor(context, BeaconFreshness.OLD.colorResId))
        val signalPaint = Paint()
        signalPaint.color = freshnessColor
        signalPaint.style = Paint.Style.FILL
        signalPaint.isAntiAlias = true
        // The dot's diameter is 25% of the height, and its center sits one radius above the
        // bottom; size 100 gives radius 12.5 at y 87.5.
        val freshnessRad = canvas.height * 0.25f / 2f
        canvas.drawCircle(
            canvas.width / 2f,
            canvas.height - freshnessRad,
            freshnessRad,
            signalPaint
        )

        // The white ring is inset by half its stroke so it stays inside the dot's edge.
        signalPaint.style = Paint.Style.STROKE
        signalPaint.color = ContextCompat.getColor(context, R.color.oa_white)
        signalPaint.strokeWidth = DisplayUtils.dpToPx(context, 2F).toFloat()
        canvas.drawCircle(
            canvas.width / 2f,
            canvas.height - freshnessRad,
            freshnessRad - signalPaint.strokeWidth / 2,
            signalPaint
        )

        return bitmap
    }

    // warning: this is rather dirty, because it depends on map overlays
    @JvmStatic
    fun getAnchorOffset(context: Context, snippet: OoiSnippet): Int {
        // style and mapIcon are taken together from the same icon group
        var style: IconStyle? = null
        var mapIcon: MapIcon? = null

        // A missing overlay list is treated as empty, which leads to the defaults below.
        val iconGroups = OoiDetailedRenderer.snippetOverlays(context, snippet) ?: emptyList()
        // Groups without icons are skipped. The first group that has a style supplies both the
        // style and its first icon; unstyled groups only set mapIcon, which the fallback then
        // replaces because style is still null.
        for (group in iconGroups) {
            val icons = group.icons?.toList()
            val firstIcon = icons?.firstOrNull() ?: continue
            val groupStyle = group.style
            if (null != groupStyle) {
                style = groupStyle
                mapIcon = firstIcon
                break
            }
            mapIcon = firstIcon
        }

        // without a styled icon group fall back to the default icon and style
        if (mapIcon == null || style == null) {
            // A RoundIcon with null arguments is sized as a regular 40 dp round icon.
            mapIcon = RoundIcon(null, null)
            style = IconStyle.GEOJSON_MAP_ICONS
        }

        val iconSize = getIconSize(context, mapIcon)
        // Returns a fixed 20 dp when the size comes back as Integer.MIN_VALUE.
        if (iconSize == Integer.MIN_VALUE) {
            return DisplayUtils.dpToPx(context, 20F)
        }

        // Only the second element of the offset is used, and it is read as dp; a null offset
        // counts as 0.
        val offset = style.offset?.get(1) ?: 0F
        // Example with an 80 px icon and an offset converting to 10 px: bottom anchors give 150,
        // top anchors give -10, and any other anchor, null included, gives 30.
        return when (style.anchor) {
            "bottom", "bottom-left", "bottom-right" -> iconSize * 2 - DisplayUtils.dpToPx(
                context,
                offset
            )
            "top", "top-right", "top-left" -> 0 - DisplayUtils.dpToPx(context, offset)
            else -> iconSize / 2 - DisplayUtils.dpToPx(context, offset)
        }
    }

    /**
     * Keeps only the application context, so the passed context is not held by the transformation.
     */
    class MarkerTransformation(context: Context, private val mapIcon: MapIcon) : BitmapTransformation() {
        private val appContext = context.applicationContext

        /**
         * outWidth and outHeight are ignored; the result size comes from getIconSize or, for point
         * markers, from the loaded image. Dot and danger markers return the loaded image
         * unchanged.
         */
        override fun transform(pool: BitmapPool, source: Bitmap, outWidth: Int, outHeight: Int): Bitmap? =
            when (mapIcon) {
                is DotMarkerIcon, is DangerMarkerIcon -> source
                else -> drawIcon(appContext, mapIcon, pool, source)
            }

        /**
         * Equality depends only on mapIcon, matching hashCode below, so two transformations with
         * equal icons share Glide memory-cache entries.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as MarkerTransformation
            if (mapIcon != other.mapIcon) return false
            return true
        }

        override fun hashCode(): Int = mapIcon.hashCode()

        /**
         * The disk key combines the class identifier bytes, the icon's cacheKey and a fixed
         * suffix; changing either constant stops earlier disk-cache entries from matching.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(idBytes)
            val data = mapIcon.cacheKey(appContext) + "-2654731"
            messageDigest.update(data.toByteArray(Key.CHARSET))
        }

        companion object {
            /**
             * Encoded once with Key.CHARSET and reused for every key update.
             */
            private val idBytes =
                "com.zendelix.showcase.map.content.MarkerFactory.MarkerTransformation".toByteArray(Key.CHARSET)
        }
    }
}
