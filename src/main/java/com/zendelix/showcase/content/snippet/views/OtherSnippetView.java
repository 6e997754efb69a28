/*
 * Binds the general snippet type and shows either a plain teaser or a buddy-beacon tracking panel.
 * handle runs the base binding and the category and region row, then keeps an OTHER-type snippet
 * in otherSnippet for the later line-limit callback. It hides the whole sub-text row when neither
 * category nor region has a title, then switches the content area between the teaser and the
 * beacon panel. The beacon panel holds two metric columns (speed and battery; altitude and
 * distance to the device's last known location), the coordinates in the first sub-text view, a
 * freshness or paused state label and a pro badge.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.LocationUtils;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.showcase.AppLogger;
import com.zendelix.showcase.buddybeacon.BeaconFreshness;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.text.CoordinateFormat;

import com.zendelix.showcase.R;

import java.util.concurrent.TimeUnit;

/**
 * Handles {@link OtherSnippet}.
 */
public class OtherSnippetView extends OoiSnippetView2 {

	@NonNull
	private final TextView firstSubText;
	@NonNull
	private final TextView subTextSeparator;
	@NonNull
	private final TextView subTextSecond;
	@NonNull
	private final TextView contentText;
	@NonNull
	private final PropertyView stateLabel;
	@NonNull
	private final LinearLayout firstMetricsColumn;
	@NonNull
	private final LinearLayout secondMetricsColumn;
	@NonNull
	private final TextView firstMetricsTop;
	@NonNull
	private final TextView firstMetricsBottom;
	@NonNull
	private final TextView secondMetricsTop;
	@NonNull
	private final TextView secondMetricsBottom;
	@Nullable
	private final ImageView proBadge;

	/**
	 * Context of the root layout, used for strings, drawables, colors, beacon settings and the
	 * last known location.
	 */
	@NonNull
	private final Context context2;
	/**
	 * Formatter set built once from context2. It supplies the speed, coordinate, altitude,
	 * distance and duration formatters used by the beacon panel.
	 */
	@NonNull
	private final OoiFormatter formatter;
	// Only used to set maxlines in time
	private OtherSnippet otherSnippet;

	OtherSnippetView(@NonNull ConstraintLayout layout) {
		super(layout);

		// context2 has to be assigned first because the formatter is created from it.
		context2 = layout.getContext();
		formatter = OoiFormatter.create(context2);
		firstSubText = layout.findViewById(R.id.other_snippet_sub_text_first);
		proBadge = layout.findViewById(R.id.snippet_pro_badge);
		subTextSeparator = layout.findViewById(R.id.other_snippet_sub_text_separator);
		subTextSecond = layout.findViewById(R.id.other_snippet_sub_text_second);
		contentText = layout.findViewById(R.id.other_snippet_content_text);
		stateLabel = layout.findViewById(R.id.other_snippet_state_label);
		firstMetricsColumn = layout.findViewById(R.id.other_snippet_content_first_metrics_column);
		secondMetricsColumn = layout.findViewById(R.id.other_snippet_content_second_metrics_column);
		firstMetricsTop = layout.findViewById(R.id.other_snippet_content_first_metrics_column_top);
		firstMetricsBottom = layout.findViewById(R.id.other_snippet_content_first_metrics_column_bottom);
		secondMetricsTop = layout.findViewById(R.id.other_snippet_content_second_metrics_column_top);
		secondMetricsBottom = layout.findViewById(R.id.other_snippet_content_second_metrics_column_bottom);
	}

	@Override
	public void handle(@NonNull OoiSnippet snippet) {
		super.handle(snippet);

		// bindCategory fills the sub-text row first. The title check below may then hide the row,
		// and the beacon branch may overwrite the first view with coordinates.
		bindCategory(firstSubText, subTextSeparator, subTextSecond, snippet);

		// Set teaser text.
		if (snippet.getType() == OoiType.OTHER && snippet instanceof OtherSnippet) {
			// Only snippets whose type is OTHER and that are OtherSnippet instances are stored
			// here and get their teaser shown.
			otherSnippet = (OtherSnippet) snippet;
			showText(contentText, otherSnippet.getTeaserText());
		}

		// Remove category and/or region line if no data has been found
		if ((snippet.getCategory() == null || snippet.getCategory().getTitle() == null || snippet.getCategory().getTitle().isEmpty())
				&& (snippet.getPrimaryRegion() == null || snippet.getPrimaryRegion().getTitle() == null || snippet.getPrimaryRegion().getTitle().isEmpty())) {
			// All three sub-text views are hidden only when both category and region are null,
			// untitled or empty. If either has text, the bindCategory result stays.
			firstSubText.setVisibility(View.GONE);
			subTextSeparator.setVisibility(View.GONE);
			subTextSecond.setVisibility(View.GONE);
		}

		// The Kotlin extension confirms the buddy-beacon data type, and both casts depend on that
		// check. showBuddyBeacon fills the views before showBeaconContent makes the panel visible.
		if (SnippetExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
			AppLogger.log("snippet visible");
			showBuddyBeacon((BuddyBeaconSnippetData) ((OtherSnippet) snippet).getData());
			showBeaconContent();
		} else {
			// The plain layout also hides the pro badge, whereas the beacon layout leaves the
			// badge to showBuddyBeacon.
			showPlainContent();
		}
	}

