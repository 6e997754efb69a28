/*
 * Shows a menu resource as a speed-dial overlay anchored to a floating action button, configured
 * entirely through the arguments bundle that newInstance builds. onCreate turns the menu resource
 * into a Menu and hides the requested items. onCreateView inflates the layout, applies the
 * optional fab margins and, after the first layout pass, positions the item container relative to
 * the fab. onResume then either fills and animates the items through expand or pops the fragment.
 * Tapping an item pops the fragment and sends the item id as a local broadcast, which
 * SpeedDialItemReceiver matches and passes to onItemSelected.
 */
package com.zendelix.showcase.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.framework.navigation.SpeedDialMenuBuilder;

import com.zendelix.showcase.R;

/**
 * A fragment which shows a menu as a speed dial style tool menu
 */
public class SpeedDialFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys: each is written once in newInstance and read back in onCreate, onCreateView,
     * isProItem, isActiveItem or the layout listener.
     */
    private static final String ADJUST_FOR_SPLIT_SCREEN         = "adjust_for_split_screen";
    private static final String EXTRA_DIALOG_MENU_RESOURCE      = "menu_resource";
    private static final String EXTRA_DIALOG_HIDE_MENU_ITEM_IDS = "hidden_item_ids";
    private static final String EXTRA_FAB_ICON_RESOURCE         = "fab_icon_resource";
    private static final String EXTRA_CUSTOM_MARGINS            = "custom_margins";
    private static final String EXTRA_PRO_ITEM_IDS              = "pro_item_ids";
    private static final String EXTRA_ACTIVE_ITEM_IDS           = "active_item_ids";

    /**
     * Gets a new instance of a SpeedDialFragment.
     *
     * @param menuResource     the menu resource
     * @param hiddenMenuIds    the ids of menu items that are initially hidden and therefore shouldn't be displayed
     * @param adjustSpeedDials whether to adjust the position in a split screen on large screen
     * @return the speed dial fragment.
     */
    public static @NonNull SpeedDialFragment newInstance(boolean adjustSpeedDials, @MenuRes int menuResource, @Nullable int[] hiddenMenuIds, @DrawableRes int fabIconResource, @Nullable int[] customMargins, @Nullable int[] proMenuIds, @Nullable int[] activeMenuIds) {
        // Any of the int arrays may be null and is stored as such; every reader checks for null.
        // customMargins needs at least four entries, indexed as start, top, end, bottom by
        // onCreateView.
        Bundle arguments = new Bundle();
        arguments.putBoolean(ADJUST_FOR_SPLIT_SCREEN, adjustSpeedDials);
        arguments.putInt(EXTRA_DIALOG_MENU_RESOURCE, menuResource);
        arguments.putIntArray(EXTRA_DIALOG_HIDE_MENU_ITEM_IDS, hiddenMenuIds);
        arguments.putInt(EXTRA_FAB_ICON_RESOURCE, fabIconResource);
        arguments.putIntArray(EXTRA_CUSTOM_MARGINS, customMargins);
        arguments.putIntArray(EXTRA_PRO_ITEM_IDS, proMenuIds);
        arguments.putIntArray(EXTRA_ACTIVE_ITEM_IDS, activeMenuIds);

        SpeedDialFragment fragment = new SpeedDialFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Set in onCreateView and read from onResume onward; menu is set in onCreate.
     */
    private LinearLayout       menuItemsLayout;
    private FloatingActionButton fab;
    private Menu               menu;
    private View               touchGuard;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpeedDialMenuBuilder menuBuilder = new SpeedDialMenuBuilder(getContext());
        // getArguments is dereferenced without a null check, so this fragment must be created
        // through newInstance.
        menu = menuBuilder //
                .setMenuResId(getArguments().getInt(EXTRA_DIALOG_MENU_RESOURCE)) //
                .build();

        // Ids that are not in the menu make findItem return null and are skipped, so unknown or
        // duplicate ids do no harm.
        int[] menuItemsToHide = getArguments().getIntArray(EXTRA_DIALOG_HIDE_MENU_ITEM_IDS);
        if (menuItemsToHide != null) {
            for (int hiddenItemId : menuItemsToHide) {
                MenuItem hiddenMenuItem = menu.findItem(hiddenItemId);
                if (hiddenMenuItem != null) {
                    hiddenMenuItem.setVisible(false); // Make menu items invisible when not needed
                }
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        ViewBinder binder = ViewBinder.inflate(R.layout.fragment_speed_dial, inflater, viewGroup);
        fab = binder.findView(R.id.fab);
        menuItemsLayout = binder.findView(R.id.menu_items_layout);

        // With no arguments, or no icon key, the resource id falls back to 0.
        @DrawableRes int fabIconDrawableResource = getArguments() != null ? getArguments().getInt(EXTRA_FAB_ICON_RESOURCE, 0) : 0;
        fab.setImageResource(fabIconDrawableResource);
        @Nullable int[] customMargins = getArguments() != null ? getArguments().getIntArray(EXTRA_CUSTOM_MARGINS) : null;

        // Margins are applied only when the fab sits directly in a RelativeLayout; other parents
        // ignore customMargins.
        if (customMargins != null) {
            if (fab.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams fabLayoutParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                // In right-to-left layouts the first and third entries swap so that index 0 stays
                // on the start side. For {16, 0, 24, 8}, left-to-right gives left 16 and right 24;
                // right-to-left gives left 24 and right 16.
                boolean isRightToLeft = requireContext().getResources().getBoolean(com.zendelix.showcase.R.bool.is_right_to_left);
                if (isRightToLeft) {
                    fabLayoutParams.setMargins(customMargins[2], customMargins[1], customMargins[0], customMargins[3]);
                } else {
                    fabLayoutParams.setMargins(customMargins[0], customMargins[1], customMargins[2], customMargins[3]);
                }
                fab.setLayoutParams(fabLayoutParams);
            }
        }
        // Positioning needs the measured sizes of the fab and item container, which exist only
        // after layout, so it runs in a global layout listener.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        boolean isRightToLeft = requireContext().getResources().getBoolean(com.zendelix.showcase.R.bool.is_right_to_left);
                        // True on a large screen outside split screen; expand then lays the items
                        // out as a horizontal row beside the fab instead of a column above it.
                        boolean displayVertically = LayoutHelper.isLargeScreen(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity());
                        // Removed on the first call so later layout passes do not move the
                        // container again.
                        fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (displayVertically) {
                            // The row is centred 32dp above the fab's vertical midpoint. At
                            // density 1, with fab y 1000, height 56 and container height 100:
                            // midVertical is 1028 and y is 1028 - 32 - 50 = 946.
                            float midVertical = fab.getY() + (fab.getMeasuredHeight() / 2f);
                            if (isRightToLeft) {
                                menuItemsLayout.setX(fab.getX() + DisplayUtils.dpToPx(requireContext(), 52));
                            } else {
                                // Left-to-right: the row's right edge ends 12dp left of the fab.
                                // Right-to-left: the row starts 52dp right of the fab's left edge.
                                menuItemsLayout.setX(fab.getX() - menuItemsLayout.getMeasuredWidth() - DisplayUtils.dpToPx(requireContext(), 12));
                            }
                            menuItemsLayout.setY(midVertical - DisplayUtils.dpToPx(requireContext(), 32) - menuItemsLayout.getMeasuredHeight() / 2f);
                        } else {
                            // The column's bottom edge sits 12dp above the fab's top.
                            // Horizontally, its end edge reaches 40dp past the fab's centre in
                            // left-to-right, and its left edge starts 40dp before the centre in
                            // right-to-left.
                            float midHorizontal = fab.getX() + fab.getMeasuredWidth() / 2f;
                            if (isRightToLeft) {
                                menuItemsLayout.setX(midHorizontal - DisplayUtils.dpToPx(requireContext(), 40));
                            } else {
                                menuItemsLayout.setX(midHorizontal - menuItemsLayout.getMeasuredWidth() + DisplayUtils.dpToPx(requireContext(), 40));
                            }
                            menuItemsLayout.setY(fab.getY() - menuItemsLayout.getMeasuredHeight() - DisplayUtils.dpToPx(requireContext(), 12));
                        }
                        // Missing arguments or a missing flag mean no split-screen shift.
                        boolean adjustForSplitScreen = getArguments() != null && getArguments().getBoolean(ADJUST_FOR_SPLIT_SCREEN, false);
                        if (LayoutHelper.isLargeScreen(requireActivity()) && adjustForSplitScreen) {
                            Resources resources = getResources();
                            // Both the fab and the items move left by the screen width not taken
                            // by the content. For example, 2000px of screen and 1200px of content
                            // give translationX -800.
                            int rightSpaceOfSplitScreen = resources.getDisplayMetrics().widthPixels - LayoutHelper.getContentWidth(requireContext());
                            fab.setTranslationX(-rightSpaceOfSplitScreen);
                            menuItemsLayout.setTranslationX(-rightSpaceOfSplitScreen);
                        }
                    }
                });

        touchGuard = binder.findView(R.id.view_touch_guard);
        touchGuard.setOnClickListener(this);

        return binder.getRoot();
    }

    @Override public void onResume() {
        super.onResume();

        // Add menu items and fab only when not already expanded and there are visible menu items
        if (menu.hasVisibleItems() && menuItemsLayout.getChildCount() == 0) {
            expand();
        } else {
            getNavigationDelegate().popBackStack();
        }
    }

    private void expand() {
        // Assumes the container's parent is a RelativeLayout, since the params are cast without a
        // check.
        RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams) menuItemsLayout.getLayoutParams();

        boolean displayVertically = LayoutHelper.isLargeScreen(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity());
        if (displayVertically) {
            menuItemsLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Rules from the other arrangement are removed so that the column and row placements
            // do not both apply to the same params.
            listViewLayoutParams.removeRule(RelativeLayout.ABOVE);
            listViewLayoutParams.addRule(RelativeLayout.START_OF, fab.getId());
            listViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, fab.getId());
            listViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            menuItemsLayout.setOrientation(LinearLayout.VERTICAL);

            listViewLayoutParams.addRule(RelativeLayout.ABOVE, fab.getId());
            listViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            listViewLayoutParams.removeRule(RelativeLayout.START_OF);
            listViewLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
            listViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        menuItemsLayout.setLayoutParams(listViewLayoutParams);
        fab.setVisibility(View.VISIBLE);

        // Tapping the main fab only closes the overlay and sends no selection.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getNavigationDelegate().popBackStack();
            }
        });

        // Prepare menu items with click listeners
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isVisible()) {
                View menuItemView = createItemView(menuItem);
                menuItemsLayout.addView(menuItemView);
            }
        }

        // Animate menu items from the bottom up
        int maxIndex = menuItemsLayout.getChildCount() - 1;
        for (int i = maxIndex; i >= 0; i--) {
            View speedDialItem = menuItemsLayout.getChildAt(i);
            if (displayVertically) {
                animateItem(true, speedDialItem.findViewById(R.id.mini_fab), Math.abs(maxIndex - i));
                CardView cardView = speedDialItem.findViewById(R.id.card_view);
                // In the row arrangement only the mini fabs show; the labels are removed from
                // layout.
                cardView.setVisibility(View.GONE);
            } else {
                animateItem(false, speedDialItem.findViewById(R.id.mini_fab), Math.abs(maxIndex - i));
                animateItem(false, speedDialItem.findViewById(R.id.card_view), Math.abs(maxIndex - i));
            }
        }
    }

    private View createItemView(MenuItem menuItem) {
        // Inflated with attachToRoot false so the container's layout params apply, while expand
        // adds the view itself.
        ViewGroup menuItemView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.list_item_speed_dial, menuItemsLayout, false);

        FloatingActionButton miniFab = menuItemView.findViewById(R.id.mini_fab);
        CardView cardView = menuItemView.findViewById(R.id.card_view);
        TextView title = menuItemView.findViewById(R.id.title_view);
        ImageView proImage = menuItemView.findViewById(R.id.pro_image);
        View menuBadge = menuItemView.findViewById(R.id.menu_item_badge);

        if (isProItem(menuItem)) {
            proImage.setVisibility(View.VISIBLE);
        } else {
            proImage.setVisibility(View.GONE);
        }

        // Both clickable parts carry the MenuItem as their tag, which onClick casts back to find
        // the selection.
        miniFab.setTag(menuItem);
        cardView.setTag(menuItem);
        miniFab.setImageDrawable(menuItem.getIcon());
        miniFab.setOnClickListener(this);
        cardView.setOnClickListener(this);
        title.setText(menuItem.getTitle());

        // The dark colours need API 29 or higher as well as dark mode; otherwise the light colours
        // are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && LayoutHelper.isDarkMode(getContext())) {
            miniFab.setColorFilter(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white));
            miniFab.setBackgroundTintList(requireContext().getResources().getColorStateList(R.color.oa_dark_mode_gray_background, null));
        } else {
            miniFab.setColorFilter(ContextCompat.getColor(requireContext(), R.color.oa_gray));
            miniFab.setBackgroundTintList(requireContext().getResources().getColorStateList(com.zendelix.showcase.R.color.oa_white, null));
        }

        // The badge marks ids listed in the active-ids argument.
        if (isActiveItem(menuItem)) {
            menuBadge.setVisibility(View.VISIBLE);
        } else {
            menuBadge.setVisibility(View.GONE);
        }

        return menuItemView;
    }

    private boolean isProItem(MenuItem menuItem) {
        // Reads the bundle again on each call and scans it linearly, returning true on the first
        // matching id; a null array or a missing id gives false.
        int[] proIds = getArguments() != null ? getArguments().getIntArray(EXTRA_PRO_ITEM_IDS) : null;
        if (proIds != null) {
            for (int proId : proIds) {
                if (proId == menuItem.getItemId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isActiveItem(MenuItem menuItem) {
        // Same lookup as isProItem, against the active-ids argument.
        int[] activeIds = getArguments() != null ? getArguments().getIntArray(EXTRA_ACTIVE_ITEM_IDS) : null;
        if (activeIds != null) {
            for (int activeId : activeIds) {
                if (activeId == menuItem.getItemId()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void animateItem(boolean fromRightToLeft, View view, int alphaDelayMultiplier) {
        // Each view starts at a quarter of its size, pushed 8dp right in the row arrangement or
        // 8dp down in the column, then grows back to full size while the animation shifts it by
        // 8dp.
        float shiftDistance = DisplayUtils.dpToPx(requireContext(), 8);
        view.setScaleX(.25f);
        view.setScaleY(.25f);
        if (fromRightToLeft) {
            view.setX(view.getX() + shiftDistance);
        } else {
            view.setY(view.getY() + shiftDistance);
        }

        //Checking the RTL attribute for the direction of the horizontal shift
        boolean isRightToLeft = requireContext().getResources().getBoolean(com.zendelix.showcase.R.bool.is_right_to_left);
        // The horizontal shift is negative in left-to-right layouts, which undoes the 8dp pushed
        // by setX; in right-to-left layouts it is positive.
        float shiftDistance_ = isRightToLeft ? shiftDistance : -shiftDistance;

        // Uses the platform short animation duration, and each step of alphaDelayMultiplier adds
        // 80ms of start delay.
        view.animate()
            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
            .scaleX(1)
            .scaleY(1)
            .translationYBy(fromRightToLeft ? 0 : -shiftDistance)
            .translationXBy(fromRightToLeft ? shiftDistance_ : 0)
            .alpha(1)
            .setStartDelay(alphaDelayMultiplier * 80)
            .setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start();
    }

    @Override public void onClick(View v) {
        // Item views carry their MenuItem tag; a view with a null tag, such as the touch guard
        // when untagged, only closes the overlay.
        MenuItem menuItem = (MenuItem) v.getTag();
        getNavigationDelegate().popBackStack();
        if (menuItem != null) {
            // LocalBroadcastManager delivers only within this process, to receivers registered
            // with a filter from SpeedDialItemReceiver.createFilter.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(SpeedDialItemReceiver.createSelectedIntent(menuItem.getItemId()));
        }
    }

    /**
     * A broadcast receiver that handles speed dial item selected actions
     */
    public static class SpeedDialItemReceiver extends BroadcastReceiver {

        /**
         * The action and extra key are shared by createSelectedIntent and onReceive, so sender and
         * receiver always agree.
         */
        private static final String SPEED_DIAL_ITEM_SELECTED = "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED";
        private static final String EXTRA_SELECTED_ITEM_ID   = "selected_item_id";

        /**
         * Gets a new intent selecting the given menu item id.
         *
         * @param itemId the menu item id to select
         * @return the intent that can be used to send a broadcast for selecting an menu item
         */
        public static Intent createSelectedIntent(int itemId) {
            // The item id travels as an int extra; the intent has no target component and reaches
            // receivers by action alone.
            Intent intent = new Intent(SPEED_DIAL_ITEM_SELECTED);
            intent.putExtra(EXTRA_SELECTED_ITEM_ID, itemId);
            return intent;
        }

        /**
         * Gets a new intent filter that catches speed dial item selected actions.
         *
         * @return the intent filter e.g. for receiver registration
         */
        public static IntentFilter createFilter() {
            // Matches only the selection action, so a receiver registered with it ignores other
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SPEED_DIAL_ITEM_SELECTED);
            return intentFilter;
        }

        /**
         * Gets called when a speed dial menu item was pressed.
         *
         * @param itemId the selected menu item id
         */
        public void onItemSelected(int itemId) {
            // override me
        }

        @Override public void onReceive(Context context, Intent intent) {
            // Other actions are ignored. A missing id extra reads as 0 and is still passed to
            // onItemSelected.
            if (SPEED_DIAL_ITEM_SELECTED.equals(intent.getAction())) {
                int itemId = intent.getIntExtra(EXTRA_SELECTED_ITEM_ID, 0);
                onItemSelected(itemId);
            }
        }
    }
}
