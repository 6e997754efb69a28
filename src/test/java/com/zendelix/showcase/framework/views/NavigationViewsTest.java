/*
 * Creates a SearchToolbar and a RatingView from attribute sets built by Robolectric, a RatingView
 * with no attributes, and a ClassificationView set through its setters. It stacks them in a column
 * inside MainActivity's content area, measures and lays out the column at 1080 pixels wide, then
 * checks the hint, the rating, the visibility of stars and circles, and the label text.
 */
package com.zendelix.showcase.framework.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The framework's search bar, rating stars and classification circles, shown in MainActivity's content
 * area, show what their layout attributes and setters ask for.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationViewsTest {

    @Test
    public void searchBarRatingAndClassificationShowTheirValues() {
        // try-with-resources closes the controller when the block ends, whether the checks pass or
        // fail.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ViewGroup container = activity.findViewById(R.id.main_fragment_container);

            // The platform hint attribute given here must end up as the hint of the toolbar's edit
            // text.
            SearchToolbar searchToolbar = new SearchToolbar(activity, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.hint, "Search tours").build());
            // The rating attribute is given as the string "3.5", and getRating must return exactly
            // 3.5 (delta 0.0).
            RatingView rating = new RatingView(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.ratingValue, "3.5").build());
            // With no attributes there is no rating, and the first star is GONE.
            RatingView noRating = new RatingView(activity, null);
            ClassificationView difficulty = new ClassificationView(activity);
            difficulty.setTextLabel("Difficulty");
            difficulty.setClassification(7);

            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(searchToolbar);
            column.addView(rating);
            column.addView(noRating);
            column.addView(difficulty);
            container.addView(column);
            // Width is fixed at 1080 px and height may be at most 1920 px; the layout call then
            // uses the height the column measured.
            column.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            column.layout(0, 0, 1080, column.getMeasuredHeight());

            EditText searchField = searchToolbar.findViewById(R.id.search_edit_text);
            assertEquals("Search tours", searchField.getHint().toString());
            assertEquals(View.VISIBLE, searchField.getVisibility());

            assertEquals(3.5, rating.getRating(), 0.0);
            // At 3.5 the fifth star view is still VISIBLE.
            assertEquals(View.VISIBLE, rating.findViewById(R.id.star_five).getVisibility());
            assertEquals(View.GONE, noRating.findViewById(R.id.star_one).getVisibility());

            assertEquals("Difficulty",
                    ((TextView) difficulty.findViewById(R.id.classification_view_text_label)).getText().toString());
            // 7 is past the six circles: none is shown.
            assertEquals(View.GONE, difficulty.findViewById(R.id.circle_one).getVisibility());
        }
    }
}
