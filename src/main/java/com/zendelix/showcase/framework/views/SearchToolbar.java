/*
 * Combines a search edit field, a navigation icon that animates between menu and back-arrow, an
 * extra icon that switches between clear and voice input, a progress bar and an embedded Toolbar
 * for menu items. Focus, touch, key, editor and text events from the edit field go to private
 * handlers. These update the shared flags mFocused and mTouched and forward events to an optional
 * SearchToolbarListener. updateIcons works out which of the extra icon and the menu toolbar is
 * shown from progress visibility, focus and text length, so it runs after each of those changes.
 * When collapsible, the collapse menu item's visibility is the collapsed state: setCollapsed
 * toggles it, fades the edit field and shows the stored title and subtitle.
 */
package com.zendelix.showcase.framework.views;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Property;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.util.DisplayUtils;

import com.zendelix.showcase.R;

public class SearchToolbar extends RelativeLayout {

    /**
     * Every call site checks mListener for null, so a listener is optional and can be replaced at
     * any time.
     */
    public interface SearchToolbarListener {
        void onSearchClosed();

        /**
         * Called on every text change with the full current text, including changes made through
         * setText and clearText.
         */
        void onTextChanged2(String query);

        /**
         * Return true to consume the click; the collapse item is handled internally first and
         * never reaches this callback.
         */
        boolean onMenuItemSelected(MenuItem menuItem);

        /**
         * Called for the search, done, go and send IME actions, and from setText when propagation
         * is requested.
         */
        void onSearchSubmitted(String query);

        /**
         * Called only when the navigation tap does not collapse, i.e. the field is unfocused and
         * the bar is not an expanded collapsible one.
         */
        void onBackClicked();

        /**
         * Fired each time the edit field gains focus.
         */
        void onAddClicked();

        void onVoiceInput();

        /**
         * Fired on every setCollapsed call on a collapsible toolbar, even if the state did not
         * change.
         */
        void onCollapsedChanged(boolean collapsed);
    }

    private ArrowDrawable mArrowDrawable;
    private SearchToolbarEditText mSearchEditText;
    private ProgressBar mProgressBar;
    private ImageView mNavigationIcon;
    private Toolbar mToolbar;
    private ImageView mAdditionalIcon;
    /**
     * Mirrors the edit field's focus; it is only written in onFocusChanged.
     */
    private boolean mFocused;
    /**
     * Set on focus gain and on touch down while focused, cleared by the next back key, so the
     * first back press after a touch does not collapse.
     */
    private boolean mTouched;
    private SearchToolbarListener mListener;
    /**
     * When true the navigation icon stays an arrow whatever the focus.
     */
    private boolean mArrowOnly;
    private boolean mCollapsible;
    /**
     * Computed once in init; a recognizer installed later is not picked up.
     */
    private boolean mVoiceAvailable;
    /**
     * Title and subtitle are stored always but shown in the toolbar only while collapsed.
     */
    private String mTitle;
    private String mSubtitle;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflates into this view, so the findViewById calls below find the layout's children.
        inflate(context, R.layout.view_search_toolbar, this);

        mToolbar = (Toolbar) findViewById(R.id.internal_toolbar);
        mToolbar.setTitleMarginStart(DisplayUtils.dpToPx(context, 72f));

        // Animates the visibility changes that updateIcons and setCollapsed make on the children.
        setLayoutTransition(new LayoutTransition());
        setClickable(true);

        //test if voice functionality is available on this device
        mVoiceAvailable = context.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0;

        mFocused = false;
        mTouched = false;
        mArrowOnly = false;

