/*
 * Shows live values from TrackRecorderService and lets the user start, pause and stop recording.
 * onStart starts and binds the service. Once it connects, the fragment registers as the collector
 * listener and writes each state change and data bundle into its text views. onStop unregisters
 * and unbinds, and stops the service only when no route is active. The buttons reach the service
 * only while it is bound; before the connection completes or after onStop they do nothing.
 */
package com.zendelix.showcase.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.text.CoordinateFormat;
import com.zendelix.datacollector.DataCollector;
import com.zendelix.datacollector.DataCollectorBundle;
import com.zendelix.format.CoordinateFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;

import com.zendelix.showcase.R;

import java.util.List;

/**
 * A sample to show how to access TrackRecorderService for live data tracking or track creation.
 */
public class DataCollectorFragment extends ModuleFragment implements DataCollector.CollectorListener {

	/**
	 * One view per displayed value, looked up in onCreateView and written by onStateChanged and
	 * onDataUpdated.
	 */
	private TextView recordingText, totalAscentText, totalDescentText, totalDistanceText, minimumAltitudeText, maximumAltitudeText,
			altitudeText, currentSpeedText, maxSpeedText, averageSpeedText, totalAverageSpeedText,
			minutesPerMeterText, averageMinutesPerMeterText, metersPerMinuteText, averageMetersPerMinuteText, climbRateText,
			bearingText, accelerationText, recordedTimeText, movedTimeText, pausedTimeText,
			signalAccuracyText, signalStrengthText, geoText, decimalText, utmText, lowSpeedText;

	/**
	 * Set only between onServiceConnected and onSearchClosed or onServiceDisconnected. Each call
	 * to the service checks it first.
	 */
	private TrackRecorderService trackRecorderService;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast relies on the service returning its LocalBinder from the bind started in
			// onAddClicked.
			TrackRecorderService.LocalBinder binder = (TrackRecorderService.LocalBinder) service;
			trackRecorderService = binder.getService();
			// Callbacks such as onDataUpdated begin only after this registration.
			trackRecorderService.addStateListener(DataCollectorFragment.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Android calls this when the service's connection is lost unexpectedly. Clearing the
			// reference turns the buttons into no-ops until it reconnects.
			if (trackRecorderService != null) {
				trackRecorderService.removeStateListener(DataCollectorFragment.this);
			}
			trackRecorderService = null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		ViewBinder binder = ViewBinder.inflate(R.layout.fragment_data_collector_module, inflater, root);

		Toolbar toolbar = binder.findView(R.id.toolbar);
		setupToolbar(toolbar);

		binder.<Button>findView(R.id.start_button).setOnClickListener(this::onStartClicked);
		binder.<Button>findView(R.id.pause_button).setOnClickListener(this::onPauseClicked);
		binder.<Button>findView(R.id.stop_button).setOnClickListener(this::onStopClicked);

		recordingText = binder.findView(R.id.is_recording);
		altitudeText = binder.findView(R.id.tacho_altitude);
		minimumAltitudeText = binder.findView(R.id.tacho_minimum_altitude);
		maximumAltitudeText = binder.findView(R.id.tacho_maximum_altitude);
		currentSpeedText = binder.findView(R.id.tacho_current_speed);
		totalDistanceText = binder.findView(R.id.tacho_total_distance);
		totalAscentText = binder.findView(R.id.tacho_total_ascent);
		totalDescentText = binder.findView(R.id.tacho_total_descent);
		maxSpeedText = binder.findView(R.id.tacho_max_speed);
		averageSpeedText = binder.findView(R.id.tacho_average_speed);
		totalAverageSpeedText = binder.findView(R.id.tacho_total_average_speed);
		minutesPerMeterText = binder.findView(R.id.tacho_minutes_per_meter);
		averageMinutesPerMeterText = binder.findView(R.id.tacho_average_minutes_per_meter);
		metersPerMinuteText = binder.findView(R.id.tacho_meters_per_minute);
		averageMetersPerMinuteText = binder.findView(R.id.tacho_average_meters_per_minute);
		climbRateText = binder.findView(R.id.tacho_climb_rate);
		bearingText = binder.findView(R.id.tacho_bearing);
		accelerationText = binder.findView(R.id.tacho_acceleration);
		recordedTimeText = binder.findView(R.id.tacho_recorded_time);
		movedTimeText = binder.findView(R.id.tacho_moved_time);
		pausedTimeText = binder.findView(R.id.tacho_paused_time);
		signalAccuracyText = binder.findView(R.id.signal_accuracy);
		signalStrengthText = binder.findView(R.id.signal_strength);
		geoText = binder.findView(R.id.location_geo);
		decimalText = binder.findView(R.id.location_dec);
		utmText = binder.findView(R.id.location_utm);
		lowSpeedText = binder.findView(R.id.is_low_speed);

		View view = binder.getRoot();
		onViewAttached(view);
		return view;
	}

	private void onStartClicked(View ignoreView) {
		startRecording();
	}

	private void onPauseClicked(View ignoreView) {
		pauseRecording();
	}

	private void onStopClicked(View ignoreView) {
		stopRecording();
	}

