/*
 * Inflates view_snippet_content twice into a vertical LinearLayout in MainActivity's fragment
 * container. One card is bound with PoiSnippetView and the other with OrganizationSnippetView.
 * Both binds use an OAX, OAGlide.with(activity) and an OoiFormatter created from the activity.
 * After the main looper is idled, the test reads texts and visibilities from each card. Both
 * snippets are parsed from JSON with the SDK's shared mapper.
 */
package com.zendelix.showcase.content.snippet.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A point of interest and an organization as snippet cards in MainActivity: title, category and
 * region, teaser, stats.
 */
@RunWith(RobolectricTestRunner.class)
public class SnippetViewsTest {

    @Test
    public void drawsPoiAndOrganizationSnippets() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            // With attachToRoot false, inflate returns the card itself rather than the parent,
            // which is why the ConstraintLayout cast works. The list as parent still supplies
            // layout params.
            ConstraintLayout poiCard = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.view_snippet_content, list, false);
            ConstraintLayout organizationCard = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.view_snippet_content, list, false);
            list.addView(poiCard);
            list.addView(organizationCard);
            ((ViewGroup) activity.findViewById(R.id.main_fragment_container)).addView(list);

            // The POI has a point, but the test sets no device location, so its distance line is
            // expected to read "n/a". Its openState CLOSED is what the closed-label check relies
            // on.
            OoiSnippet poi = ObjectMappers.getSharedMapper().readValue("{\"type\":\"poi\",\"id\":\"p1\",\"title\":\"Lake hut\","
                    + "\"category\":{\"id\":\"c1\",\"title\":\"Restaurant\"},\"primaryRegion\":{\"id\":\"r1\",\"title\":\"Alps\"},"
                    + "\"teaserText\":\"Soup by the water\",\"openState\":\"CLOSED\",\"point\":{\"latitude\":47.5,\"longitude\":11.5}}", OoiSnippet.class);
            // The organization has no region, so its region view is expected GONE. Its two stats
            // give the tour and author counts.
            OoiSnippet organization = ObjectMappers.getSharedMapper().readValue("{\"type\":\"organization\",\"id\":\"o1\",\"title\":\"Alpine club\","
                    + "\"stats\":{\"publishedToursCount\":3,\"activeAuthorsCount\":1}}", OoiSnippet.class);

            OAX oa = new OAX(activity);
            new PoiSnippetView(poiCard).bind(oa, OAGlide.with(activity), OoiFormatter.create(activity), poi);
            new OrganizationSnippetView(organizationCard).bind(oa, OAGlide.with(activity), OoiFormatter.create(activity), organization);
            // Idles the main looper so that any work posted by the two bind calls runs before the
            // asserts.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Lake hut", text(poiCard, R.id.snippet_title));
            assertEquals("Restaurant", text(poiCard, R.id.text_category));
            assertEquals("Alps", text(poiCard, R.id.text_region));
            assertEquals(View.VISIBLE, poiCard.findViewById(R.id.text_region).getVisibility());
            assertEquals("Soup by the water", text(poiCard, R.id.text_teaser));
            assertEquals(View.VISIBLE, poiCard.findViewById(R.id.text_closed_label).getVisibility());
            assertEquals("Distance from here: n/a", text(poiCard, R.id.text_distance));

            assertEquals("Alpine club", text(organizationCard, R.id.snippet_title));
            // The counts 3 and 1 are shown with plural and singular wording.
            assertEquals("3 tours", text(organizationCard, R.id.text_stats_tours));
            assertEquals("1 author", text(organizationCard, R.id.text_stats_authors));
            // With both counts present, the separator between them is VISIBLE.
            assertEquals(View.VISIBLE, organizationCard.findViewById(R.id.text_stats_separator).getVisibility());
            assertEquals(View.GONE, organizationCard.findViewById(R.id.text_region).getVisibility());
        }
    }

    /**
     * Casts the found view to TextView. An id missing from the card makes findViewById return
     * null, and getText then throws.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