	@Override
	protected void onLinesMeasured(int maxLines) {
		// For LocationSnippets show text if only one line is filled
		if (otherSnippet != null && otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.LOCATION) {
			if (titleView.getLineCount() == 1) {
				contentText.setMaxLines(maxLines + 1);
				contentText.setLineSpacing(0, 1.23f);
			}
		} else {
			// Any other data type, or no stored snippet, uses maxLines unchanged.
			contentText.setMaxLines(maxLines);
		}
	}

	private void showPlainContent() {
		contentText.setVisibility(View.VISIBLE);
		stateLabel.setVisibility(View.GONE);
		firstMetricsColumn.setVisibility(View.GONE);
		secondMetricsColumn.setVisibility(View.GONE);
		proBadge.setVisibility(View.GONE);
	}

	private void showBeaconContent() {
		contentText.setVisibility(View.GONE);
		stateLabel.setVisibility(View.VISIBLE);
		firstMetricsColumn.setVisibility(View.VISIBLE);
		secondMetricsColumn.setVisibility(View.VISIBLE);
	}

	private void showBuddyBeacon(@Nullable BuddyBeaconSnippetData buddyBeaconSnippetData) {
		// Snippet data or a message that is absent gives null here, and then every metric shows
		// "-".
		@Nullable BuddyBeaconMessage message = buddyBeaconSnippetData != null ? buddyBeaconSnippetData.getBuddyBeacon().getMessage() : null;
		if (message == null) {
			firstMetricsTop.setText("-");
			firstMetricsBottom.setText("-");
			secondMetricsTop.setText("-");
			secondMetricsBottom.setText("-");
		} else {
			// The speedometer icon is set whenever there is a message. A null or non-positive
			// speed shows "-".
			firstMetricsTop.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context2, R.drawable.ic_speedometer_16dp), null, null, null);
			if (message.getSpeed() != null && message.getSpeed() > 0) {
				firstMetricsTop.setText(formatter.getSpeedFormatter().format(message.getSpeed()));
			} else {
				firstMetricsTop.setText("-");
			}
			if (message.getBatteryPercent() != null && message.getBatteryPercent() > 0) {
				Integer batteryState = message.getBatteryPercent();
				firstMetricsBottom.setText(Fraction.of(batteryState).toText());

				Drawable drawable = ContextCompat.getDrawable(context2, R.drawable.ic_battery_empty_16dp);
				// The battery icon is chosen from the percentage: above 75 shows full, 26 to 75
				// shows half, and 1 to 25 keeps the empty icon. For example, 80 gives full, 50
				// gives half and 10 gives empty. A null or zero percentage shows "-" with the
				// empty icon.
				if (batteryState > 75) {
					drawable = ContextCompat.getDrawable(context2, R.drawable.ic_battery_full_16dp);
				} else if (batteryState > 25) {
					drawable = ContextCompat.getDrawable(context2, R.drawable.ic_battery_half_full_16dp);
				}
				firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			} else {
				firstMetricsBottom.setText("-");
				firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context2, R.drawable.ic_battery_empty_16dp), null, null, null);
			}
			// A valid point puts decimal-degree coordinates, after the coordinates_dd label, into
			// the first sub-text view and makes it visible. This replaces what bindCategory wrote
			// there.
			if (message.getPoint() != null && message.getPoint().isValid()) {
				String coordinatesDD = context2.getResources().getString(com.zendelix.showcase.R.string.coordinates_dd);
				firstSubText.setText(coordinatesDD + " " + formatter.getCoordinateFormatter().format(message.getPoint().getLatitude(), message.getPoint().getLongitude()).format(CoordinateFormat.DECIMAL));
				firstSubText.setVisibility(View.VISIBLE);

				secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context2, R.drawable.ic_snippet_stats_altitude_16dp), null, null, null);
				// altitude
				if (message.getPoint().hasAltitude()) {
					secondMetricsTop.setText(formatter.getAltitudeFormatter().format(message.getPoint().getAltitude()));
				} else {
					secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context2, R.drawable.ic_snippet_stats_altitude_16dp), null, null, null);
					secondMetricsTop.setText("-");
				}

				secondMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context2, R.drawable.ic_arrow_left_right_16dp), null, null, null);

				// Distance is measured from the device's last known location, converted to the API
				// location type. With no known location the view shows "-".
				Location currentLocation = LocationUtils.getLastKnownLocation(context2);
				if (currentLocation != null) {
					float distance = message.getPoint().distanceTo(LocationConverter.toApiLocation(currentLocation));
					secondMetricsBottom.setText(formatter.getDistanceFormatter().format(distance));
				} else {
					secondMetricsBottom.setText("-");
				}
			} else {
				// Without a valid point, the coordinates, altitude and distance all show "-".
				firstSubText.setText("-");
				secondMetricsTop.setText("-");
				secondMetricsBottom.setText("-");
			}

			Long timeDifference = null;
			BuddyBeaconSettings buddyBeaconSettings = new BuddyBeaconSettings(context2);
			// The paused state is looked up per beacon id in the settings. A paused beacon gets
			// the paused text in gray, whatever the age of the message.
			if (!buddyBeaconSettings.isPaused(buddyBeaconSnippetData.getBuddyBeacon().getId())) {
				if (message.getSecondsAgo() != null) {
					// Seconds are truncated to whole minutes, so 150 s becomes 2 minutes.
					timeDifference = TimeUnit.SECONDS.toMinutes(message.getSecondsAgo());
				}
				String textForTimeDifference = context2.getString(com.zendelix.showcase.R.string.buddybeacon_watch_no_location_sent);
				if (timeDifference != null && timeDifference > 0) {
					// An age of at least one day adds 12 hours before converting to days, so
					// 131400 s (36.5 h) becomes 174600 s, which is 2 days, where plain truncation
					// would give 1. An age under a day but at least one minute uses the spoken
					// form.
					if (TimeUnit.SECONDS.toDays(message.getSecondsAgo()) > 0) {
						// Half a day is added so the days are rounded
						textForTimeDifference = formatter.getDurationFormatter().formatDays(TimeUnit.SECONDS.toDays(message.getSecondsAgo() + 12 * 60 * 60));
					} else {
						textForTimeDifference = formatter.getDurationFormatter().formatSpoken(timeDifference, false);
					}
				} else if (timeDifference != null) {
					// A difference of 0 minutes means secondsAgo is under 60, and the short form
					// is used. When secondsAgo is null, the no-location-sent text stays.
					textForTimeDifference = formatter.getDurationFormatter().formatShort(timeDifference);
				}

				// The freshness comes from secondsAgo only when an expected next time is also
				// present; otherwise -1 is passed.
				int expected = (message.getSecondsAgo() != null && message.getExpectNextDateTime() != null) ? message.getSecondsAgo() : -1;
				BeaconFreshness freshness = BeaconFreshness.Companion.fromAgeSeconds(expected);

				// The label gets the age text from above, colored with the freshness color
				// resource and white.
				stateLabel.setTextWithColors(textForTimeDifference,
						ContextCompat.getColor(context2, freshness.getColorResId()),
						ContextCompat.getColor(context2, com.zendelix.showcase.R.color.oa_white));
			} else {
				stateLabel.setTextWithColors(context2.getString(com.zendelix.showcase.R.string.buddybeacon_watch_paused),
						ContextCompat.getColor(context2, R.color.oa_gray_27),
						ContextCompat.getColor(context2, com.zendelix.showcase.R.color.oa_white));
			}

			// A message without a buddy leaves the badge as it was.
			if (message.getBuddy() != null) {
				// PRO_PLUS is checked before PRO, so a buddy with both labels gets the pro-plus
				// icon. A buddy with neither label has the badge hidden.
				if (message.getBuddy().hasLabel(Label.PRO_PLUS)) {
					proBadge.setVisibility(View.VISIBLE);
					proBadge.setImageDrawable(ContextCompat.getDrawable(context2, R.drawable.ic_proplus));
				} else if (message.getBuddy().hasLabel(Label.PRO)) {
					proBadge.setVisibility(View.VISIBLE);
					proBadge.setImageDrawable(ContextCompat.getDrawable(context2, R.drawable.ic_pro));
				} else {
					proBadge.setVisibility(View.GONE);
				}
			}
		}
	}

}
