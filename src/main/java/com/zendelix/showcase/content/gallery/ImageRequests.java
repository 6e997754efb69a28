/*
 * Builds Glide requests for gallery and list images and provides a bitmap transformation for
 * portrait targets. Each public loader uses an OAImage model when an id is present and otherwise a
 * StaticMapImage built from signatureSearch. loadThumbnailRequest loads an image bounded by a
 * square of the larger target side, with a list-width request from buildImageRequest as its
 * thumbnail. computeImageSize derives the 16:9 target, capped at half the screen height, which
 * sets both sizes and the transformation ratio. KeepPortraitTransformation uses blurBitmap and
 * overlayBitmap to place the fitted image over a blurred copy of itself.
 */
package com.zendelix.showcase.content.gallery;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;

import com.zendelix.showcase.R;

import java.security.MessageDigest;

public class ImageRequests {

  /**
   * About 1.778, used as width divided by height.
   */
  private static final float ASPECT_RATIO_16TO9 = 16f / 9f;

  /**
   * A null delta leaves the altitude string null; dontTransform keeps the icon as the model
   * renders it.
   */
  public static GlideRequest<Drawable> loadAvalancheIcon(Context context, GlideRequests glideRequests, int bottom, int top, @Nullable Integer delta) {
    String deltaString = (delta != null) ? OoiFormatter.create(context).getAltitudeFormatter().format(delta) : null;
    AvalancheIconImage avalancheIconImage = AvalancheIconImage.builder()
            .bottom(bottom)
            .top(top)
            .altitudeString(deltaString)
            .build();

    return glideRequests
            .load(avalancheIconImage)
            .priority(Priority.NORMAL)
            .dontTransform();
  }

  public static GlideRequest<Drawable> loadImage(Context context, GlideRequests glideRequests,
                                                 String signatureSearch,
                                                 String signatureImageScope,
                                                 @Nullable Identifiable idObject) {
    // Single list-width request, without thumbnail or portrait transformation.
    return loadImageForObject(context, glideRequests, signatureSearch, signatureImageScope, idObject, false);
  }

  private static GlideRequest<Drawable> loadImageForObject(Context context, GlideRequests glideRequests, String signatureSearch, String signatureImageScope, @Nullable Identifiable idObject, boolean scaleToFit) {
    return buildImageRequest(context, glideRequests, signatureSearch, signatureImageScope, idObject != null ? idObject.getId() : null, scaleToFit);
  }

  private static GlideRequest<Drawable> buildImageRequest(Context context,
                                                          GlideRequests glideRequests,
                                                          String signatureSearch,
                                                          String signatureImageScope,
                                                          @Nullable String id,
                                                          boolean scaleToFit) {
    // The width of the loaded image comes from the large list snippet dimension, whatever the
    // target view's size.
    int width = context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width_max);

    // The request object
    GlideRequest<Drawable> request;
    if (id != null) {
      OAImage image = OAImage.builder(id)
              .maintainAspectWidth(width)
              .build();
      request = glideRequests
              .load(image)
              .priority(Priority.LOW)
              .dontTransform()
              .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    } else {
      StaticMapImage image = StaticMapImage.builder(signatureSearch)
              .maintainAspectWidth(width)
              .build();

      request = glideRequests
              .load(image)
              .priority(Priority.LOW)
              .dontTransform()
              .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    // The scope key is added only for static maps, so map requests with equal search strings but
    // different scopes get separate cache entries.
    if (signatureImageScope != null && id == null) {
      request = request.signature(new ObjectKey(signatureImageScope));
    }

    if (scaleToFit) {
      int[] imageSize = computeImageSize(context, ImageRequests.ASPECT_RATIO_16TO9);
      float aspectRatio = (float) imageSize[0] / (float) imageSize[1];
      // Called after dontTransform, so this transformation is the one applied.
      return request.transform(new KeepPortraitTransformation(context, aspectRatio));
    } else {
      return request;
    }
  }

