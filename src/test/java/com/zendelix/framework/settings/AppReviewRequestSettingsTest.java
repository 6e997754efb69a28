/*
 * A fresh application has a review request due. markHandled ends it in a way a new instance on the
 * same application also reads, and recordDismissed alone makes isRequestDue false.
 */
package com.zendelix.framework.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A review request is due until the user rated or gave feedback; a dismissed one pauses the
 * requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppReviewRequestSettingsTest {

    @Test
    public void dueUntilHandled() {
        AppReviewRequestSettings settings = new AppReviewRequestSettings(RuntimeEnvironment.getApplication());
        assertTrue(settings.isRequestDue());

        settings.markHandled();
        // A new instance reads false, so markHandled stored its state beyond this object.
        assertFalse(new AppReviewRequestSettings(RuntimeEnvironment.getApplication()).isRequestDue());
    }

    @Test
    public void aDismissalPausesTheRequests() {
        AppReviewRequestSettings settings = new AppReviewRequestSettings(RuntimeEnvironment.getApplication());
        settings.recordDismissed();
        assertFalse(settings.isRequestDue());
    }
}
