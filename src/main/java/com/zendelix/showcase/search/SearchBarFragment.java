/*
 * Wraps a SearchToolbar in a fragment and turns its callbacks into SearchBarEvent values and query
 * text for an injected SearchBarListener. newInstance packs the settings into the arguments
 * bundle, and onCreateView reads them back to configure the toolbar. The arrow-only flag is the
 * one setting that can change at runtime, so it alone is kept in a field and in saved instance
 * state. Voice input launches the platform speech recognizer, and its first result is written into
 * the toolbar on a later message-loop pass. The public setters do nothing until onCreateView has
 * created the toolbar.
 */
package com.zendelix.showcase.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.SearchToolbar;

import com.zendelix.showcase.R;

import java.util.List;

/**
 * A fragment used as search bar.
 */
public class SearchBarFragment extends BaseFragment implements SearchToolbar.SearchToolbarListener {

    /**
     * Matched in onActivityResult to pick out the speech recognizer's reply among other activity
     * results.
     */
    private static final int REQUEST_CODE_SPEECH = 12;

    /**
     * ARG_ONLY_ARROW doubles as the key in the saved-state bundle, so onCreate reads it from
     * either source.
     */
    private static final String ARG_ONLY_ARROW = "arrow_only";
    private static final String ARG_DARK_THEME = "dark_theme";
    private static final String ARG_COLLAPSIBLE_SEARCH_BAR = "collapsible_search_bar";
    private static final String ARG_TOOLBAR_TITLE = "toolbar_title";
    private static final String ARG_HINT = "hint";

    /**
     * Marked for injection through BaseFragment; it may be null, so every call site checks it
     * first.
     */
    @BaseFragment.Inject
    private SearchBarListener listener;

    private SearchToolbar toolbar;
    /**
     * Holds the arrow-only setting because setArrowOnly2 can change it after creation, and
     * onSaveInstanceState persists it.
     */
    private boolean arrowOnly2 = false;

    public SearchBarFragment() {
        // Required empty public constructor
    }

