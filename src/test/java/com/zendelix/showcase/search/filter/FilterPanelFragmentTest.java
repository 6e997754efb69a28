/*
 * Starts MainActivity under Robolectric, adds a headless PanelListener and makes it the panel's
 * target before swapping the panel into the main container. The panel is then fed a filter with
 * four parts and a first result page, and the test forces a layout pass so it can read back the
 * count label and the chip texts. Closing the second chip must leave two chips and send exactly
 * one removal, recorded by key, to the listener.
 */
package com.zendelix.showcase.search.filter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.data.paging.PagedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The filter panel in MainActivity shows the result count and one chip per part of the list's
 * filter; closing the type chip takes its category chip with it and tells the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPanelFragmentTest {

    /** Headless fragment the panel reports to (its target fragment). */
    public static class PanelListener extends Fragment implements FilterPanelFragment.FilterPanelListener {
        /**
         * Keys of the filter items the panel reports through onActionModeCreated, in order of
         * arrival. The test expects this list to hold only "type:TOUR".
         */
        final List<String> removed = new ArrayList<>();

        @Override
        public void onActionModeCreated(@NonNull FilterItem item) {
            removed.add(item.getKey());
        }

        @Override
        public void onAddClicked() {
        }
    }

    @Test
    public void showsChipsOfTheFilterAndRemovesDependentOnes() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            PanelListener listener = new PanelListener();
            FilterPanelFragment panel = FilterPanelFragment.newInstance(false, null);
            activity.getSupportFragmentManager().beginTransaction().add(listener, "listener").commitNow();
            // The listener is committed to the same FragmentManager first, because that manager
            // refuses a target fragment it does not hold once the panel is added.
            panel.setTargetFragment(listener, 0);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_container, panel).commitNow();

            // Four filter parts give four chips in this order: query, type, category, region. The
            // type is shown by its label "Tours", not by its enum name.
            FilterQueryX filter = FilterQueryX.builder()
                    .query("lake").type(SearchType.TOUR).category("hiking").region("alps").build();
            // The page itself is empty, but its total is 3. The count label therefore reads "3
            // results", so the count comes from the total and not from the list size.
            panel.setData2(new FilterDataSource(filter),
                    PagedResult.<OoiSnippet>first(Collections.emptyList(), null, 3));
            RecyclerView chips = panel.requireView().findViewById(R.id.filter_panel_recycler_view);
            // A RecyclerView only creates child rows during layout, so without this call
            // getChildCount would still be 0.
            layOut(chips);

            assertEquals("3 results",
                    ((TextView) panel.requireView().findViewById(R.id.filter_panel_text_count)).getText().toString());
            assertEquals(Arrays.asList("lake", "Tours", "hiking", "alps"), chipTexts(chips));

            // Child 1 is the "Tours" type chip. Closing it also drops the dependent "hiking"
            // category chip.
            chips.getChildAt(1).findViewById(R.id.chip_close).performClick();
            layOut(chips);

            assertEquals(Arrays.asList("lake", "alps"), chipTexts(chips));
            // Only one event arrives, for the type item, even though the category chip went as
            // well.
            assertEquals(Collections.singletonList("type:TOUR"), listener.removed);
        }
    }

    /**
     * Drains pending main-looper work such as adapter updates, then measures and lays out the list
     * at exactly 1080x200 px. It drains again so that work posted during layout also runs.
     */
    private static void layOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the label of each child the last layout attached, in child order. It sees nothing
     * until layOut has run.
     */
    private static List<String> chipTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.chip_text)).getText().toString());
        }
        return texts;
    }
}
