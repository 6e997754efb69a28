/*
 * Shows a full-screen splash dialog with a random image chosen from drawables named by device
 * type, orientation and index, and closes it after a configured number of seconds or on a
 * start-button tap. onCreate decides whether to close automatically from a splash version stored
 * in shared preferences and from saved state, and counts how many images exist in an unbroken run
 * from index 0. onCreateView loads the chosen image through Glide and scales it to the screen
 * height. onResume broadcasts a shown event and schedules the timed close, onPause cancels it, and
 * dismissSplash broadcasts a dismissed event before closing.
 */
package com.zendelix.showcase.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.modules.ChristmasPresentDialog;

import com.zendelix.showcase.R;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SplashScreenDialog extends BaseDialogFragment {

  private Handler handler;

  /**
   * Highest index i for which images 0 through i all exist; -1 when image 0 is missing.
   */
  private int lastImageIndex;

  /**
   * When true the start button is hidden and onResume schedules the close; when false the user has
   * to press start.
   */
  private boolean autoDismiss;

  private ImageView splashImage;

  private Runnable dismissRunnable;

  public static SplashScreenDialog newInstance() {
    return new SplashScreenDialog();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Style 0 is DialogFragment.STYLE_NORMAL, combined with the full-screen transparent theme.
    setStyle(0, R.style.AppTheme_Dialog_FullscreenTransparent);

    SharedPreferences prefs = requireContext().getSharedPreferences(
        "splash_screen_module_preferences",
        Context.MODE_PRIVATE
    );

    // -1 means no version has been stored yet.
    int splashVersion = prefs.getInt("splash_version_code", -1);

    // A missing or lower stored code means this splash version is shown for the first time;
    // storing 2654731 makes later starts take the other branches.
    if (splashVersion == -1 || 2654731 > splashVersion) {
      // New installation or newer splash version
      autoDismiss = !getResources().getBoolean(com.zendelix.showcase.R.bool.splash__show_proceed_button);
      prefs.edit().putInt("splash_version_code", 2654731).apply();
    } else if (savedInstanceState != null) {
      // Resuming after an activity restart
      autoDismiss = savedInstanceState.getBoolean("auto_dismiss");
    } else {
      // Splash version already seen
      autoDismiss = true;
    }

    // A Handler built without a looper binds to the current thread's looper, here the one running
    // onCreate.
    handler = new Handler();
    dismissRunnable = () -> dismissIfResumed();

    lastImageIndex = -1;
    // The scan stops at the first missing index, so images must be numbered from 0 without gaps,
    // at most 0 to 11; with _0, _1 and _2 present and _3 missing the result is 2, even if _5
    // exists.
    for (int i = 0; i < 12; i++) {
      if (ResourceUtils.hasResource(getContext(), getImageName(i), "drawable")) {
        lastImageIndex = i;
      } else {
        break;
      }
    }

    if (lastImageIndex < 0) {
      // No splash images available
      dismissSplash();
    }
  }

  /**
   * Dismiss the splash dialog if it's still on the screen and not being removed.
   */
  private void dismissIfResumed() {
    // Guards the delayed callback so it only closes a dialog that is resumed and not already being
    // removed.
    if (!isRemoving() && isResumed()) {
      dismissSplash();
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_splash_screen_module, inflater, container);
    // Market the part of zendelix only in other apps than the original
    ImageView partOfZendelix = viewBinder.findView(R.id.image_part_of_zendelix);
    // The header image is hidden when the package name matches the string resource; otherwise the
    // splash__header drawable is used if found, with id 0 treated as not found.
    if (getContext() != null && getString(R.string.oa_app_package_name).equals(getContext().getPackageName())) {
      partOfZendelix.setVisibility(View.GONE);
    } else {
      int partOfZendelixResId = ResourceUtils.getResourceId(requireContext(), "splash__header", "drawable");
      if (partOfZendelixResId != 0) {
        partOfZendelix.setImageDrawable(getResources().getDrawable(partOfZendelixResId, null));
      }
    }

    splashImage = viewBinder.findView(R.id.image_splash);
    if (lastImageIndex >= 0) {
      // Get a random image index
      int imageIndex = new Random().nextInt(lastImageIndex + 1);
      int resId = ResourceUtils.getResourceId(getContext(), getImageName(imageIndex), "drawable");
      if (resId != 0) {
        OAGlide.with(this)
            .load(ResourceUtils.getDrawable(getContext(), resId))
            .listener(new RequestListener<Drawable>() {

              @Override
              public boolean onResourceReady(Drawable resource, Object
                  model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Scale the image to the screen height and center it horizontally
                Matrix matrix = splashImage.getImageMatrix();
                float imageHeight = resource.getIntrinsicHeight();
                float imageWidth = resource.getIntrinsicWidth();
                float screenHeight = getResources().getDisplayMetrics().heightPixels;
                // Example: a 1000px tall, 2000px wide image on a 2400x1080 screen gives a scale of
                // 2.4 and a scaled width of 4800px.
                float scaleRatio = screenHeight / imageHeight;
                matrix.postScale(scaleRatio, scaleRatio);

                float displayWidth = getResources().getDisplayMetrics().widthPixels;
                float scaledImageWidth = imageWidth * scaleRatio;
                // Continuing the example, dx = -(4800 - 1080) / 2 = -1860, shifting the image left
                // so its middle lines up with the screen's middle.
                float dx = -(scaledImageWidth - displayWidth) / 2.0f;
                matrix.postTranslate(dx, 0);
                splashImage.setImageMatrix(matrix);
                // Returning false lets Glide still deliver the drawable to the target after the
                // matrix is set.
                return false;
              }

              @Override
              public boolean onLoadFailed(GlideException glideException, Object
                  model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves the failure to Glide's normal handling of the target.
                return false;
              }
            })
            .into(splashImage);
        // The button is wired up only when the image resource id was found.
        Button button = viewBinder.findView(R.id.button_start);
        button.setOnClickListener(this::onStartClicked);
        if (autoDismiss) {
          button.setVisibility(View.GONE);
        }
      }
    }

    if (ChristmasPresentDialog.shouldShowPresent(requireContext())) {
      ImageView overlay = viewBinder.findView(R.id.image_snow_flakes);
      overlay.setVisibility(View.VISIBLE);
    }

    return viewBinder.getRoot();
  }

  private void onStartClicked(View view) {
    dismissSplash();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sent on every resume, so the shown event can repeat after the app returns to the foreground.
    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(SplashScreenEvents.createShownIntent());
    if (autoDismiss) {
      // splash__duration is in seconds and is converted to milliseconds for postDelayed.
      handler.postDelayed(dismissRunnable, TimeUnit.SECONDS.toMillis(getResources().getInteger(com.zendelix.showcase.R.integer.splash__duration)));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancels the pending close; the next onResume schedules the full duration again.
    handler.removeCallbacks(dismissRunnable);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back by the savedInstanceState branch in onCreate.
    outState.putBoolean("auto_dismiss", autoDismiss);
  }

  private void dismissSplash() {
    // Without a context neither the dismissed broadcast nor dismiss happens.
    if (getContext() != null) {
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(SplashScreenEvents.createDismissedIntent());
      dismiss();
    }
  }

  /**
   * Get the name of the orientation for the image name
   *
   * @return the orientation string
   */
  private String getOrientationName() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
  }

  /**
   * Get the name of device type
   *
   * @return the device name
   */
  private String getDeviceName() {
    return getResources().getBoolean(R.bool.is_tablet) ? "pad" : "phone";
  }

  /**
   * Create the resource string for local resources
   *
   * @param numberOfImage the number of the image
   * @return the image name
   */
  private String getImageName(final int numberOfImage) {
    // Example: a phone in portrait with index 3 gives splash__images_phone_portrait__3;
    // Locale.ENGLISH keeps the digits ASCII.
    return String.format(Locale.ENGLISH, "splash__images_%s_%s__%d", getDeviceName(), getOrientationName(), numberOfImage);
  }
}
