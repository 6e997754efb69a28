/*
 * Web view screen with two switches that show and change the analytics tracking and error
 * reporting settings AnalyticsTracker keeps for the application. Each switch is set from the
 * current value before its listener is attached, so filling it in does not write the setting back.
 * The screen is reported to AnalyticsTracker once the activity is created.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.AnalyticsTracker;

import com.zendelix.showcase.R;

public class PrivacySettingsFragment extends WebViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.trackScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewBinder binder = ViewBinder.inflate(R.layout.fragment_privacy_switch_webview_module, inflater, container);

        setupViews(binder, savedInstanceState);

        // Without an activity there is no application to read from, so both switches are left
        // unset and unwired.
        if (getActivity() != null) {
            final Switch privacySwitch = (Switch) binder.findView(R.id.privacy_switch);
            privacySwitch.setChecked(AnalyticsTracker.isEnabled(getActivity().getApplication()));
            privacySwitch.setOnCheckedChangeListener(this::onPrivacySwitchChanged);

            final Switch errorReportSwitch = (Switch) binder.findView(R.id.error_report_switch);
            errorReportSwitch.setChecked(AnalyticsTracker.isErrorReportingEnabled(getActivity().getApplication()));
            errorReportSwitch.setOnCheckedChangeListener(this::onErrorReportChanged);
        }

        final View view = binder.getRoot();
        onViewAttached(view);
        return view;
    }

    private void onPrivacySwitchChanged(final CompoundButton button, final boolean isChecked) {
        // Each toggle writes the setting through at once, using the activity's application.
        AnalyticsTracker.setTrackingEnabled(getActivity().getApplication(), isChecked);
    }

    private void onErrorReportChanged(final CompoundButton button, final boolean isChecked) {
        AnalyticsTracker.setErrorReportingEnabled(getActivity().getApplication(), isChecked);
    }
}
