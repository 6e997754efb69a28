/*
 * Three independent tests of helper methods that need no screen. @Config puts a plain Application
 * in place of the app's own. The context is used only to read the build's project region. The
 * sampling test feeds the same line and its samples into statsFor, so the statistics agree with
 * the samples.
 */
package com.zendelix.showcase.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.showcase.data.paging.PagedResult;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Rules of the framework helpers: colours as the API writes them, the project region and the
 * profile's sampling, and a paged list growing page by page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkRulesTest {

    @Test
    public void colorsParseWithOrWithoutHashAndAlphaAndFormatBack() {
        // Six hex digits get alpha FF. Eight digits are read as alpha first, upper or lower case,
        // with or without "#".
        assertEquals(0xFFFF8800, (int) ColorUtils.parseColor("#FF8800"));
        assertEquals(0x80FF8800, (int) ColorUtils.parseColor("80ff8800"));
        // Four digits and colour names both give null, not an exception.
        assertNull(ColorUtils.parseColor("#FF88"));
        assertNull(ColorUtils.parseColor("orange"));
        // The two-argument form returns the fallback for a null input.
        assertEquals(0xFF000000, ColorUtils.parseColor(null, 0xFF000000));
        // formatColor writes upper-case hex and leaves out the alpha when it is FF, so 0xFFFF8800
        // gives "#FF8800" but 0x80FF8800 gives "#80FF8800".
        assertEquals("#FF8800", ColorUtils.formatColor(0xFFFF8800));
        assertEquals("#80FF8800", ColorUtils.formatColor(0x80FF8800));
        // The colour channels are flipped and the alpha is kept, so opaque white becomes opaque
        // black.
        assertEquals(0xFF000000, ColorUtils.invert(0xFFFFFFFF));
        // The alpha is replaced: 115 is 0x73, so the colour becomes 0x73000000.
        assertEquals(0x73000000, ColorUtils.withAlpha(115, 0xFF000000));
    }

    @Test
    public void projectRegionDecidesWhatLiesOutsideAndProfilesAreSampled() {
        Context context = RuntimeEnvironment.getApplication();
        // the build's region covers Lake Constance and the Wetterstein area (47..48 N, 8.9..13.2 E)
        assertFalse(BoundingBoxUtils.isOutsideProjectRegion(context, new ApiLocation(47.42, 11.06)));
        assertTrue(BoundingBoxUtils.isOutsideProjectRegion(context, new ApiLocation(52.52, 13.40)));
        // This box reaches beyond the project region but overlaps it, and is not counted as
        // outside.
        BoundingBox touching = BoundingBoxUtils.parseBoundingBox("47.9,12.4,49,13");
        assertFalse(BoundingBoxUtils.isOutsideProjectRegion(context, touching));
        // An empty string gives null.
        assertNull(BoundingBoxUtils.parseBoundingBox(""));
        assertTrue(BoundingBoxUtils.isInside(touching, BoundingBoxUtils.parseBoundingBox("47,12,50,14")));

        // a 2-point line of 1112 m becomes points every 100 m (the resolution) plus its end: 13
        List<ApiLocation> line = Arrays.asList(new ApiLocation(47.0, 11.0, 1000.0), new ApiLocation(47.01, 11.0, 1100.0));
        List<ApiLocation> sampled = BoundingBoxUtils.sample(line, 400, 100);
        assertEquals(13, sampled.size());
        // Sample 6 lies 600 m along the 1112 m line, about halfway, so its altitude is
        // interpolated near 1050.
        assertEquals(1050.0, sampled.get(6).getAltitude(), 5.0);
        BoundingBoxUtils.ProfileStats stats = BoundingBoxUtils.statsFor(line, sampled);
        assertEquals(1000.0, stats.minAltitude(), 0.0);
        assertEquals(1100.0, stats.maxAltitude(), 0.0);
        // The last cumulative distance equals the whole length to within 0.5 m.
        assertEquals(stats.length(), stats.distances().get(sampled.size() - 1), 0.5);
    }

    @Test
    public void pagedResultKeepsEarlierPagesAndSurvivesAFailedLoad() {
        // The first page with a total of 5 items; the total stays in the response of each later
        // page.
        PagedResult<String> first = PagedResult.first(Arrays.asList("a", "b"), null, 5);
        PagedResult<String> second = first.next(Arrays.asList("c", "d"), null);
        assertEquals(Arrays.asList("a", "b", "c", "d"), second.getItems());
        // getItems keeps every page so far, while getAllItems holds only the newest page.
        assertEquals(Arrays.asList("c", "d"), second.getAllItems());
        assertEquals(5, second.getResponse().getTotalCount());

        // A failed load keeps the four items already loaded, drops the newest page and keeps the
        // error.
        PagedResult<String> failed = PagedResult.failed(second, null, new RuntimeException("offline"));
        assertNull(failed.getAllItems());
        assertEquals(4, failed.getItems().size());
        assertEquals("offline", failed.getError().getMessage());
    }
}
