/*
 * Checks TextBuilder and number formatting against the app's string resources, under the plain
 * Application class instead of the app's own. Appended values fill a resource's placeholders in
 * order, and appendRes inserts another resource's text. Without a resource, the non-null parts are
 * joined by single spaces, and replace substitutes every occurrence.
 */
package com.zendelix.text;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.zendelix.showcase.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Arguments fill the placeholders in the order they are appended; named placeholders are replaced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void argumentsInOrder() {
        assertEquals("Last position sent at 12:00",
                TextBuilder.from(context, R.string.buddybeacon_alert_message_last_seen).append("12:00").build());
        assertEquals("90 degrees, north",
                TextBuilder.from(context, R.string.format_direction_accessibility)
                        .append(90).appendRes(R.string.format_direction_north).build());
        // Without a resource the parts are joined with spaces.
        assertEquals("Trail 25%", TextBuilder.from(context).append("Trail").append(null).append("25%").build());
        assertEquals("Hello Ann, Ann", TextBuilder.from(context).append("Hello {name}, {name}")
                .replace("{name}", "Ann").build());
    }

    @Test
    public void numbersInLocaleNotation() {
        // The same 1234.5 gets comma grouping with a decimal point for the US, and dot grouping
        // with a decimal comma for Germany.
        assertEquals("1,234.5", LocaleProvider.getInstance().formatNumber(Locale.US, 1234.5));
        assertEquals("1.234,5", LocaleProvider.getInstance().formatNumber(Locale.GERMANY, 1234.5));
        // Judging by the results, the first argument is the least and the second the most
        // decimals: create(1, 1) writes 3 as 3.0, and create(0, 1) rounds 4.04 to 4.0 and drops
        // the zero.
        assertEquals("3.0", NumberFormatter.create(1, 1).format(Locale.US, 3));
        assertEquals("4", NumberFormatter.create(0, 1).format(Locale.US, 4.04));
    }
}
