/*
 * Shows a bottom sheet where the user adds one or more items, given by id, to an existing list or
 * a newly created one. The newInstance methods pack the ids into the arguments, and onCreate reads
 * them into a set and gets a fragment-scoped view model. onCreateView sets up the title, loading
 * view, list and create button, and the button's behaviour follows the current user's membership.
 * View states from the view model then fill the adapter and switch the loading view. On BOOKMARKED
 * the sheet notifies the listener, requests a sync and dismisses itself.
 */
package com.zendelix.showcase.content.verbose;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.viewmodel.BasketsViewModel;
import com.zendelix.showcase.viewmodel.CurrentUserProvider;
import com.zendelix.showcase.viewmodel.ViewState;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.SheetDialogFragment;
import com.zendelix.showcase.framework.header.ScrollRequest;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the raw Observer so it can receive view states from the view model. It also handles
 * button clicks from the alert dialogs it opens.
 */
public class BookmarkBottomSheetDialog extends SheetDialogFragment implements Observer, AlertDialogFragment.ButtonClickListener {

    /**
     * Argument key for the id array: written in newInstance and read back in onCreate.
     */
    private static final String OOI_ID_LIST = "ooi_id_list";

    /**
     * Dialog tags: they are passed to showDialog and compared in onButtonClick to tell which
     * dialog a button press came from.
     */
    private static final String CREATE_LIST_DIALOG = "create_list_dialog";
    private static final String CREATE_LIST_PRO_BARRIER_DIALOG = "create_list_pro_barrier_dialog";

    public interface BookmarkListener {
        void onBasketBookmarked(BookmarkBottomSheetDialog dialog, Basket basket, Set<String> ooiIds);
    }

    /**
     * Injected through the BaseFragment annotation. It may be null, so it is checked before each
     * use.
     */
    @BaseFragment.Inject
    private BookmarkListener listener;

    private RecyclerView recyclerView;
    private BasketAdapter adapter;
    private LoadingStateView loadingStateView;

    /**
     * Keeps the argument order and drops duplicates, so ["a","b","a"] becomes {a,b}. The same set
     * goes to every bookmark call and to the listener.
     */
    private Set<String> ooiIdSet;

    private BasketsViewModel viewModel;

    /**
     * Both single-item and list overloads end up in the varargs method, which checks the ids.
     */
    public static BookmarkBottomSheetDialog newInstance(OoiSnippet ooi) {
        return newInstance(ooi.getId());
    }

    public static BookmarkBottomSheetDialog newInstance(List<String> ids) {
        return newInstance(ids.toArray(new String[0]));
    }

