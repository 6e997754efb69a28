/*
 * Builds MainActivity, adds a headless PickListener and makes it the picker's target fragment. It
 * then puts the picker in the content area and gives it two parents with children. Each tap is
 * followed by layOut, so the RecyclerView's children match the adapter's visible rows. The check
 * reads those rows in order and compares the listener's last report.
 */
package com.zendelix.showcase.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The framework tree picker, shown in MainActivity's content area, lists the top categories, opens a
 * parent's children when it is tapped and tells its listener which child was picked.
 */
@RunWith(RobolectricTestRunner.class)
public class TreePickerFragmentTest {

    /** Headless fragment the picker reports to (its target fragment). */
    public static class PickListener extends Fragment implements TreePickerFragment.OnChildSelectionListener {
        /**
         * The fields stay null or false until the first callback; each callback overwrites them,
         * so they hold only the latest report.
         */
        TreePickerFragment.TreeItem picked;
        boolean selected;
        List<TreePickerFragment.TreeItem> all;

        @Override
        public void onChildSelectionChanged(TreePickerFragment.TreeItem item, boolean isSelected,
                                            List<TreePickerFragment.TreeItem> allSelectedItems) {
            picked = item;
            selected = isSelected;
            all = allSelectedItems;
        }
    }

    @Test
    public void listsChildrenOfTappedCategoryAndReportsThePickedOne() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            PickListener listener = new PickListener();
            TreePickerFragment picker = TreePickerFragment.newInstance();
            // The listener is committed to the same manager before it becomes the target, so the
            // picker can reach it.
            activity.getSupportFragmentManager().beginTransaction().add(listener, "listener").commitNow();
            picker.setTargetFragment(listener, 0);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_container, picker).commitNow();

            // Each TreeItem gets a name, an id and, last, its children; leaf rows pass null
            // children.
            TreePickerFragment.TreeItem hiking = new TreePickerFragment.TreeItem("Hiking", "hiking", null, -1,
                    Arrays.asList(new TreePickerFragment.TreeItem("Mountain hike", "mountain", null, -1, null),
                            new TreePickerFragment.TreeItem("Via ferrata", "ferrata", null, -1, null)));
            TreePickerFragment.TreeItem cycling = new TreePickerFragment.TreeItem("Cycling", "cycling", null, -1,
                    Arrays.asList(new TreePickerFragment.TreeItem("Road bike", "road", null, -1, null)));
            picker.setItems(Arrays.asList(hiking, cycling));
            RecyclerView list = picker.requireView().findViewById(R.id.recycler_view);
            layOut(list);
            // Before any tap, only the two parents are listed.
            assertEquals(Arrays.asList("Hiking", "Cycling"), rowTexts(list));

            // Tapping a parent lists its children right below it, in order. The picker does not
            // report anything to the listener for this tap.
            list.getChildAt(0).performClick();
            layOut(list);
            assertEquals(Arrays.asList("Hiking", "Mountain hike", "Via ferrata", "Cycling"), rowTexts(list));
            assertNull(listener.picked);

            // After the expansion, row 2 is "Via ferrata".
            list.getChildAt(2).performClick();
            layOut(list);
            assertEquals("Via ferrata", listener.picked.getName());
            assertEquals(true, listener.selected);
            // The selected list holds only that child, matched by its id.
            assertEquals(1, listener.all.size());
            assertEquals("ferrata", listener.all.get(0).getId());
            CompoundButton box = list.getChildAt(2).findViewById(R.id.compound_button);
            assertEquals(true, box.isChecked());
            // The dot on the parent row now shows that something below it is picked.
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.dot).getVisibility());
        }
    }

    /**
     * Runs pending main-looper work, then measures and lays out the list at a fixed 1080×1920, so
     * the adapter's rows exist as children. A final idle runs any work the layout posted.
     */
    private static void layOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only rows that are laid out, in child order. Every row must hold an R.id.text view, or
     * the cast and getText fail.
     */
    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }
}
