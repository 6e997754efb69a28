/*
 * Dialog that shows the progress of the running SaveOfflineService download. While resumed, it
 * listens for download-state broadcasts and asks the service to rebroadcast its current progress;
 * if the service is not running, it closes at once. Success closes it, and cancellation or failure
 * shows the message as a toast and closes it, with failure also offering the app review dialog.
 * The negative button cancels the download.
 */
package com.zendelix.showcase.offline;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.views.DialogButtonBar;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.framework.AppReviewRequestDialog;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;

import com.zendelix.showcase.R;

public class SaveOfflineFragment extends BaseDialogFragment {

    private ProgressBar progressBar;
    /**
     * Bound in onCreateView and written only from the progress receiver.
     */
    private TextView titleView, subtitleView, messageView, percentView;

    private BroadcastReceiver progressReceiver;

    public static SaveOfflineFragment newInstance() {
        return new SaveOfflineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_save_offline_dialog, inflater, container);

        progressBar = viewBinder.findView(R.id.activity_saveoffline_progressbar);

        titleView = viewBinder.findView(R.id.activity_saveoffline_textview_title);
        subtitleView = viewBinder.findView(R.id.activity_saveoffline_textview_subtitle);
        messageView = viewBinder.findView(R.id.activity_saveoffline_textview_message);
        percentView = viewBinder.findView(R.id.activity_saveoffline_textview_percent);

        DialogButtonBar dialogButtonBar = viewBinder.findView(R.id.dialog_button_bar);
        dialogButtonBar.setPositiveButtonClickListener(this::onPositiveClick);
        dialogButtonBar.setNegativeButtonClickListener(this::onNegativeClick);

        // Created with each view, but registered only between onResume and onPause.
        progressReceiver = new DownloadStateReceiver() {
            @Override
            protected void onProgress(DownloadState downloadState) {
                // A negative progress value means the size is unknown, so the bar turns
                // indeterminate and 0% is shown.
                boolean indeterminate = downloadState.getProgress() < 0;
                progressBar.setIndeterminate(indeterminate);
                titleView.setText(downloadState.getTitle());
                String subtitle = downloadState.getSubtitle();
                if (subtitle == null) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitle);
                }
                messageView.setText(downloadState.getMessage());
                int percent = indeterminate ? 0 : downloadState.getProgress();
                percentView.setText(OoiFormatter.create(requireContext()).getPercentFormatter().format(percent));
                progressBar.setProgress(percent);
            }

            @Override
            protected void onSuccess(DownloadState downloadState) {
                dismiss();
            }

            @Override
            protected void onCancelled(DownloadState downloadState) {
                Toast.makeText(getContext(), downloadState.getMessage(), Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            protected void onFailure(DownloadState downloadState) {
                Toast.makeText(getContext(), downloadState.getMessage(), Toast.LENGTH_LONG).show();
                // Showing the review dialog can throw IllegalStateException when the fragment
                // manager cannot take a transaction; dismiss runs in finally either way.
                try {
                    FragmentManager fm = getParentFragmentManager();
                    AppReviewRequestDialog.newInstance().show(fm, AppReviewRequestDialog.class.getName());
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } finally {
                    dismiss();
                }
            }
        };

        return viewBinder.getRoot();
    }

    /**
     * Closes only the dialog; the download keeps running in the service.
     */
    private void onPositiveClick(View v) {
        dismiss();
    }

    /**
     * Sends a cancel request to the service before closing; without a context only the dismiss
     * happens.
     */
    private void onNegativeClick(View v) {
        if (getContext() != null) {
            Intent cancelIntent = new Intent(getContext(), SaveOfflineService.class).putExtra("cancel", true);
            getContext().startService(cancelIntent);

            // Cancel the progress notification (id 9)
            NotificationManagerCompat.from(getContext()).cancel(9);
        }

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressReceiver, DownloadStateReceiver.intentFilter());

        // Asking the service to rebroadcast fills the views at once instead of waiting for the
        // next update.
        if (SaveOfflineService.isRunning()) {
            Intent broadcastIntent = new Intent(getContext(), SaveOfflineService.class)
                .putExtra("broadcast_progress", true);
            requireContext().startService(broadcastIntent);
        } else {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver);
    }
}