  public static GlideRequest<Drawable> loadImageDefault(Context context, GlideRequests glideRequests,
                                                        String signatureSearch,
                                                        String signatureImageScope,
                                                        @Nullable Identifiable idObject) {
    return loadImageWithTransform(context, glideRequests, signatureSearch, signatureImageScope, idObject, false);
  }

  public static GlideRequest<Drawable> loadImageWithTransform(Context context, GlideRequests glideRequests,
                                                              String signatureSearch,
                                                              String signatureImageScope,
                                                              @Nullable Identifiable idObject,
                                                              boolean scaleToFit) {
    return loadThumbnailRequest(context, glideRequests, signatureSearch, signatureImageScope, idObject != null ? idObject.getId() : null, scaleToFit);
  }

  public static GlideRequest<Drawable> loadImageById(Context context, GlideRequests glideRequests,
                                                     String signatureSearch,
                                                     String signatureImageScope,
                                                     @Nullable String id) {
    return loadThumbnailRequest(context, glideRequests, signatureSearch, signatureImageScope, id, false);
  }

  private static GlideRequest<Drawable> loadThumbnailRequest(Context context,
                                                             GlideRequests glideRequests,
                                                             String signatureSearch,
                                                             String signatureImageScope,
                                                             @Nullable String id,
                                                             boolean scaleToFit) {
    // Example: a 1440 x 3200 portrait screen gives 1440 x 810, a ratio of about 1.778 and a
    // maxSide of 1440.
    int[] imageSize = computeImageSize(context, ASPECT_RATIO_16TO9);
    float aspectRatio = (float) imageSize[0] / (float) imageSize[1];

    int maxSide = Math.max(imageSize[0], imageSize[1]);

    // The list sized request serves as thumbnail of the screen sized image
    GlideRequest<Drawable> request;
    if (id != null) {
      OAImage smallImageSide = OAImage.builder(id)
              .maintainAspect(maxSide, maxSide)
              .build();

      request = glideRequests
              .load(smallImageSide)
              .thumbnail(buildImageRequest(context, glideRequests, signatureSearch, signatureImageScope, id, scaleToFit))
              .priority(Priority.LOW)
              .dontTransform()
              .transition(withCrossFade())
              .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    } else {
      StaticMapImage smallImageSide = StaticMapImage.builder(signatureSearch)
              .maintainAspect(maxSide, maxSide)
              .build();

      request = glideRequests
              .load(smallImageSide)
              .thumbnail(buildImageRequest(context, glideRequests, signatureSearch, signatureImageScope, id, scaleToFit))
              .priority(Priority.LOW)
              .dontTransform()
              .transition(withCrossFade())
              .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    if (signatureImageScope != null && id == null) {
      request = request.signature(new ObjectKey(signatureImageScope));
    }

    // Only the main request gets the portrait transformation here; the thumbnail adds its own when
    // scaleToFit is set.
    return scaleToFit ? request.transform(new KeepPortraitTransformation(context, aspectRatio)) : request;
  }

  /**
   * Returns the ideal screen size for a 16:9 image and maximal 50% screen height.
   *
   * @param context A context
   * @return result array is[width, height]
   */
  public static int[] getImageSize(Context context) {
    return computeImageSize(context, ASPECT_RATIO_16TO9);
  }

  private static int[] computeImageSize(Context context, float ratio) {
    // Full image size
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int maxHeightRelaxed = metrics.heightPixels;
    // The width is the shorter screen side, so landscape screens use their height as width.
    int fullImageWidth = Math.min(maxHeightRelaxed, metrics.widthPixels);

    // Calculate max height in relation to the device height
    int maxHeight = Math.round(metrics.heightPixels * .5f);

    // Fit the image width to a 16:9 ratio
    int fullImageHeight = Math.round(fullImageWidth / ratio);
    // Example: a 2400 x 1080 landscape screen gives width 1080, a 16:9 height near 608 and a cap
    // of 540, so the result is 1080 x 540.
    int minHeight = Math.min(fullImageHeight, maxHeight);

    return new int[]{fullImageWidth, minHeight};
  }

  private static Bitmap blurBitmap(Context context, Bitmap originalBitmap) {
    // Scaling factor for bitmap creation
    final float scalingFactor = .4f;

    // Blur radius
    final float radius = 15.0f;

    // Bitmap from scaling the original bitmap (used as script input)
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
            Math.round(originalBitmap.getWidth() * scalingFactor), Math.round(originalBitmap.getHeight() * scalingFactor), false);
    // A same-size copy of the scaled bitmap serves as the blur output buffer and as the returned
    // bitmap.
    Bitmap srcBitmap = Bitmap.createBitmap(scaledBitmap);

    // Create the RenderScript context
    RenderScript rs = RenderScript.create(context);

    // Create an Intrinsic Blur Script using the Renderscript
    ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

    // Allocate enough memory for the script (both in and out)
    Allocation inAlloc = Allocation.createFromBitmap(rs, scaledBitmap);
    Allocation outAlloc = Allocation.createFromBitmap(rs, srcBitmap);

    // Set the blur radius
    blurScript.setRadius(radius);

    // Start the ScriptIntrinisicBlur
    blurScript.setInput(inAlloc);
    blurScript.forEach(outAlloc);

    // Copy the resulting image into the bitmap
    outAlloc.copyTo(srcBitmap);

    // The RenderScript objects are released on every call because each call creates its own
    // context.
    inAlloc.destroy();
    outAlloc.destroy();
    blurScript.destroy();
    rs.destroy();

    return srcBitmap;
  }

