/*
 * Binds a selectable map layer row: its title, a pro or pay-feature label, a help button and a
 * selection border. bind sets the enabled state, the shared alpha and the help button.
 * bindSelection decides which text view shows the name and how it is styled, based on selection,
 * pro type and unlock state. For a pay feature it maps the feature to a ProductIdentifier and,
 * while the item is locked, observes the product state from ActivityViewState, so the label
 * appears only once that state reports AVAILABLE with a label. Subclasses supply the layout and
 * add preview handling after calling bind.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.billing.ActivityViewState;
import com.zendelix.showcase.billing.ProductIdentifier;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.header.BaseViewHolder;
import com.zendelix.showcase.framework.lifecycle.LifecycleUtils;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;

import com.zendelix.showcase.R;

abstract class LayerItemViewHolder extends BaseViewHolder<MapLayerItem> {

    /**
     * The plain title is hidden for pro types 0, 1 and 2, because the name is then drawn inside
     * proInfoLabel with an icon.
     */
    private final TextView titleView = getViewFinder().findView(com.zendelix.showcase.R.id.title);

    /**
     * Shows either the title followed by a pro icon or, for pay features, a blue button-styled
     * label filled from the observed product state.
     */
    private final TextView proInfoLabel = getViewFinder().findView(R.id.pro_info_label);

    private final TextView helpInfoLabel = getViewFinder().findView(R.id.help_info_label);

    /**
     * Its background carries the selection border, and resource 0 clears it.
     */
    private final ImageView borderView = getViewFinder().findView(R.id.border_imageview);

    /**
     * Used to open the knowledge page, and to supply the context and view lifecycle owner for
     * product state observation.
     */
    private final BaseDialogFragment navigator;

    /**
     * Supplies product states for pay features, looked up by product id and offer id.
     */
    private final ActivityViewState availability;

    /**
     * resId is chosen by each subclass, and that layout must contain the title, pro label, help
     * label and border views found above.
     */
    LayerItemViewHolder(@LayoutRes int resId,
                        final Context context,
                        final GlideRequests oaImageLoader,
                        @Nullable final ViewGroup parent,
                        final BaseDialogFragment navigator,
                        @NonNull final ActivityViewState activityViewState) {
        super(resId, context, oaImageLoader, parent);
        this.navigator = navigator;
        this.availability = activityViewState;
    }

    @Override
    public void bindSelection(MapLayerItem item, boolean isSelected) {
        // The primary title wins over the plain title, and with neither the title view is hidden.
        // Here the alpha depends only on unlock state, while bind also takes enabled into account.
        if (item.hasPrimaryTitle()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(item.getPrimaryTitle());
            titleView.setAlpha(item.isUnlocked() ? 1f : 0.3f);

        } else if (item.hasTitle()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
            titleView.setAlpha(item.isUnlocked() ? 1f : 0.3f);

        } else {
            titleView.setVisibility(View.GONE);
        }

        // show feature availability; pro types 0, 1 and 2 append an icon to the title

        if (item.isEnabled() && isSelected) {
            // Selection only counts for enabled items. A disabled item passed in as selected gets
            // the unselected styling in the else branch.
            borderView.setBackgroundResource(R.drawable.map_selection_border);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

            // Pro type 0 always shows the user icon, whatever the unlock state.
            if (item.getProType() == 0) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_user_blue);
                drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));

                // Example: primary title "Topo" becomes "Topo " with length 5. The ImageSpan
                // covers index 4 to 5, so the trailing space is drawn as the icon, sized to 16 dp
                // in both directions and aligned to the text baseline.
                SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");
                content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);
                proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);

            } else if (item.getProType() == 1) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));
                // When unlocked, a blue checked icon follows the title. When locked, the branch
                // below clears the selection border and turns the text black, so a locked item
                // never looks selected.
                if (item.isUnlocked()) {
                    SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);

                } else {
                    borderView.setBackgroundResource(0);
                    proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));

                    SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);
                }

            } else if (item.getProType() == 2) {
                // A selected type 2 behaves like type 1, locked items included: they also get
                // ic_pro_24dp. Only the unselected branch gives locked type 2 its own plus icon.
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

                SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");

                if (item.isUnlocked()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);
                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);

                } else {
                    borderView.setBackgroundResource(0);
                    proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));

                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);
                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);
                }

            } else if (item.getPayFeature() != null) {

                // The pay feature's name is mapped to a ProductIdentifier. A null result leaves
                // the label hidden, with no styling and no observer.
                ProductIdentifier identifier = ProductIdentifier.fromName(item.getPayFeature().getName());

                // Hidden up front, so nothing shows until an observed state reports AVAILABLE with
                // a label.
                proInfoLabel.setVisibility(View.GONE);

                if (identifier != null) {
                    // Styling
                    proInfoLabel.setAllCaps(false);
                    proInfoLabel.setTextSize(14);
                    // Clearing the text makes sure no earlier title remains in the button-styled
                    // label before a product label arrives.
                    proInfoLabel.setText("");

                    proInfoLabel.setTextColor(ContextCompat.getColor(proInfoLabel.getContext(), com.zendelix.showcase.R.color.oa_white));
                    proInfoLabel.setBackgroundResource(R.drawable.blue_button);

                    // An unlocked pay feature keeps the styled but hidden label; only locked ones
                    // observe the product state.
                    if (!item.isUnlocked()) {
                        LifecycleOwner viewLifecycleOwner = navigator.getViewLifecycleOwner();

                        // Without a context the product and offer ids can't be resolved, so no
                        // observer is added and the label stays hidden.
                        Context context = navigator.getContext();
                        if (context != null) {
                            LifecycleUtils.observe(availability.getProductState(identifier.getProductId(context), identifier.getOfferId(context)),
                                    viewLifecycleOwner, state -> {
                                        // Runs for each state the observed source delivers while
                                        // the navigator's view lifecycle owner allows it.
                                        showProStatus(state);
                                    });
                        }
                    }

                }

            } else {
                // With neither a pro type nor a pay feature, only the plain title chosen above is
                // shown.
                proInfoLabel.setVisibility(View.GONE);
            }

        } else {
            // Unselected or disabled rows have no border, and their title and label text are
            // black.
            borderView.setBackgroundResource(0);
            titleView.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));

            // The unselected type 0 row swaps the blue user icon for ic_user_alt.
            if (item.getProType() == 0) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));

                SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_user_alt);
                drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);

            } else if (item.getProType() == 1) {
                // The unselected type 1 row shows a black checked icon when unlocked and
                // ic_pro_24dp when locked.
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));
                SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");

                if (item.isUnlocked()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);

                } else {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);
                }

            } else if (item.getProType() == 2) {
                // The unselected type 2 row differs from type 1 only when locked, where it shows
                // ic_pro_plus_black_24dp.
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                SpannableString content = new SpannableString(item.getPrimaryTitle() + " ");
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), com.zendelix.showcase.R.color.oa_black));

                if (item.isUnlocked()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);

                } else {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_plus_black_24dp);
                    drawable.setBounds(0, 0, DisplayUtils.dpToPx(getContext(), 16), DisplayUtils.dpToPx(getContext(), 16));
                    content.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), content.length() - 1, content.length(), 0);

                    proInfoLabel.setText(content, TextView.BufferType.SPANNABLE);
                }

            } else if (item.getPayFeature() != null) {

                // Handled the same way as the selected pay feature branch, except that state
                // updates go to showAvailability.
                ProductIdentifier identifier = ProductIdentifier.fromName(item.getPayFeature().getName());

                proInfoLabel.setVisibility(View.GONE);

                if (identifier != null) {
                    // Styling
                    proInfoLabel.setAllCaps(false);
                    proInfoLabel.setTextSize(14);
                    proInfoLabel.setText("");

                    proInfoLabel.setTextColor(ContextCompat.getColor(proInfoLabel.getContext(), com.zendelix.showcase.R.color.oa_white));
                    proInfoLabel.setBackgroundResource(R.drawable.blue_button);

                    if (!item.isUnlocked()) {
                        LifecycleOwner viewLifecycleOwner = navigator.getViewLifecycleOwner();

                        Context context = navigator.getContext();
                        if (context != null) {
                            LifecycleUtils.observe(availability.getProductState(identifier.getProductId(context), identifier.getOfferId(context)),
                                    viewLifecycleOwner, state -> {
                                        // Receives every state emitted for this product and offer
                                        // while the observation is active.
                                        showAvailability(state);
                                    });
                        }
                    }
                }

            } else {
                proInfoLabel.setVisibility(View.GONE);
            }
        }
    }

    private void showProStatus(ActivityViewState.ProductState productState) {
        // A null state or a null label changes nothing, which after bindSelection leaves the label
        // hidden.
        if (productState == null || productState.getLabel() == null) {
            return;
        }

        // Any availability other than AVAILABLE also leaves the label untouched.
        if (productState.getAvailability() == ActivityViewState.AvailabilityState.AVAILABLE) {
            proInfoLabel.setVisibility(View.VISIBLE);
            proInfoLabel.setText(productState.getLabel());
        }
    }

    private void showAvailability(ActivityViewState.ProductState productState) {
        // Follows the same rules as showProStatus: the label is shown only for an AVAILABLE state
        // that has a label.
        if (productState == null || productState.getLabel() == null) {
            return;
        }

        if (productState.getAvailability() == ActivityViewState.AvailabilityState.AVAILABLE) {
            proInfoLabel.setVisibility(View.VISIBLE);
            proInfoLabel.setText(productState.getLabel());
        }
    }

    /**
     * Example: enabled and unlocked gives 1; enabled but locked gives 0.3, and so does disabled
     * but unlocked. Subclasses also apply this value to their preview image.
     */
    protected float getAlphaFor(MapLayerItem item) {
        return item.isEnabled() && item.isUnlocked() ? 1f : 0.3f;
    }

    @Override
    public void bind(final MapLayerItem item) {
        // A disabled item disables the row's root view.
        getViewFinder().getRoot().setEnabled(item.isEnabled());

        final float alpha = getAlphaFor(item);
        // bindSelection also sets the title alpha, using unlock state only, so whichever of the
        // two runs last decides the title's alpha.
        titleView.setAlpha(alpha);
        proInfoLabel.setAlpha(alpha);

        // The help button appears only for items with info text. INVISIBLE keeps the button's
        // space in the layout, which GONE would not.
        if (item.getInfoText() != null) {
            helpInfoLabel.setVisibility(View.VISIBLE);

            // The listener captures this item, so rebinding points it at the current one. The
            // content description joins the title view's current text with the localized
            // information string.
            helpInfoLabel.setOnClickListener(view -> onInfoClick(item, view));
            helpInfoLabel.setContentDescription(titleView.getText() + " " + getString(com.zendelix.showcase.R.string.information));

        } else {
            helpInfoLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the default knowledge page for the item's info text through the navigator; the clicked
     * view is not used.
     */
    private void onInfoClick(MapLayerItem item, View view) {
        NavigationActions.showKnowledgePageDefault(navigator, new KnowledgePageFragment.Config(item.getInfoText()));
    }

}
