/*
 * Builds the Intents the app fires, in two kinds: explicit intents to MainActivity, told apart
 * only by a custom action string and extras, and intents handed to other apps for picking
 * documents, sharing, directions, dialing, mail, store pages, text-to-speech and settings. The
 * methods are static and share no state. Several check the intent against the PackageManager and
 * return null when nothing can handle it, so callers must check for null before starting them. The
 * file-sharing, story and Skyline paths all use one FileProvider authority, the package name plus
 * ".files", so that provider's paths must cover every file passed in.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.LocationUtils;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.PowerSaverUtils;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.units.UnitSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * IntentFactory is a collection of throwaway methods which return intents for different
 * actions.
 */
public class IntentFactory {

    public static Intent createDocumentPickerIntent(final BaseFragment fragment, final String[] mimeTypes, boolean allowMultiple) {
        String[] theMimeTypes = mimeTypes != null ? mimeTypes : new String[]{"*/*"};

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(theMimeTypes.length == 1 ? theMimeTypes[0] : "*/*");
        if (theMimeTypes.length > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, theMimeTypes);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        return intent;
    }

    /**
     * Single-selection form of the picker above.
     */
    public static Intent createDocumentPickerIntent(final BaseFragment fragment, final String[] mimeTypes) {
        return createDocumentPickerIntent(fragment, mimeTypes, false);
    }