    /**
     * A null hint or title is left out of the bundle. A missing hint means onCreateView never
     * calls setHint, while a missing title is passed to the toolbar as null.
     */
    public static SearchBarFragment newInstance(String hint, String title, boolean arrowOnly, boolean darkTheme, boolean collapsibleSearchBar) {
        Bundle arguments = new Bundle();
        if (hint != null) {
            arguments.putString(ARG_HINT, hint);
        }
        if (title != null) {
            arguments.putString(ARG_TOOLBAR_TITLE, title);
        }
        arguments.putBoolean(ARG_ONLY_ARROW, arrowOnly);
        arguments.putBoolean(ARG_DARK_THEME, darkTheme);
        arguments.putBoolean(ARG_COLLAPSIBLE_SEARCH_BAR, collapsibleSearchBar);
        SearchBarFragment fragment = new SearchBarFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments so a runtime change survives recreation. For
        // example, if the fragment was created with arrowOnly false and later set to true,
        // savedInstanceState holds true after a rotation. With neither source present, the flag
        // stays false.
        arrowOnly2 = savedInstanceState != null
                ? savedInstanceState.getBoolean(ARG_ONLY_ARROW, false)
                : getArguments() != null && getArguments().getBoolean(ARG_ONLY_ARROW, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final boolean useDarkTheme = getArguments() != null && getArguments().getBoolean(ARG_DARK_THEME, false);
        // Wrap inflater for apply style
        inflater = inflater.cloneInContext(
                new ContextThemeWrapper(inflater.getContext(), useDarkTheme ? R.style.AppThemeDark : com.zendelix.showcase.R.style.AppTheme));

        // The cloned inflater carries the themed context, so views from fragment_search are styled
        // with AppThemeDark or AppTheme.
        final ViewBinder binder = ViewBinder.inflate(R.layout.fragment_search, inflater, container);

        final int imeOptions = EditorInfo.IME_ACTION_DONE;
        toolbar = (SearchToolbar) binder.findView(R.id.search_view);
        toolbar.setImeOptions(imeOptions);
        // Uses the field rather than the arguments, so a value restored from saved state takes
        // effect.
        toolbar.setArrowOnly(arrowOnly2);
        toolbar.setToolbarTitle(getArguments() != null ? getArguments().getString(ARG_TOOLBAR_TITLE, null) : null);
        toolbar.setCollapsible(getArguments() != null && getArguments().getBoolean(ARG_COLLAPSIBLE_SEARCH_BAR, false));
        // The containsKey check leaves the toolbar's own hint in place when newInstance got no
        // hint.
        if (getArguments() != null && getArguments().containsKey(ARG_HINT)) {
            toolbar.setHint(getArguments().getString(ARG_HINT, ""));
        }

        toolbar.setDarkTheme(useDarkTheme);
        toolbar.setListener(this);

        return binder.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate reads back.
        outState.putBoolean(ARG_ONLY_ARROW, arrowOnly2);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and cancelled or failed recognition.
        if (requestCode == REQUEST_CODE_SPEECH && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first entry is used; startVoiceRecognition already asks for at most one
            // result.
            if (results != null && results.size() > 0) {
                final String text = results.get(0);
                if (!TextUtils.isEmpty(text)) {
                    // set text and submit on the next pass of the message loop
                    final Handler handler = new Handler();
                    handler.post(() -> submitQuery(text));
                }
            }
        }
    }

    private void submitQuery(String query) {
        // Passes true here, while setQuery passes false, so voice results and plain text updates
        // reach the toolbar differently.
        toolbar.setText(query, true);
    }

    @Override
    public void onVoiceInput() {
        startVoiceRecognition();
    }

    @Override
    public void onCollapsedChanged(boolean isCollapsed) {
        if (listener != null) {
            listener.onSearchBarEvent(SearchBarFragment.this, isCollapsed ? SearchBarEvent.COLLAPSED : SearchBarEvent.EXPANDED);
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return listener != null && listener.onMenuItemSelected(item);
    }

    /**
     * Requests free-form recognition with the talk_now prompt and at most one result. The reply
     * comes back to onActivityResult under REQUEST_CODE_SPEECH.
     */
    private void startVoiceRecognition() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(com.zendelix.showcase.R.string.talk_now));
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(intent, REQUEST_CODE_SPEECH);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard as the fragment pauses. The getView check covers a fragment
        // whose view is already gone.
        final InputMethodManager imm =
                (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        super.onPause();
    }

    @Override
    public void onSearchClosed() {
        // A close from a fragment that is not resumed sends no CLOSE event.
        if (!isResumed()) {
            return;
        }

        if (listener != null) {
            listener.onSearchBarEvent(SearchBarFragment.this, SearchBarEvent.CLOSE);
        }
    }

    @Override
    public void onTextChanged2(String text) {
        // Text that AppConfig marks as ignored stops here. Any other text change is forwarded at
        // once as onSearchTextSubmitted.
        if (AppConfig.isIgnoredQuery(text)) {
            return;
        }

        if (listener != null) {
            listener.onSearchTextSubmitted(SearchBarFragment.this, text);
        }
    }

    @Override
    public void onSearchSubmitted(String query) {
        // If the session's AppConfig handles the query, the search collapses and its text is
        // cleared. With no config, or an unhandled query, only the keyboard is hidden.
        final AppConfig appConfig = OAApplication.getSessionManager(getContext());
        if (appConfig != null && appConfig.handleQuery(query)) {
            collapseSearch();
            toolbar.clearText();
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onBackClicked() {
        if (listener != null) {
            listener.onSearchBarEvent(SearchBarFragment.this, SearchBarEvent.MENU);
        }
    }

    @Override
    public void onAddClicked() {
        // No OPEN event is sent while the fragment is detached, being removed, or after its state
        // has been saved.
        if (isDetached() || isRemoving() || isStateSaved()) {
            return;
        }

        if (listener != null) {
            listener.onSearchBarEvent(SearchBarFragment.this, SearchBarEvent.OPEN);
        }
    }

    /**
     * This setter and the ones below silently do nothing before onCreateView has set the toolbar.
     */
    public void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setToolbarTitle(title);
        }
    }

    public void setSubtitle(String subtitle) {
        if (toolbar != null) {
            toolbar.setToolbarSubtitle(subtitle);
        }
    }

    public void setMenuResource(int menuId) {
        if (toolbar != null) {
            toolbar.setMenuResource(menuId);
        }
    }

    public void clearQuery() {
        if (toolbar != null) {
            toolbar.resetMenu();
        }
    }

    @Nullable
    public Menu getActionMenu2() {
        return toolbar != null ? toolbar.getActionMenu() : null;
    }

    public void collapseSearch() {
        if (isSearchExpanded()) {
            toolbar.collapse();
        }
    }

    public void setProgressShown(boolean showProgress) {
        if (toolbar != null) {
            toolbar.setProgressVisible(showProgress);
        }
    }

    public void setEditWidth(int width) {
        if (toolbar != null) {
            toolbar.setEditTextWidth(width);
        }
    }

    /**
     * True only when a toolbar exists and its text is non-empty.
     */
    public boolean hasText() {
        final CharSequence queryText = toolbar != null ? toolbar.getText() : null;
        return toolbar != null && queryText != null && queryText.length() > 0;
    }

    public void setQuery(String query) {
        if (toolbar != null) {
            toolbar.setText(query, false);
        }
    }

    public void requestSearchFocus() {
        if (toolbar != null) {
            toolbar.clearText();
        }
    }

    public void dismissKeyboard() {
        if (toolbar != null) {
            toolbar.expand();
        }
    }

    /**
     * The field changes only when the toolbar exists, so a call before onCreateView leaves
     * arrowOnly2 unchanged.
     */
    public void setArrowOnly2(boolean arrowOnly) {
        if (toolbar != null) {
            this.arrowOnly2 = arrowOnly;
            toolbar.setArrowOnly(arrowOnly);
        }
    }

    /**
     * A focused search always counts as expanded. A collapsible bar also counts while it is not
     * collapsed, but a non-collapsible bar counts only while focused. The toolbar null check here
     * also guards the collapse call in collapseSearch.
     */
    public boolean isSearchExpanded() {
        return toolbar != null && (toolbar.isSearchFocused()
                || getArguments() != null && getArguments().getBoolean(ARG_COLLAPSIBLE_SEARCH_BAR, false) && !toolbar.isCollapsed());
    }

    public boolean isSearchFocused() {
        return toolbar != null && toolbar.isSearchFocused();
    }

    /**
     * Receives the events, menu clicks and query text this fragment produces.
     */
    public interface SearchBarListener {
        void onSearchBarEvent(SearchBarFragment fragment, SearchBarEvent event);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onSearchTextSubmitted(SearchBarFragment fragment, String query);
    }

    /**
     * COLLAPSED and EXPANDED come from onCollapsedChanged, CLOSE from onSearchClosed, MENU from
     * the back click, and OPEN from the add click.
     */
    public enum SearchBarEvent {
        OPEN,
        CLOSE,
        MENU,
        COLLAPSED,
        EXPANDED
    }

}
