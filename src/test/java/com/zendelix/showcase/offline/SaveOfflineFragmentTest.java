/*
 * Shows SaveOfflineFragment over MainActivity twice. The first time no SaveOfflineService exists,
 * and the dialog leaves at once. The second time a created service exists, and the test sends
 * local broadcasts in the form the service uses: a progress update of unknown size, one at 40 %,
 * then a failure. Each broadcast is followed by a main-looper idle so the dialog has reacted
 * before the assertions. The service controller is destroyed at the end.
 */
package com.zendelix.showcase.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.framework.AppReviewRequestDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The offline download dialog over MainActivity: it closes at once without a running download,
 * else mirrors the service's progress (unknown size spins at 0 %) and closes on failure with a
 * toast and the app review request.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveOfflineFragmentTest {

    @Test
    public void mirrorsProgressAndClosesOnFailure() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            FragmentManager fragments = controller.get().getSupportFragmentManager();
            // No service has been created yet, so after one idle this dialog is no longer added.
            SaveOfflineFragment idle = SaveOfflineFragment.newInstance();
            idle.show(fragments, "idle");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(idle.isAdded());

            // The service is only created, not started, which is enough to keep the next dialog
            // open.
            ServiceController<SaveOfflineService> service = Robolectric.buildService(SaveOfflineService.class).create();
            SaveOfflineFragment dialog = SaveOfflineFragment.newInstance();
            dialog.show(fragments, "offline");
            shadowOf(Looper.getMainLooper()).idle();
            View view = dialog.requireView();

            // A total of -1 makes the bar indeterminate with "0%", and the null subtitle hides the
            // subtitle view.
            send(controller.get(), "DOWNLOAD_PROGRESS_UPDATE", new DownloadState(OfflineDownloadTask.TargetType.OOI, "poi-1", null,
                    "Eibsee viewpoint", null, "Saving", "Preparing download…", -1));
            assertEquals("Eibsee viewpoint", text(view, R.id.activity_saveoffline_textview_title));
            assertEquals(View.GONE, view.findViewById(R.id.activity_saveoffline_textview_subtitle).getVisibility());
            assertTrue(((ProgressBar) view.findViewById(R.id.activity_saveoffline_progressbar)).isIndeterminate());
            assertEquals("0%", text(view, R.id.activity_saveoffline_textview_percent));

            // With 40 the bar shows 40 and "40%", and the subtitle and message are taken from the
            // state.
            send(controller.get(), "DOWNLOAD_PROGRESS_UPDATE", new DownloadState(OfflineDownloadTask.TargetType.OOI, "poi-1", 3L,
                    "Eibsee viewpoint", "Wetterstein", "Saving", "Saving for offline use…", 40));
            assertEquals("Wetterstein", text(view, R.id.activity_saveoffline_textview_subtitle));
            assertEquals("Saving for offline use…", text(view, R.id.activity_saveoffline_textview_message));
            assertEquals(40, ((ProgressBar) view.findViewById(R.id.activity_saveoffline_progressbar)).getProgress());
            assertEquals("40%", text(view, R.id.activity_saveoffline_textview_percent));

            // A failure closes the dialog, toasts the state's message and adds the app review
            // request, found by its class name as tag.
            send(controller.get(), "DOWNLOAD_FAIL", new DownloadState(OfflineDownloadTask.TargetType.OOI, "poi-1", 3L,
                    "Eibsee viewpoint", null, "Failed", "Eibsee viewpoint could not be saved.", 40));
            assertFalse(dialog.isAdded());
            assertEquals("Eibsee viewpoint could not be saved.", ShadowToast.getTextOfLatestToast());
            assertNotNull(fragments.findFragmentByTag(AppReviewRequestDialog.class.getName()));
            service.destroy();
        }
    }

    private static void send(MainActivity activity, String action, DownloadState state) {
        // The action is "com.zendelix.offline." plus the given suffix, and the state travels as
        // the "download_state" extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.zendelix.offline." + action).putExtra("download_state", state));
        // LocalBroadcastManager delivers on the main looper, so the receiver only runs after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