    /**
     * The action string is the only thing that sets this apart from the offline-maps and search
     * intents, which target the same activity, so it must match exactly what MainActivity checks.
     */
    public static Intent createOfflineDialogIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION");
        return intent;
    }

    public static Intent createOfflineMapsIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION");
        return intent;
    }

    /**
     * Returns an intent to show the search.
     */
    public static Intent createSearchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION");
        return intent;
    }

    /**
     * Returns an intent to view an ooi.
     */
    public static Intent createOoiViewIntent(Context context, String ooiId) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.app__url_scheme).concat("://ooi/").concat(ooiId)));
    }

    /**
     * Returns an intent to show directions to the given location.
     */
    public static Intent createDirectionsIntent(Context context, ApiLocation location) {
        UriBuilder builder = new UriBuilder()
                .scheme("http")
                .authority("maps.google.com")
                .appendPath("maps");

        // The start address is added only when a last known fix exists. Without one, the URI
        // carries only daddr and the maps app picks the start itself.
        Location currentLocation = LocationUtils.getLastKnownLocation(context);
        if (currentLocation != null) {
            builder.appendQueryParameter("saddr",
                    Double.toString(currentLocation.getLatitude()) + ","
                            + Double.toString(currentLocation.getLongitude()));
        }

        // Coordinates are written as "lat,lng" from Double.toString. For example, a destination at
        // 47.6, 11.3 becomes daddr value "47.6,11.3".
        builder.appendQueryParameter("daddr",
                Double.toString(location.getLatitude()) + "," + Double.toString(location
                        .getLongitude()));

        // Wrapped in a chooser titled with the gettingThere string, so the user picks the maps app
        // each time.
        return Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.build()
                .toString())), context.getString(R.string.gettingThere));
    }

    public static Intent createShareTextIntent(Context context, String text, String subject) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(sharingIntent, context.getString(R.string.share));
    }

    /**
     * Returns null when the file cannot be mapped to a content URI, for instance when it lies
     * outside the provider's configured paths. Callers must handle that.
     */
    public static Intent createShareFileIntent(final Context context, final File file, final String mimeType, final String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        Uri contentUri = null;

        try {
            // getUriForFile throws IllegalArgumentException for files the provider cannot serve.
            // The exception is printed and turned into a null return below.
            contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (contentUri == null) {
            return null;
        }

        intent.setType(mimeType == null ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());

        // Lets the receiving app read the content URI. Without it, the target has no access to the
        // private file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(intent, chooserTitle);
    }

    /**
     * One file is delegated to the single-file path, which returns null on an unmappable file. Two
     * or more files, or an empty list, take the ACTION_SEND_MULTIPLE path.
     */
    public static Intent createShareFilesIntent(final Context context, final List<File> files, final String chooserTitle) {

        if (files.size() == 1) {
            return createShareFileIntent(context, files.get(0), null, chooserTitle);
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");

        ArrayList<Uri> contentUris = new ArrayList<>();

        for (File file : files) {
            // Unlike the single-file path, an IllegalArgumentException from getUriForFile is not
            // caught here and reaches the caller.
            Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".files",
                    file);
            contentUris.add(contentUri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);

        // The chooser title also serves as the subject, but only when it is non-null.
        if (chooserTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, chooserTitle);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(intent, chooserTitle);
    }

    /**
     * Instagram gets its own story action with the image URI in an extra. Any other target is
     * treated as Facebook, with the URI as data. Returns null when no installed activity accepts
     * the resulting action.
     */
    public static Intent createStoryIntent(Context context, ShareOoiDialog.ShareTarget target,
                                           File imageFile) {
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", imageFile);

        Intent intent;
        String packageName = context.getPackageName();

        if (target == ShareOoiDialog.ShareTarget.INSTAGRAM) {
            intent = new Intent("com.instagram.share.ADD_TO_STORY");
            intent.setType("image/*");

            intent.putExtra("source_application", packageName);
            intent.putExtra("interactive_asset_uri", fileUri);

            // Flag grants cover only an intent's data and clip URIs, not a URI placed in a custom
            // extra. Instagram therefore gets an explicit read grant, addressed by the target's
            // raw value, which serves as its package name.
            context.grantUriPermission(ShareOoiDialog.ShareTarget.INSTAGRAM.getRawValue(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            // FACEBOOK
            intent = new Intent("com.facebook.stories.ADD_TO_STORY");
            intent.setDataAndType(fileUri, "image/*");
            // setFlags replaces all existing flags with just the read grant for the data URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID",
                    com.zendelix.showcase.framework.ResourceUtils.getResourceId(context, "facebook__id", "string"));
        }

        PackageManager manager = context.getPackageManager();

        // A null here means the target app is missing or cannot take stories, and the caller gets
        // null instead of an intent that would fail to start.
        if (manager.resolveActivity(intent, 0) == null) {
            return null;
        }

        return intent;
    }

    /**
     * Lists the apps that accept an image ACTION_SEND and looks for one whose package equals the
     * target's raw value. Instagram counts as available on a match alone. Facebook also needs the
     * facebook__enabled flag and a facebook__id string resource. With no match, the loop ends and
     * false is returned.
     */
    public static Boolean isStoryTargetAvailable(Context context, ShareOoiDialog.ShareTarget target) {
        boolean available = false;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        PackageManager manager = context.getApplicationContext().getPackageManager();

        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;

            switch (target) {
                case INSTAGRAM:
                    if (packageName.equals(target.getRawValue())) {
                        return true;
                    }
                    break;

                case FACEBOOK:
                    if (packageName.equals(target.getRawValue())) {
                        return context.getResources().getBoolean(R.bool.facebook__enabled)
                                && com.zendelix.showcase.framework.ResourceUtils.hasResource(context, "facebook__id", "string");
                    }
                    break;
            }
        }

        return available;
    }

    public static Intent createUrlIntent(Context context, String url) {
        return createUriViewIntent(context, Uri.parse(url));
    }

    /**
     * Returns null for a null URI or when no activity can view it, so callers never start an
     * unresolvable intent.
     */
    public static Intent createUriViewIntent(Context context, Uri uri) {
        if (uri == null) return null;

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        return intent;
    }

    /**
     * The id is appended without encoding.
     */
    public static Intent createYoutubeIntent(String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
    }

    /**
     * @param number The telephone number.
     * @return An intent to initiate a call with the dialer.
     */
    public static Intent createDialIntent(String number) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call. A
        // null number throws in concat.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(number)));
    }

    public static Intent createEmailIntent(Context context, String emailAddress) {
        // A bare "mailto:" with ACTION_SENDTO limits resolution to mail apps. The recipient goes
        // in EXTRA_EMAIL as a one-element array. Returns null when no mail app is installed.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            return emailIntent;
        }

        return null;
    }

    public static Intent createMenuItemIntent(Context context, String menuItem) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.MENU_ITEM_INTENT_ACTION");
        // MainActivity reads the target item from the "target_menu_item" extra.
        intent.putExtra("target_menu_item", menuItem);
        return intent;
    }

    public static Intent createMapIntent(Context context, LatLngBounds bounds, String baseMapIdentifier, BaseMapStyle.Name baseMapVariant) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION");
        intent.putExtra("lat_lng_bounds", bounds);
        intent.putExtra("base_map_identifier", baseMapIdentifier);
        // A null variant puts a null value under the extra key rather than leaving the key out.
        intent.putExtra("base_map_variant_identifier", baseMapVariant != null ? baseMapVariant.mRawValue : null);
        return intent;
    }

    public static Intent createSnippetIntent(Context context, OoiSnippet ooiSnippet) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION");
        // The snippet travels wrapped in OoiSnippetWrapper, so the receiver must read the extra
        // back as that wrapper type.
        intent.putExtra("ooi_snippet", new OoiSnippetWrapper(ooiSnippet));
        return intent;
    }

    /**
     * Returns an Intent which will redirect the user to the app to review this app. It will first try to
     * redirect to the Google Play app if installed. As a fallback it returns the web details page.
     */
    public static Intent createRateAppIntent(Context context) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.ENGLISH, "market://details?id=%s", context.getPackageName())));

        final PackageManager packageManager = context.getPackageManager();

        if (intent.resolveActivity(packageManager) == null) {
            return new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.ENGLISH, "http://play.google.com/store/apps/details?id=%s",
                            context.getPackageName())));
        } else {
            return intent;
        }
    }

    public static Intent createContentPickerIntent(final String title, final String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (mimeType.equals("image/*")) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        intent.setType(mimeType);
        return Intent.createChooser(intent, title);
    }

    /**
     * Creates an Intent that checks the availability of TextToSpeech.
     */
    public static Intent createTtsCheckIntent(final Context context) {
        // ACTION_CHECK_TTS_DATA is meant for startActivityForResult, and the result reports
        // whether voice data is present. Returns null when no engine offers the check.
        final Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        if (checkIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        return checkIntent;
    }

    /**
     * Creates an Intent that opens the TTS install dialog.
     */
    public static Intent createTtsInstallIntent(final Context context) {
        final Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

        if (installIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        return installIntent;
    }

    /**
     * When PowerSaverUtils supports the device, its settings intent is used, or general settings
     * if it gives null. Otherwise the standard battery saver screen is used.
     */
    public static Intent createBatterySaverIntent(Context context) {
        if (PowerSaverUtils.isSupported()) {
            Intent intent = PowerSaverUtils.getSettingsIntent(context);
            return intent != null ? intent : new Intent(Settings.ACTION_SETTINGS);
        } else {
            return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        }
    }

    public static Intent createViewRangerTokenIntent(final Context context) {
        final String packageName = "com.augmentra.viewranger.android";

        try {
            PackageManager packageManager = context.getPackageManager();

            // Throws NameNotFoundException when the package is absent. That exception is caught
            // below and gives a null return.
            packageManager.getPackageInfo(packageName, 0);

            // The action is the package name plus ".OA_TOKEN_REQUEST_INTENT_ACTION". A further
            // null return covers an installed app that has no matching activity.
            final Intent intent = new Intent(packageName + ".OA_TOKEN_REQUEST_INTENT_ACTION", Uri.parse("viewrangeroa://token"));

            if (intent.resolveActivity(packageManager) == null) {
                return null;
            }

            return intent;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Intent createSkylineIntent(final Context context,
                                             final boolean firebaseAnalyticsEnabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each getter reads its value when Skyline calls it, through the captured context and
        // preferences. firebaseAnalyticsEnabled is the only value fixed when the intent is built.
        return VEMainActivity.createIntent(context, new SkylineLaunchConfig() {
            @Override
            protected boolean getPersistSkylinePhotos() {
                // Images are kept by default when the preference has never been set.
                return prefs.getBoolean(
                        context.getString(R.string.preference_key_app_general_save_images_to_storage),
                        true
                );
            }

            @Override
            public boolean getUserLikesImperialUnits() {
                // Imperial is reported only when the app's formatter uses UnitSystem.IMPERIAL.
                // Every other system counts as metric here.
                return OoiFormatter.create(context).getUnitSystem() == UnitSystem.IMPERIAL;
            }

            @Override
            protected int getFabColor() {
                return ContextCompat.getColor(context, R.color.customer_colors__group_a);
            }

            @Override
            protected int getTextColor() {
                return ContextCompat.getColor(context, R.color.customer_colors__group_a_text);
            }

            @Override
            protected int getIconOnWhiteColor() {
                return ContextCompat.getColor(context, R.color.customer_colors__group_b);
            }

            @Override
            protected boolean isDebugOptionEnabled() {
                // getSessionManager returns null outside an OAApplication, which disables debug
                // options.
                final AppConfig appConfig = OAApplication.getSessionManager(context);
                return appConfig != null && appConfig.isDebugEnabled();
            }

            @Override
            protected boolean isFirebaseAnalyticsEnabled() {
                return firebaseAnalyticsEnabled;
            }

            @Override
            protected int getScreenshotWatermark() {
                // Looks the watermark drawable up by name through ResourceUtils, so the build can
                // supply it as a resource.
                return ResourceUtils.getResourceId(context, "skyline__screenshot_watermark", "drawable");
            }

            @Override
            protected String getFileProviderAuthority() {
                // Must match the authority used by the share methods, so Skyline's files are
                // served by the same provider.
                return context.getPackageName() + ".files";
            }

        });
    }

    public static Intent createInstagramTagIntent(final String tag) {
        // The tag is appended without encoding.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/explore/tags/".concat(tag)));
    }

}
