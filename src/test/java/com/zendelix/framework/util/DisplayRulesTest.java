package com.zendelix.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Display units convert by the screen's density (dp rounded to whole pixels, sp back and forth),
 * server icons are asked for the density bucket at or above the screen's, and timestamps compare
 * as instants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xxhdpi")
public class DisplayRulesTest {

    @Test
    public void unitsFollowTheDensityAndIconsTheBucketAbove() {
        Context context = RuntimeEnvironment.getApplication();

        // density 3: 16 dp are 48 px, 0.5 dp (1.5 px) round to 2 px
        assertEquals(48, DisplayUtils.dpToPx(context, 16f));
        assertEquals(2, DisplayUtils.dpToPx(context, 0.5f));
        // xxhdpi has density 3. Converting sp to pixels and back returns 14 within 0.001.
        assertEquals(14f, DisplayUtils.pxToSp(context, DisplayUtils.spToPx(context, 14f)), 0.001f);

        assertEquals(IconStyle.XXHDPI, IconStyle.fromResources(context.getResources()));
        // The suffix is the bucket's lowercase name.
        assertEquals("xxhdpi", IconStyle.fromResources(context.getResources()).suffix());
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void aDensityBetweenBucketsTakesTheLargerOne() {
        Context context = RuntimeEnvironment.getApplication();

        // 420 dpi is density 2.625, between xhdpi (2.0) and xxhdpi (3.0), so the larger bucket is
        // used.
        assertEquals(IconStyle.XXHDPI, IconStyle.fromResources(context.getResources()));
    }

    @Test
    public void timestampsAreEqualAsInstants() {
        // 10:00 UTC and 12:00 at +02:00 are the same instant. The extra ".000" fraction does not
        // matter either.
        assertTrue(DateUtils.areEqual("2024-05-01T10:00:00Z", "2024-05-01T12:00:00.000+02:00"));
        assertFalse(DateUtils.areEqual("2024-05-01T10:00:00Z", "2024-05-01T10:00:01Z"));
        // Two nulls count as equal, while a null and a timestamp do not.
        assertTrue(DateUtils.areEqual(null, null));
        assertFalse(DateUtils.areEqual("2024-05-01T10:00:00Z", null));
    }
}