    /**
     * Throws on a null or empty array, so a sheet with nothing to bookmark is never built. The
     * title resource id and the expanded flag travel with the ids in the arguments.
     */
    public static BookmarkBottomSheetDialog newInstance(String... ids) {
        final Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.copyToList);
        if (ids == null || ids.length == 0) {
            throw new IllegalArgumentException("ooiIds must not be null or empty");
        }
        arguments.putStringArray(OOI_ID_LIST, ids);
        arguments.putBoolean("start_expanded", true);
        final BookmarkBottomSheetDialog fragment = new BookmarkBottomSheetDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] nullable;
        // Arguments are absent when the fragment was created without newInstance. In that case it
        // fails here rather than later.
        nullable = getArguments() != null ? getArguments().getStringArray(OOI_ID_LIST) : null;
        if (nullable == null) {
            throw new IllegalArgumentException("ooi id list must not be null");
        }

        ooiIdSet = new LinkedHashSet<>(Arrays.asList(nullable));

        // Scoped to this fragment, so the same view model instance is returned after a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(BasketsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder binder = ViewBinder.inflate(R.layout.fragment_bookmark_bottom_sheet_dialog, inflater, container);

        // With no arguments there is no title id to read, so the layout is returned without
        // binding any views.
        if (getArguments() == null) {
            return binder.getRoot();
        }

        // Title
        String title = getString(getArguments().getInt("module_title_id"));
        ((TextView) binder.findView(R.id.title)).setText(title);

        // Loading state
        loadingStateView = (LoadingStateView) binder.findView(R.id.loading_state);

        // Recycler view
        recyclerView = (RecyclerView) binder.findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new BasketAdapter();
        recyclerView.setAdapter(adapter);

        // Create button
        Button createListButton = (Button) binder.findView(R.id.button_create_list);
        // The button is reconfigured each time the current user emits, and only while the view
        // lifecycle is active.
        CurrentUserProvider
                .forFragment(this)
                .observe(getViewLifecycleOwner(), user -> updateBookmarkButton(createListButton, user));

        return binder.getRoot();
    }

    /**
     * Three outcomes. A pro member gets an activated button that opens the create-list dialog. A
     * non-pro user who is online gets the pro-barrier dialog. A non-pro user who is offline gets
     * the button hidden.
     */
    private void updateBookmarkButton(Button createListButton, User user) {
        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            createListButton.setActivated(true);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    requireContext().getDrawable(R.drawable.ic_pro_checked), null);
            createListButton.setOnClickListener(this::onCreateListClick);

        } else {
            if (ConnectivityHelper.isConnected(requireContext())) {
                createListButton.setActivated(false);
                createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        requireContext().getDrawable(R.drawable.ic_pro_group_b_24dp), null);
                createListButton.setOnClickListener(this::onProBarrierClick);

            } else {
                createListButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The typed title is collected when onButtonClick sees this dialog's tag with the positive
     * button.
     */
    private void onCreateListClick(View view) {
        AlertDialogFragment dialogFragment =
                AlertDialogFragment.builder()
                        .setTitle(getString(R.string.list_create))
                        .setTextInput(true)
                        .setTextInputHint(getString(R.string.poi_title))
                        .setPositiveButton(getString(R.string.create))
                        .build();
        showDialog(dialogFragment, CREATE_LIST_DIALOG);
    }

    /**
     * Its positive button opens the create-list help page in onButtonClick, and its negative
     * button does nothing further.
     */
    private void onProBarrierClick(View view) {
        AlertDialogFragment dialogFragment =
                AlertDialogFragment.builder()
                        .setTitle(getString(R.string.alert_createlist_nopro_head))
                        .setMessage(getString(R.string.alert_createlist_nopro_text))
                        .setPositiveButton(getString(R.string.ok))
                        .setNegativeButton(getString(R.string.cancel))
                        .build();
        showDialog(dialogFragment, CREATE_LIST_PRO_BARRIER_DIALOG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observing starts here, after onCreateView, so loadingStateView and the adapter already
        // exist when the first state arrives.
        viewModel.getViewState().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onChanged(Object viewState) {
        // Unchecked cast, because the raw Observer only delivers Object.
        handleViewState((ViewState<BasketsViewModel.BasketsPayload, BasketsViewModel.BasketsStatus>) viewState);
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int button) {
        // Creating a list passes a null basket id together with the typed title. A row tap does
        // the opposite: it passes an id and a null title.
        if (CREATE_LIST_DIALOG.equals(dialog.getTag()) && button == DialogInterface.BUTTON_POSITIVE) {
            String title = dialog.getInputText();
            viewModel.bookmark(null, title, ooiIdSet);
        }
        if (CREATE_LIST_PRO_BARRIER_DIALOG.equals(dialog.getTag()) && button == DialogInterface.BUTTON_POSITIVE) {
            NavigationActions.showKnowledgePageOnDialogDefault(this, new KnowledgePageFragment.Config(NavigationActions.HelpPage.CREATE_LIST));
        }
    }

    /**
     * A null state is ignored. Both LOADED_BASKETS and BOOKMARKING try to fill the list, but
     * populateAdapter only fills it the first time.
     */
    public void handleViewState(ViewState<BasketsViewModel.BasketsPayload, BasketsViewModel.BasketsStatus> viewState) {
        if (viewState == null) {
            return;
        }

        switch (viewState.getStatus()) {
            case ERROR:
                loadingStateView.setState(LoadingStateView.State.ERRONEOUS);
                // The reload listener is attached only in the error state, where the loading view
                // offers a retry.
                loadingStateView.setOnReloadClickListener(this::reloadBaskets);
                break;
            case LOADING_BASKETS:
                loadingStateView.setState(LoadingStateView.State.BUSY);
                break;
            case LOADED_BASKETS:
                loadingStateView.setState(LoadingStateView.State.IDLE);
                if (viewState.getData() != null) {
                    populateAdapter(viewState.getData().getBaskets());
                }
                break;
            case BOOKMARKING:
                loadingStateView.setState(LoadingStateView.State.BUSY);
                if (viewState.getData() != null) {
                    populateAdapter(viewState.getData().getBaskets());
                }
                break;
            case BOOKMARKED:
                loadingStateView.setState(LoadingStateView.State.IDLE);
                if (viewState.getData() != null) {
                    Basket basket = viewState.getData().getBasket();
                    if (listener != null && basket != null) {
                        listener.onBasketBookmarked(BookmarkBottomSheetDialog.this, basket, ooiIdSet);
                    }
                    // Bookmarking into the MY_MAP basket also syncs the MY_MAP repository. Every
                    // other basket syncs only BASKETS.
                    if (basket != null && basket.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
                    } else {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS);
                    }
                }
                // Dismissed even when the BOOKMARKED state carries no data, in which case the
                // listener is not called.
                dismiss();
                break;
            default:
                break;
        }
    }

    private void reloadBaskets(View view) {
        // Observes the LiveData returned by reload with this same observer, so its states go
        // through handleViewState.
        viewModel.reload().observe(getViewLifecycleOwner(), this);
    }

    /**
     * Fills the adapter only while it is empty, so later states such as BOOKMARKING keep the list
     * and its decoration unchanged. If the first list is empty, a later state can still fill it.
     */
    private void populateAdapter(List<BasketSnippet> baskets) {
        if (adapter.getItemCount() == 0) {
            adapter.setBaskets(ooiIdSet, baskets);
            // The threshold is the number of predefined ids minus one. For example, with four
            // predefined ids, a list of four or more rows gets the decoration, which is built with
            // the value 3.
            if (adapter.getItemCount() > BasketsRepository.BasketId.values().length - 1) {
                recyclerView.addItemDecoration(new ScrollRequest(
                        DividerConfig.builder()
                                .enabled(true)
                                .spacing(32)
                                .build(getContext()),
                        BasketsRepository.BasketId.values().length - 1));
            }
            // Runs only on the fill that actually placed rows in the adapter.
            applyBottomSheetState();
        }
    }

    /**
     * Caches the title and icon views of one row.
     */
    private static class BasketViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ImageView icon;

        BasketViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text);
            icon = view.findViewById(R.id.image);
        }
    }

    /**
     * An inner class, so it reads ooiIdSet, viewModel and the context from the enclosing sheet.
     */
    protected class BasketAdapter extends RecyclerView.Adapter<BasketViewHolder> {

        /**
         * Ids of baskets that already contain the item. It is only filled when exactly one item is
         * being bookmarked.
         */
        private final Set<String> containingIds = new HashSet<>();
        private final List<BasketSnippet> items = new ArrayList<>();

        private BasketAdapter() {
        }

        /**
         * Replaces both sets of data. With several items, containingIds stays empty, so no row is
         * highlighted.
         */
        void setBaskets(Set<String> ooiIds, List<BasketSnippet> baskets) {
            containingIds.clear();
            if (ooiIds.size() == 1) {
                containingIds.addAll(RepositoryManager
                        .instance(requireContext())
                        .getBaskets()
                        .getContainingBaskets(ooiIds.iterator().next()));
            }

            items.clear();
            if (baskets != null) {
                // Put the predefined baskets first, keeping the order of the given list
                Set<String> startIds = new HashSet<>();
                // Collects the local id of every predefined basket, which is used to split the
                // incoming list.
                for (BasketsRepository.BasketId basket : BasketsRepository.BasketId.values()) {
                    startIds.add(basket.getLocalId());
                }

                List<BasketSnippet> tmp = new ArrayList<>();
                // Splits the list while keeping the given order in each part. For example,
                // [custom1, DONE, custom2, DEFAULT] becomes [DONE, DEFAULT, custom1, custom2].
                for (BasketSnippet basket : baskets) {
                    if (startIds.contains(basket.getId())) {
                        items.add(basket);
                    } else {
                        tmp.add(basket);
                    }
                }

                items.addAll(tmp);
            }

            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public BasketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BasketViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_bookmark_bottom_sheet_dialog, parent, false));
        }

        @Override
        public void onBindViewHolder(final BasketViewHolder holder, int position) {
            final BasketSnippet item = items.get(position);

            holder.title.setText(item.getTitle());
            // Predefined baskets get their own icon, and any other id gets the generic list icon.
            if (item.getId().equals(BasketsRepository.BasketId.DEFAULT.getLocalId())) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_24dp);
            } else if (item.getId().equals(BasketsRepository.BasketId.DONE.getLocalId())) {
                holder.icon.setImageResource(R.drawable.ic_checkmark_24dp);
            } else if (item.getId().equals(BasketsRepository.BasketId.PLANNED.getLocalId())) {
                holder.icon.setImageResource(R.drawable.ic_eye_24dp);
            } else if (item.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                holder.icon.setImageResource(R.drawable.ic_my_map_24dp);
            } else {
                holder.icon.setImageResource(R.drawable.ic_list_24dp);
            }

            // Baskets that already hold the item get the group-b colour at alpha 200. The filter
            // is cleared otherwise because holders are recycled and would keep an old tint.
            if (containingIds.contains(item.getId())) {
                int groupBColor = ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b);
                holder.icon.setColorFilter(Color.argb(200, Color.red(groupBColor), Color.green(groupBColor), Color.blue(groupBColor)));
            } else {
                holder.icon.setColorFilter(null);
            }

            // The click listener is set again on every bind so it captures the item now at this
            // position.
            holder.itemView.setOnClickListener(view -> onItemClick(item, view));
        }

        private void onItemClick(BasketSnippet item, View view) {
            // Bookmarks all items into the tapped basket, with no title. The result comes back as
            // view states.
            viewModel.bookmark(item.getId(), null, ooiIdSet);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
