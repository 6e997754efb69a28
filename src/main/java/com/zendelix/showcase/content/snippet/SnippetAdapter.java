package com.zendelix.showcase.content.snippet;

import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.SelectableListAdapter;
import com.zendelix.showcase.content.SnippetHelper;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;

/**
 * The adapter of a snippet list: one snippet card ({@link OoiSnippetView}) of the list's display
 * mode per snippet, its view type the snippet's type. A tap opens the snippet, a long tap selects
 * it while the list offers action menus; the action mode's items go to the action listener.
 */
public class SnippetAdapter extends SelectableListAdapter<OoiSnippet> {

    /** Decides whether a snippet can be tapped, and receives the taps. */
    public interface ClickableItemListener {

        /**
         * Asked on every tap outside selection; false makes the tap do nothing.
         */
        boolean canClickItem(OoiSnippet snippet);

        void onItemSelected(OoiSnippet snippet);
    }

    /** Decides whether a snippet can be selected with a long tap. */
    public interface LongClickableItemListener {

        /**
         * Asked before each selection toggle; with no listener set, every snippet can be selected.
         */
        boolean canLongClickItem(OoiSnippet snippet);
    }

    /** Receives the snippets' own actions and the selection's action mode. */
    public interface ItemActionListener {

        void onItemAction(OoiSnippet snippet, SnippetListFragment.SnippetAction action);

        void onActionModeStarted(ActionMode mode);

        void onActionModeFinished(ActionMode mode);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);
    }

    /**
     * The display mode, passed to each card and to its layout params.
     */
    private final int mode;
    private final boolean showCopyrights;
    private final boolean showTitles;
    /**
     * The start, top, end and bottom padding applied to each new card. It is ignored when null or
     * shorter than four entries.
     */
    private final int[] padding;
    private final boolean showAudioGuide;
    private final OAX oax;
    private final GlideRequests glideRequests;
    private final OoiFormatter formatter;

    /**
     * Both default to true. Switching one off stops that kind of tap for all snippets, whatever
     * the listeners answer.
     */
    private boolean itemsClickable = true;
    private boolean itemsLongClickable = true;
    @Nullable
    private ClickableItemListener clickableItemListener;
    @Nullable
    private LongClickableItemListener longClickableItemListener;
    @Nullable
    private ItemSelectionListener itemSelectionListener;
    @Nullable
    private ItemActionListener itemActionListener;

    public SnippetAdapter(BaseFragment fragment, int mode, boolean showCopyrights, boolean showTitles, int[] padding,
                          int[] actionMenus, boolean showAudioGuide) {
        super(fragment, actionMenus);
        this.mode = mode;
        this.showCopyrights = showCopyrights;
        this.showTitles = showTitles;
        this.padding = padding;
        this.showAudioGuide = showAudioGuide;
        // requireContext throws unless the fragment is attached, so the adapter must be built
        // after attachment.
        oax = new OAX(fragment.requireContext());
        glideRequests = OAGlide.with(fragment);
        formatter = OoiFormatter.create(fragment.requireContext());
        // The base class keeps this OAX too, so both use one instance.
        setOax(oax);
    }

    public void setItemsClickable(boolean itemsClickable) {
        this.itemsClickable = itemsClickable;
    }

    public void setItemsLongClickable(boolean itemsLongClickable) {
        this.itemsLongClickable = itemsLongClickable;
    }

    public void setClickableItemListener(@Nullable ClickableItemListener listener) {
        clickableItemListener = listener;
    }

    public void setLongClickableItemListener(@Nullable LongClickableItemListener listener) {
        longClickableItemListener = listener;
    }

    public void setItemSelectionListener(@Nullable ItemSelectionListener listener) {
        itemSelectionListener = listener;
    }

    public void setItemActionListener(@Nullable ItemActionListener listener) {
        itemActionListener = listener;
    }

    /** The snippet at the adapter position, or null for headers, ads and the footer. */
    @Nullable
    public OoiSnippet getSnippet(int position) {
        return getItemAt(position);
    }

    @Override
    public int getContentViewType(OoiSnippet value) {
        // Types map to their ordinal, and a snippet without a type maps to one past the last
        // ordinal. With, say, 6 types, a null type becomes view type 6.
        return value.getType() != null ? value.getType().ordinal() : OoiType.values().length;
    }

    @Override
    public RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        // Reverses getContentViewType. View type 6 in that example is out of range and yields a
        // card with no type.
        final OoiType type = viewType < OoiType.values().length ? OoiType.values()[viewType] : null;
        final OoiSnippetView view = new OoiSnippetView(parent.getContext(), type, mode, showTitles, showCopyrights, showAudioGuide);
        view.setLayoutParams(SnippetHelper.getSnippetLayoutParams(parent.getContext(), mode));
        if (padding != null && padding.length >= 4) {
            view.setPaddingRelative(padding[0], padding[1], padding[2], padding[3]);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void bindContentViewHolder(OoiSnippet snippet, RecyclerView.ViewHolder holder) {
        final OoiSnippetView view = (OoiSnippetView) holder.itemView;
        view.bind(oax, glideRequests, formatter, snippet);
        // Set on each bind, since the listener can change after the card was created.
        view.setSnippetListener(itemSelectionListener);
        // Activated marks the card as selected. It is set on each bind so a recycled card does not
        // keep another snippet's state.
        view.setActivated(isSelected(snippet));

        view.setOnClickListener(v -> {
            // While getLastIndex() is true, a tap toggles selection under the same checks as a
            // long tap, instead of opening the snippet.
            if (getLastIndex()) {
                if (itemsLongClickable && (longClickableItemListener == null || longClickableItemListener.canLongClickItem(snippet))) {
                    setSelected(snippet, !isSelected(snippet));
                }
            } else if (itemsClickable && clickableItemListener != null && clickableItemListener.canClickItem(snippet)) {
                clickableItemListener.onItemSelected(snippet);
            }
        });
        // The long click is consumed only when long taps are allowed for this snippet and
        // setSelected returns true; otherwise it falls through.
        view.setOnLongClickListener(v -> itemsLongClickable
                && (longClickableItemListener == null || longClickableItemListener.canLongClickItem(snippet))
                && setSelected(snippet, !isSelected(snippet)));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
        // The base class builds the menu first, then the listener hears that the mode started.
        final boolean created = super.onCreateActionMode(mode, menu);
        if (itemActionListener != null) {
            itemActionListener.onActionModeStarted(mode);
        }
        return created;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Without a listener, no item is handled.
        return itemActionListener != null && itemActionListener.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The base class runs first, then the listener is told that the mode finished.
        super.onDestroyActionMode(mode);
        if (itemActionListener != null) {
            itemActionListener.onActionModeFinished(mode);
        }
    }
}