        mNavigationIcon = (ImageView) findViewById(R.id.image_navigation);
        mAdditionalIcon = (ImageView) findViewById(R.id.image_additional);
        mSearchEditText = (SearchToolbarEditText) findViewById(R.id.search_edit_text);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mArrowDrawable = new ArrowDrawable(context);
        // Falls back to color 0, which is fully transparent, when the theme lacks the attribute.
        TypedArray iconTintAttr = context.obtainStyledAttributes(new int[]{R.attr.theme_toolbar_icon_color});
        int iconTint = iconTintAttr.getColor(0, 0);
        mArrowDrawable.setColor(iconTint);
        iconTintAttr.recycle();
        // Bar thickness, length and gap are converted from dp so the icon scales with screen
        // density.
        mArrowDrawable.setBarThickness(DisplayUtils.dpToPx(context, 1.9f));
        mArrowDrawable.setBarLength(DisplayUtils.dpToPx(context, 18f));
        mArrowDrawable.setGapSize(DisplayUtils.dpToPx(context, 3.1f));

        mNavigationIcon.setImageDrawable(mArrowDrawable);
        mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.accessibility_menu));

        mNavigationIcon.setOnClickListener(this::onNavigationClicked);
        mAdditionalIcon.setOnClickListener(this::onAdditionalIconClicked);

        mSearchEditText.setEllipsize(TextUtils.TruncateAt.END);
        mSearchEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_24dp, 0, 0, 0);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Icons are updated before the listener so the clear or voice icon already matches
                // the new text length.
                updateIcons();

                if (mListener != null) {
                    mListener.onTextChanged2(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchEditText.setOnEditorActionListener(this::onEditorAction);
        mSearchEditText.setOnFocusChangeListener(this::onFocusChanged);
        mSearchEditText.setOnTouchListener(this::onEditTouch);
        // A back press is seen here before the soft keyboard consumes it.
        mSearchEditText.setOnKeyPreImeListener(this::onEditKeyPreIme);

        // Sets the unfocused state: extra icon hidden, toolbar shown only if it has visible menu
        // items.
        updateIcons();

        if (attrs != null) {
            // Reads the standard android:hint attribute from the layout XML.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});

            String hint = typedArray.getString(0 /*index*/);
            if (hint != null) {
                mSearchEditText.setHint(hint);
            }

            typedArray.recycle();
        }

        mToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
    }

    //region DIRECT INTERACTION WITH THE EDITTEXT

    private void onNavigationClicked(View view) {
        // Parsed as mFocused || (mCollapsible && !isCollapsed()), so a focused field always
        // collapses.
        if (mFocused || mCollapsible && !isCollapsed()) {
            collapse();
        } else {
            if (mListener != null) {
                mListener.onBackClicked();
            }
        }
    }

    private void onAdditionalIconClicked(View view) {
        // The toolbar is visible only in the state where updateIcons has hidden the extra icon, so
        // clicks are ignored then.
        if (mToolbar.getVisibility() == View.VISIBLE) {
            return;
        }

        // Clear and voice states exclude each other by text length, so at most one branch runs.
        if (isClearVisible()) {
            clearText();
        } else if (isVoiceVisible()) {
            if (mListener != null) {
                mListener.onVoiceInput();
            }
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        boolean handled = false;

        // Other action ids return false so the edit field's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND) {
            if (mListener != null) {
                mListener.onSearchSubmitted(textView.getText().toString());
            }

            handled = true;
        }

        return handled;
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Forces the soft keyboard up on focus.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            // With arrowOnly the icon is already an arrow, so the animation and description change
            // are skipped.
            if (!mArrowOnly) {
                mArrowDrawable.animateToArrow();
                mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.back));
            }

            if (mCollapsible) {
                mToolbar.clearFocus();
            }

            // Marks as touched so the first back press only dismisses the keyboard.
            mFocused = true;
            mTouched = true;

            if (mListener != null) {
                mListener.onAddClicked();
            }

        } else {
            if (!mArrowOnly) {
                mArrowDrawable.animateToMenu();
                mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.accessibility_menu));
            }
            // Hides the keyboard through this view's window token.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            mFocused = false;
            mTouched = false;

            if (mListener != null) {
                mListener.onSearchClosed();
            }
        }

        // The clear and voice states depend on mFocused, so the icons are refreshed after it
        // changes.
        updateIcons();
    }

    private boolean onEditTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An unfocused touch needs no flag here because the focus gain that follows sets
                // mTouched itself.
                if (mFocused) {
                    mTouched = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // performClick keeps accessibility click events working; returning false lets the
                // field still handle the touch.
                view.performClick();
                break;
        }

        return false;
    }

    /**
     * Example: focus sets mTouched; first back clears it and returns false so the keyboard closes;
     * a second back collapses the bar and is consumed, but only if the view's top-left corner is
     * on screen.
     */
    private boolean onEditKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mFocused) {
                    if (mTouched) {
                        mTouched = false;
                    } else if (isOnScreen()) {
                        collapse();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    //endregion

    public void setImeOptions(int imeOptions) {
        if (mSearchEditText != null) {
            mSearchEditText.setImeOptions(imeOptions);
        }
    }

    public void setDarkTheme(boolean isDark) {
        if (isDark) {
            mSearchEditText.setHintTextColor(getResources().getColor(R.color.oa_gray_9f));
            mSearchEditText.setTextColor(getResources().getColor(com.zendelix.showcase.R.color.oa_white));
        } else {
            // Keeps the app bar text's RGB and sets alpha to 0x80: 0xFF112233 becomes 0x80112233,
            // about half opacity.
            mSearchEditText.setHintTextColor(getResources().getColor(com.zendelix.showcase.R.color.customer_colors__app_bar_text) & 0x00FFFFFF | 0x80000000);
            mSearchEditText.setTextColor(getResources().getColor(com.zendelix.showcase.R.color.customer_colors__app_bar_text));
        }
    }

    public void setToolbarTitle(String title) {
        mTitle = title;

        // When expanded the title is only stored; setCollapsed(true) shows it later.
        if (mCollapsible && isCollapsed()) {
            mToolbar.setTitle(title);
        }
    }

    public void setToolbarSubtitle(String subtitle) {
        mSubtitle = subtitle;

        if (mCollapsible && isCollapsed()) {
            mToolbar.setSubtitle(subtitle);
        }
    }

    /**
     * Check if the view is currently on the screen by checking the location on screen of this view.
     *
     * @return true if the top left corner of the view lies within the screen, false otherwise
     */
    private boolean isOnScreen() {

        int[] screenLocation = new int[2];
        this.getLocationOnScreen(screenLocation);

        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

        // Only the top-left corner is tested, so a view partly off screen still counts when that
        // corner is inside.
        return screenLocation[0] >= 0 && screenLocation[0] <= screenWidth && screenLocation[1] >= 0 && screenLocation[1] <= screenHeight;
    }

    //region PRIVATE TOOLBAR STATES

    private boolean isClearVisible() {
        // Requires the progress bar to be GONE, focus and non-empty text.
        return mProgressBar.getVisibility() == View.GONE &&
                mFocused &&
                mSearchEditText.length() > 0;
    }

    /**
     * Same as isClearVisible but for empty text, so the two are never true together.
     */
    private boolean isVoiceVisible() {
        return mProgressBar.getVisibility() == View.GONE &&
                mFocused &&
                mSearchEditText.length() == 0;
    }

    private boolean hasVisibleMenuItems() {
        return mProgressBar.getVisibility() == View.GONE &&
                mToolbar.getMenu() != null &&
                mToolbar.getMenu().hasVisibleItems();
    }

    //endregion

    //region OVERFLOW MENU

    public void setMenuResource(int menuResource) {
        // Clearing also removes the collapse item, so it is inflated again for collapsible bars
        // before the caller's menu.
        if (mToolbar.getMenu() != null) {
            mToolbar.getMenu().clear();

            if (mCollapsible) {
                mToolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
        }

        mToolbar.inflateMenu(menuResource);
        updateIcons();
    }

    public void resetMenu() {
        if (mToolbar.getMenu() != null) {
            mToolbar.getMenu().clear();

            if (mCollapsible) {
                mToolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }
        }

        updateIcons();
    }

    @Nullable
    public Menu getActionMenu() {
        // Once setCollapsible(true) has run the menu holds the collapse item, so this is non-null
        // then.
        if (mToolbar == null ||
                mToolbar.getMenu() == null ||
                mToolbar.getMenu().size() <= 0) {
            return null;
        }

        return mToolbar.getMenu();
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        // The collapse item toggles the state instead of reaching the listener.
        if (mCollapsible && menuItem.getItemId() == R.id.search_toolbar_collapse_item) {
            setCollapsed(!isCollapsed());
            return true;
        }

        if (mListener != null) {
            if (mListener.onMenuItemSelected(menuItem)) {
                return true;
            }
        }

        return false;
    }


    //endregion

    public boolean isCollapsed() {
        if (!mCollapsible) {
            return false;
        }

        // The collapse item is visible exactly while collapsed; findItem must find it, which
        // setCollapsible and the menu setters arrange.
        return mToolbar.getMenu()
                .findItem(R.id.search_toolbar_collapse_item)
                .isVisible();
    }

    private void setCollapsed(boolean collapsed) {
        if (!mCollapsible) {
            return;
        }

        if (collapsed) {
            // With typed text the title shows the query and tapping it expands; otherwise the
            // stored title shows and tapping does nothing.
            if (mSearchEditText.getText() != null && mSearchEditText.getText().length() > 0) {
                mToolbar.setTitle(mSearchEditText.getText());
                mToolbar.setOnClickListener(this::onCollapsedTitleClick);
            } else {
                mToolbar.setTitle(mTitle);
                mToolbar.setOnClickListener(null);
            }

            mToolbar.setSubtitle(mSubtitle);

            if (mToolbar.getMenu() != null) {
                mToolbar
                        .getMenu()
                        .findItem(R.id.search_toolbar_collapse_item)
                        .setVisible(true);
            }

            // Fades the field out and only then sets it GONE, so it takes no layout space once
            // hidden.
            mSearchEditText
                    .animate()
                    .alpha(0f)
                    .withEndAction(this::hideEditText)
                    .start();

            if (!mArrowOnly) {
                mArrowDrawable.animateToMenu();
                mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.accessibility_menu));
            }

        } else {
            // Clears title and subtitle so they do not overlap the edit field when it reappears.
            mToolbar.setTitle("");
            mToolbar.setSubtitle("");
            mToolbar.setOnClickListener(null);

            if (mToolbar.getMenu() != null) {
                mToolbar
                        .getMenu()
                        .findItem(R.id.search_toolbar_collapse_item)
                        .setVisible(false);
            }

            // The start action makes the field VISIBLE before it fades in from alpha 0.
            mSearchEditText
                    .animate()
                    .alpha(1f)
                    .withStartAction(this::showEditText)
                    .start();

            if (!mArrowOnly) {
                mArrowDrawable.animateToArrow();
                mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.back));
            }

            // The collapse item was hidden above, so isCollapsed() is now false and expand()
            // requests focus, which raises the keyboard.
            expand();
        }

        if (mListener != null) {
            mListener.onCollapsedChanged(collapsed);
        }
    }

    private void onCollapsedTitleClick(View view) {
        expand();
    }

    private void hideEditText() {
        mSearchEditText.setVisibility(View.GONE);
    }

    private void showEditText() {
        mSearchEditText.setVisibility(View.VISIBLE);
    }

    private void updateIcons() {
        if (isClearVisible()) {
            // INVISIBLE rather than GONE keeps the toolbar's space in the layout.
            mToolbar.setVisibility(View.INVISIBLE);

            mAdditionalIcon.setVisibility(View.VISIBLE);
            mAdditionalIcon.setImageResource(R.drawable.ic_clear_24dp);
            mAdditionalIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.clear_all));
        } else if (isVoiceVisible()) {
            mToolbar.setVisibility(View.INVISIBLE);

            mAdditionalIcon.setImageResource(R.drawable.ic_mic_24dp);
            mAdditionalIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.voice_input));
            // Without a recognizer the mic stays in place but invisible.
            mAdditionalIcon.setVisibility(mVoiceAvailable ? View.VISIBLE : View.INVISIBLE);
        } else {
            mAdditionalIcon.setVisibility(View.INVISIBLE);

            if (hasVisibleMenuItems()) {
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.INVISIBLE);
            }
        }

        // Example: with a 48px-wide icon invisible the progress bar moves 48px into the icon's
        // slot; before layout getWidth is 0.
        mProgressBar.setTranslationX(mAdditionalIcon.getVisibility() == View.INVISIBLE ? mAdditionalIcon.getWidth() : 0);
    }

    public void setArrowOnly(boolean arrowOnly) {
        mArrowOnly = arrowOnly;

        // The icon is an arrow when forced or while the field is focused, a menu icon otherwise.
        if (mArrowOnly || mFocused) {
            mArrowDrawable.animateToArrow();
            mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.back));
        } else {
            mArrowDrawable.animateToMenu();
            mNavigationIcon.setContentDescription(getContext().getString(com.zendelix.showcase.R.string.accessibility_menu));
        }

        updateIcons();
    }

    /**
     * Turning collapsible on adds the collapse item if missing and hides the field, showing the
     * collapsed look immediately.
     */
    public void setCollapsible(boolean collapsible) {
        mCollapsible = collapsible;

        if (mCollapsible) {
            if (mToolbar.getMenu().findItem(R.id.search_toolbar_collapse_item) == null) {
                mToolbar.inflateMenu(R.menu.search_toolbar_collapse_menu);
            }

            // Alpha 0 makes the later expand fade start from fully transparent.
            mSearchEditText.setVisibility(View.GONE);
            mSearchEditText.setAlpha(0f);
        } else {
            mToolbar
                    .getMenu()
                    .removeItem(R.id.search_toolbar_collapse_item);

            mSearchEditText.setAlpha(1f);
            mSearchEditText.setVisibility(View.VISIBLE);
        }

        // Re-applies the stored texts, which reach the toolbar only if now collapsed.
        setToolbarTitle(mTitle);
        setToolbarSubtitle(mSubtitle);
    }

    public void setHint(String hint) {
        mSearchEditText.setHint(hint);
    }

    /**
     * A visible progress bar suppresses the clear, voice and menu states in updateIcons.
     */
    public void setProgressVisible(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateIcons();
    }

    public void expand() {
        // On an expanded or non-collapsible bar this only focuses the field.
        if (mCollapsible && isCollapsed()) {
            setCollapsed(false);
        } else {
            mSearchEditText.requestFocus();
        }
    }

    public void collapse() {
        // setCollapsed does nothing when not collapsible; clearing focus then hides the keyboard
        // and calls onSearchClosed.
        setCollapsed(true);
        mSearchEditText.clearFocus();
    }

    public boolean isSearchFocused() {
        return mFocused;
    }

    public void clearText() {
        // No submit callback, but the text watcher still calls onTextChanged2 with an empty
        // string.
        setText("", false);
        updateIcons();
    }

    public void setText(String text, boolean propagateToListener) {
        mSearchEditText.setText(text);
        if (propagateToListener && mListener != null) {
            mListener.onSearchSubmitted(text);
        }
    }

    public CharSequence getText() {
        return mSearchEditText.getText();
    }

    public void setEditTextWidth(int width) {
        if (mSearchEditText != null) {
            ViewGroup.LayoutParams layoutParams = mSearchEditText.getLayoutParams();
            layoutParams.width = width;
            mSearchEditText.setLayoutParams(layoutParams);
        }
    }

    public void setListener(SearchToolbarListener listener) {
        mListener = listener;
    }

    /**
     * Only these four fields are saved; focus, collapsed state and progress are not.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SearchToolbarState state = new SearchToolbarState(superState);
        state.arrowOnly = mArrowOnly;
        state.collapsible = mCollapsible;
        state.title = mTitle;
        state.subtitle = mSubtitle;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Foreign state is passed straight to the superclass.
        if (!(state instanceof SearchToolbarState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SearchToolbarState savedState = (SearchToolbarState) state;

        // setCollapsible runs before the titles are set, so the restored titles are applied
        // against the restored collapsible flag.
        setArrowOnly(savedState.arrowOnly);
        setCollapsible(savedState.collapsible);
        setToolbarTitle(savedState.title);
        setToolbarSubtitle(savedState.subtitle);

        super.onRestoreInstanceState(savedState.getSuperState());
    }

    private static class SearchToolbarState extends View.BaseSavedState {

        boolean arrowOnly;
        boolean collapsible;
        String title;
        String subtitle;

        SearchToolbarState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads must follow writeToParcel's order: two flag bytes, then the title and subtitle
         * strings.
         */
        private SearchToolbarState(Parcel in) {
            super(in);

            arrowOnly = in.readByte() != 0;
            collapsible = in.readByte() != 0;

            title = in.readString();
            subtitle = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // Booleans are written as single bytes, 1 for true and 0 for false.
            out.writeByte((byte) (arrowOnly ? 1 : 0));
            out.writeByte((byte) (collapsible ? 1 : 0));

            out.writeString(title);
            out.writeString(subtitle);
        }

        /**
         * Android uses this CREATOR to rebuild saved state from a Parcel.
         */
        public static final Parcelable.Creator<SearchToolbarState> CREATOR =
                new Parcelable.Creator<SearchToolbarState>() {
                    public SearchToolbarState createFromParcel(Parcel in) {
                        return new SearchToolbarState(in);
                    }

                    public SearchToolbarState[] newArray(int size) {
                        return new SearchToolbarState[size];
                    }
                };
    }

    /**
     * DrawerArrowDrawable draws the hamburger at progress 0 and the arrow at progress 1; this
     * subclass animates between them.
     */
    static class ArrowDrawable extends DrawerArrowDrawable {

        private ObjectAnimator mAnimator;

        ArrowDrawable(Context context) {
            super(context);
        }

        /**
         * ObjectAnimator writes values through this property: it reads with getProgress() and writes with
         * setProgress().
         */
        private static final Property<ArrowDrawable, Float> progressProperty = new Property<ArrowDrawable, Float>(Float.class, "progress") {
            @Override
            public Float get(ArrowDrawable object) {
                return object.getProgress();
            }

            @Override
            public void set(ArrowDrawable object, Float value) {
                object.setProgress(value);
            }
        };

        void animateToMenu() {
            // Skips when the value read through getProgress() rounds to 0 and no animator is running. A
            // running animator is still replaced.
            if (Math.round(getProgress()) == 0
                    && (mAnimator == null || !mAnimator.isRunning())) {
                return;
            }

            // The drawable is mirrored vertically while heading back to the menu icon and
            // unmirrored toward the arrow.
            setVerticalMirror(true);

            // The old animator is cancelled so two animators never write progress at the same
            // time.
            if (mAnimator != null) {
                mAnimator.cancel();
            }

            // Always starts from 1, so reversing mid-animation, for example at 0.4, jumps to 1
            // first.
            mAnimator = ObjectAnimator.ofFloat(this, progressProperty, 1f, 0f);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Both directions take 300 ms with an accelerate-decelerate curve.
            mAnimator.setDuration(300);
            mAnimator.start();
        }

        void animateToArrow() {
            // Mirror of animateToMenu: skips only when progress already rounds to 1 and nothing is
            // running.
            if (Math.round(getProgress()) == 1
                    && (mAnimator == null || !mAnimator.isRunning())) {
                return;
            }

            setVerticalMirror(false);

            if (mAnimator != null) {
                mAnimator.cancel();
            }

            mAnimator = ObjectAnimator.ofFloat(this, progressProperty, 0f, 1f);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimator.setDuration(300);
            mAnimator.start();
        }
    }
}