  private static Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
    // The output takes the first bitmap's size and config, so any part of the second bitmap beyond
    // that size is clipped.
    Bitmap output = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
    Canvas canvas = new Canvas(output);
    canvas.drawBitmap(bmp1, new Matrix(), null);

    // Centers the second bitmap horizontally at the top, e.g. widths 711 and 600 give an x offset
    // of 55.5.
    float diffX = (canvas.getWidth() / 2f) - (bmp2.getWidth() / 2f);
    canvas.drawBitmap(bmp2, diffX, 0f, null);
    return output;
  }

  private static class KeepPortraitTransformation extends BitmapTransformation {

    /**
     * Written into Glide's disk cache key for every instance.
     */
    private static final byte[] signatureBytes = "com.zendelix.showcase.content.images.KeepPortraitTransformation".getBytes(CHARSET);

    private final Context appContext;
    private final float aspectRatio;

    public KeepPortraitTransformation(Context context, float ratio) {
      appContext = context.getApplicationContext();
      aspectRatio = ratio;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
      // A NaN ratio, a landscape target or a square target leaves the bitmap unchanged.
      if (!Float.isNaN(aspectRatio) && (outHeight > outWidth)) {
        // We calculate the intermediate bitmap with outWidth, outHeight
        //
        // * A temporary blurry version of the image with the final ratio is the background.
        // * The original, only size transformed version is the foreground.
        int foregroundWidth = Math.round(outHeight * aspectRatio);

        // Example: ratio 1.778 and a 300 x 400 target give a foreground width of round(711.1) =
        // 711, so the image is fitted into 711 x 400.
        Bitmap foreground = TransformationUtils.fitCenter(pool, toTransform, foregroundWidth, outHeight);
        // The blur works on the untransformed source, and TransformationUtils.centerCrop then brings the
        // small blurred bitmap to foregroundWidth x outHeight.
        Bitmap background = blurBitmap(appContext, toTransform);
        Bitmap transformed = TransformationUtils.centerCrop(pool, background, foregroundWidth, outHeight);

        // The result is foregroundWidth x outHeight, with the sharp image drawn over the blurred
        // background.
        return overlayBitmap(transformed, foreground);
      }

      return toTransform;
    }

    @Override
    public boolean equals(Object o) {
      // Every instance equals every other and shares one hash code, so Glide treats them as the
      // same transformation whatever their aspectRatio.
      return o instanceof KeepPortraitTransformation;
    }

    @Override
    public int hashCode() {
      return 2007368642;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
      messageDigest.update(signatureBytes);
    }
  }

}
