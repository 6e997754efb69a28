/*
 * Shows up to four action buttons for a detailed item, built from a menu resource that
 * OoiMenuHelper picks for that item. bind looks up the menu, and populateButtons keeps only the
 * items whose action is available and visible, then fills the buttons in order. When there are
 * five or more items, the fourth button becomes a "more" button. After filling, bind counts the
 * visible buttons to decide whether the dividers and the button row show, and sets the row's
 * weight sum to that count. Clicks go to the ActionListener given through setListener; while none
 * is set, they are dropped.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseDetailAction;
import com.zendelix.showcase.framework.OoiMenuHelper;
import com.zendelix.showcase.framework.navigation.SpeedDialMenuBuilder;
import com.zendelix.showcase.framework.views.IconButton;

import java.util.ArrayList;
import java.util.List;

public class ActionFooterView extends LinearLayout implements OoiDetailedView {

    /**
     * Holds button_1 to button_4 in that order; populateButtons relies on these index positions,
     * with index 3 as the slot that may become the "more" button.
     */
    private ArrayList<IconButton> buttons;
    private View dividerTop;
    private View dividerBottom;
    private LinearLayout buttonLayout;

    private ActionListener listener;

    public ActionFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    @Override
    public void bind(OAX oa, GlideRequests glideRequests, OoiFormatter ooiFormatter, OoiDetailed detailed) {
        // A result of 0 means the item has no menu; then no button is bound here, and visibility
        // depends only on the buttons that are already visible.
        int menuResId = OoiMenuHelper.getMenuResId(getContext(), detailed);

        if (menuResId != 0) {
            populateButtons(menuResId, detailed);
        }

        // check visibility
        int visibilitySum = 0;
        // Counts the visible buttons; for example, three bound actions give a sum of 3, which both
        // shows the footer and becomes the weight sum.
        for (IconButton button: buttons) {
            if (button.getVisibility() == VISIBLE) {
                visibilitySum++;
            }
        }

        setVisible(visibilitySum > 0);
        // Setting the weight sum to the visible count divides the row among the shown buttons
        // only, with GONE buttons taking no share.
        buttonLayout.setWeightSum(visibilitySum);
    }

    @Override
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    private void populateButtons(int menuResId, OoiDetailed detailed) {
        SpeedDialMenuBuilder builder = new SpeedDialMenuBuilder(getContext());
        builder.setMenuResId(menuResId);

        Menu menu = builder.build();
        List<MenuItem> buttonMenuItems = new ArrayList<>();
        // An item is skipped when it has no matching VerboseDetailAction or the action is
        // unavailable for this item; bindMenuItem may still hide it, so the visibility check must
        // come after that call.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            VerboseDetailAction action = VerboseDetailAction.forMenuItemId(item.getItemId());
            if (action != null && action.isAvailable(getContext(), detailed)) {
                OoiMenuHelper.bindMenuItem(getContext(), item, detailed);

                if (item.isVisible()) {
                    buttonMenuItems.add(item);
                }
            }
        }

        int menuItemCount = buttonMenuItems.size();
        // Fills at most the first three slots directly and keeps the fourth for the decision
        // below.
        for (int i = 0; i < menuItemCount && i < 3; ++i) {
            bindMenuItem(buttonMenuItems.get(i), buttons.get(i));
        }

        // Exactly four items put the fourth action on the last button; five or more turn it into
        // "more". For example, with six items, buttons 1 to 3 get items 0 to 2, and items 3 to 5
        // get no button here.
        if (menuItemCount == 4) {
            bindMenuItem(buttonMenuItems.get(3), buttons.get(3));
        } else if (menuItemCount > 4) {
            IconButton button4 = buttons.get(3);
            button4.setVisibility(VISIBLE);
            button4.setText(getContext().getString(R.string.button_title_more));
            button4.setImage(ContextCompat.getDrawable(getContext(), com.zendelix.showcase.R.drawable.ic_map_ellipsis_32dp));
            button4.setOnClickListener(ActionFooterView.this::onMoreClicked);
        }
    }

    /**
     * Asks the listener for the full action menu; nothing happens without a listener.
     */
    private void onMoreClicked(View view) {
        if (listener != null) {
            listener.onAction(VerboseDetailAction.SHOW_MORE_MENU);
        }
    }

    private void bindMenuItem(MenuItem menuItem, IconButton button) {
        // The action is looked up once and captured by the click lambda; populateButtons only
        // passes items whose action resolved, so it is not null here.
        final VerboseDetailAction action = VerboseDetailAction.forMenuItemId(menuItem.getItemId());

        button.setVisibility(VISIBLE);
        button.setText(menuItem.getTitle());
        button.setImage(menuItem.getIcon());
        button.setOnClickListener(view -> onActionClicked(action, view));
    }

    private void onActionClicked(VerboseDetailAction action, View view) {
        // pass it on
        if (listener != null) {
            listener.onAction(action);
        }
    }

    private void initViews(Context context) {
        final ViewBinder binder = ViewBinder.inflate(com.zendelix.showcase.R.layout.view_action_footer, context, this);

        buttonLayout = (LinearLayout) binder.findView(R.id.button_layout);
        dividerTop = binder.findView(com.zendelix.showcase.R.id.divider_top);
        dividerBottom = binder.findView(com.zendelix.showcase.R.id.divider_bottom);

        buttons = new ArrayList<>();
        buttons.add((IconButton) binder.findView(com.zendelix.showcase.R.id.button_1));
        buttons.add((IconButton) binder.findView(com.zendelix.showcase.R.id.button_2));
        buttons.add((IconButton) binder.findView(com.zendelix.showcase.R.id.button_3));
        buttons.add((IconButton) binder.findView(com.zendelix.showcase.R.id.button_4));

        // Starts hidden until bind finds a visible button; the layout editor preview keeps it
        // shown.
        if (!isInEditMode()) {
            setVisible(false);
        }
    }

    private void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        dividerTop.setVisibility(visibility);
        dividerBottom.setVisibility(visibility);
        buttonLayout.setVisibility(visibility);
    }

    /**
     * Reads the button row, which setVisible always toggles together with both dividers.
     */
    public boolean isFooterVisible() {
        return buttonLayout.getVisibility() == VISIBLE;
    }

}
