package com.zendelix.showcase.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The search bar in MainActivity hands each typed word to its listener, keeps command text to
 * itself, and a submitted command switches the developer mode and clears the field.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBarFragmentTest {

    /** Headless fragment the search bar reports to (its target fragment). */
    public static class QueryListener extends Fragment implements SearchBarFragment.SearchBarListener {
        /**
         * Every submitted text, in order, including the empty one from clearing.
         */
        final List<String> queries = new ArrayList<>();

        @Override
        public void onSearchBarEvent(SearchBarFragment fragment, SearchBarFragment.SearchBarEvent event) {
        }

        @Override
        public boolean onMenuItemSelected(MenuItem menuItem) {
            return false;
        }

        @Override
        public void onSearchTextSubmitted(SearchBarFragment fragment, String query) {
            queries.add(query);
        }
    }

    @Test
    public void typedWordsReachTheListenerAndCommandsSwitchDeveloperMode() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            QueryListener listener = new QueryListener();
            SearchBarFragment searchBar = SearchBarFragment.newInstance("Search tours", null, false, false, false);
            // The listener is committed at once so it is attached before the bar is made to report
            // to it.
            activity.getSupportFragmentManager().beginTransaction().add(listener, "listener").commitNow();
            searchBar.setTargetFragment(listener, 0);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_container, searchBar).commitNow();

            EditText field = searchBar.requireView().findViewById(R.id.search_edit_text);
            assertEquals("Search tours", field.getHint().toString());
            field.setText("lake");
            // A word is no command: submitting it keeps it in the field.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("lake", field.getText().toString());
            String developerMode = activity.getString(R.string.preference_key_developer_mode);
            // Developer mode starts off, so the true value at the end can only come from the
            // command.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(developerMode, false));
            field.setText("#developer");
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // Runs work the command posted, such as clearing the field.
            shadowOf(Looper.getMainLooper()).idle();

            // The command was not searched for; clearing the field after it was is.
            assertEquals(List.of("lake", ""), listener.queries);
            assertEquals("", field.getText().toString());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(developerMode, false));
        }
    }
}