	@Override
	public void onStateChanged(DataCollector.CollectorState from, DataCollector.CollectorState to) {
		// Shows the service's current route state rather than the from/to collector states passed
		// in.
		recordingText.setText(trackRecorderService.getRouteState().name());
	}

	@Override
	public void onDataUpdated(DataCollectorBundle bundle) {
		totalAscentText.setText(String.valueOf(bundle.getTotalAscent()));
		totalDescentText.setText(String.valueOf(bundle.getTotalDescent()));
		totalDistanceText.setText(String.valueOf(bundle.getTotalDistance()));
		minimumAltitudeText.setText(String.valueOf(bundle.getMinAltitude()));
		maximumAltitudeText.setText(String.valueOf(bundle.getMaxAltitude()));
		altitudeText.setText(String.valueOf(bundle.getCurrentAltitude()));
		currentSpeedText.setText(String.valueOf(bundle.getCurrentSpeed()));
		maxSpeedText.setText(String.valueOf(bundle.getMaxSpeed()));
		averageSpeedText.setText(String.valueOf(bundle.getAverageSpeed()));
		totalAverageSpeedText.setText(String.valueOf(bundle.getTotalAverageSpeed()));
		minutesPerMeterText.setText(String.valueOf(bundle.getMinutesPerMeter()));
		averageMinutesPerMeterText.setText(String.valueOf(bundle.getAverageMinutesPerMeter()));
		metersPerMinuteText.setText(String.valueOf(bundle.getMetersPerMinute()));
		averageMetersPerMinuteText.setText(String.valueOf(bundle.getAverageMetersPerMinute()));
		climbRateText.setText(String.valueOf(bundle.getClimbRate()));
		bearingText.setText(String.valueOf(bundle.getBearing()));
		accelerationText.setText(String.valueOf(bundle.getAcceleration()));
		// Milliseconds become seconds with two decimals, e.g. 65432 ms gives "65.43". The decimal
		// separator follows the default locale.
		recordedTimeText.setText(String.format("%.2f", bundle.getTrackedMilliseconds() / 1000f));
		movedTimeText.setText(String.format("%.2f", bundle.getMovedMilliseconds() / 1000f));
		pausedTimeText.setText(String.format("%.2f", bundle.getPausedMilliseconds() / 1000f));
		signalAccuracyText.setText(String.valueOf(bundle.getGpsAccuracy()));
		signalStrengthText.setText(String.valueOf(bundle.getGpsSignalStrength()));

		// One formatter holds this position and renders it in three coordinate notations below.
		CoordinateFormatter formatter = OoiFormatter.create(requireContext())
				.getCoordinateFormatter()
				.format(bundle.getLatitude(), bundle.getLongitude());

		geoText.setText(formatter.format(CoordinateFormat.GEOGRAPHIC));
		decimalText.setText(formatter.format(CoordinateFormat.DECIMAL));
		utmText.setText(formatter.format(CoordinateFormat.UTM));

		lowSpeedText.setText(String.valueOf(bundle.isLowSpeed()));
	}

	/**
	 * GPS signal changes and raw location lists are not displayed by this screen.
	 */
	@Override
	public void onGPSSignalStateChanged(boolean l, boolean m) {
	}

	@Override
	public void onLocationsUpdated(List<? extends Location> list) {
	}

	@Override
	public void onTrackingThresholdCrossed(boolean b) {
		// Reports each crossing as a toast carrying the low-speed flag.
		Toast.makeText(getContext(), "onTrackingThresholdCrossed, isLowSpeed:" + b, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onStart() {
		super.onStart();

		// Binding here and unbinding in onStop ties the connection to the fragment's started
		// state.
		onAddClicked();
	}

	@Override
	public void onStop() {
		super.onStop();

		onSearchClosed();
	}

	private void onAddClicked() {
		if (getActivity() == null) {
			return;
		}

		// Bind to LocalService
		Intent intent = new Intent(getActivity(), TrackRecorderService.class);
		// Starting the service before binding keeps it alive after unbind, because a started
		// service runs until it is stopped; a service that is only bound would end with the last
		// unbind.
		getActivity().startService(intent);
		getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void onSearchClosed() {
		// Acts only while connected and attached to an activity.
		if (trackRecorderService != null && getActivity() != null) {
			trackRecorderService.removeStateListener(DataCollectorFragment.this);
			// stop on exit
			if (!trackRecorderService.isRouteActive()) {
				getActivity().stopService(new Intent(getActivity(), TrackRecorderService.class));
			}
			getActivity().unbindService(serviceConnection);
			// Cleared so the buttons do nothing until the next onStart reconnects.
			trackRecorderService = null;
		}
	}

	/**
	 * Ignored while not bound. The same holds for pauseRecording and stopRecording below.
	 */
	private void startRecording() {
		if (trackRecorderService != null) {
			trackRecorderService.startRecording();
		}
	}

	private void pauseRecording() {
		if (trackRecorderService != null) {
			trackRecorderService.pauseRecording();
		}
	}

	private void stopRecording() {
		if (trackRecorderService != null) {
			trackRecorderService.stopRecording();
		}
	}

}
