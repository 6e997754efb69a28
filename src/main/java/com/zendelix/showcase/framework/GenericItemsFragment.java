package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.header.ScrollRequest;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, each opening a fragment or a dialog when clicked.
 */
public class GenericItemsFragment extends ModuleFragment {

    /**
     * Rows are created and bound by the adapter methods below. onCreateViewHolder and
     * onBindViewHolder only delegate to them.
     */
    protected class ItemAdapter extends RecyclerView.Adapter {

        private final List<Item> items;

        private ItemAdapter(List<Item> items) {
            this.items = CollectionUtils.safeCopy(items);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // This cast holds because createItemViewHolder always returns an ItemViewHolder,
            // whatever the viewType.
            bindItem((ItemViewHolder) holder, position);
        }


        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic_items_module, parent, false));
        }

        public void bindItem(ItemViewHolder holder, int position) {
            final Item item = items.get(position);
            holder.textView.setText(item.title);
            // Both branches set visibility because a recycled holder may still show the image of
            // an earlier item.
            if (item.imageUrl != null) {
                holder.imageView.setVisibility(View.VISIBLE);
                OAGlide.with(requireContext()).load(item.imageUrl).into(holder.imageView);

            } else {
                holder.imageView.setVisibility(View.GONE);
            }
            // The listener is replaced on every bind, so a recycled row always opens the item it
            // currently shows.
            holder.itemView.setOnClickListener((view) -> onItemClicked(item, view));
        }

        private void onItemClicked(Item item, View view) {
            // requireActivity throws if the fragment is no longer attached when the click arrives.
            openItem(requireActivity(), getNavigationDelegate(), item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }
    }


    /**
     * To use this data with {@link #newInstance(String, List)}, you must provide either a
     * fragment class or a dialog fragment class. You may assign optional arguments to pass to
     * the fragment.
     */
    public static class Item implements Parcelable {

        private final String title;
        private final String imageUrl;
        private final Class<? extends Fragment> fragmentClass;
        private final Bundle arguments;
        private final boolean clearBackStack;

        private Item(String title, String imageUrl, Class<? extends Fragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
            this.clearBackStack = clearBackStack;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // The write order must match Item(Parcel). java.lang.Class is Serializable, so the
            // fragment class travels by name.
            dest.writeString(this.title);
            dest.writeString(this.imageUrl);
            dest.writeSerializable(this.fragmentClass);
            dest.writeBundle(this.arguments);
            dest.writeByte((byte) (this.clearBackStack ? 1 : 0));
        }


        private Item(Parcel in) {
            this.title = in.readString();
            this.imageUrl = in.readString();
            this.fragmentClass = (Class<? extends Fragment>) in.readSerializable();
            // The Bundle is read with this class's loader so that app-defined Parcelables inside
            // the arguments can be unmarshalled.
            this.arguments = in.readBundle(getClass().getClassLoader());
            this.clearBackStack = in.readByte() != 0;
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    @NonNull
    public static GenericItemsFragment newInstance(String title, List<Item> items) {
        final Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        // Items must not be null. They are stored as an array because Bundle keeps Parcelable[];
        // onCreateView casts each element back to Item.
        args.putParcelableArray(ARG_ITEMS, items.toArray(new Item[items.size()]));

        final GenericItemsFragment result = new GenericItemsFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * Use this method to create an item for a given fragment class.
     * If the class is suitable, a new instance of this class is created when the item is clicked.
     *
     * @param title          the title
     * @param imageUrl       an optional image URL
     * @param fragmentClass  the fragment class
     * @param clearBackStack {@code true} if the back stack is cleared before the fragment is shown
     * @param arguments      optional arguments for this fragment
     * @return an Item object
     */
    public static Item item(String title, String imageUrl, Class<? extends ModuleFragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
        // item and dialogItem build identical Items. Which path runs is decided only at click
        // time, by instanceof in openItem.
        return new Item(title, imageUrl, fragmentClass, arguments, clearBackStack);
    }

    /**
     * Use this method to create an item for a given dialog class.
     * If the class is suitable, a new instance of this class is created when the item is clicked.
     *
     * @param title         the title
     * @param imageUrl      an optional image URL
     * @param fragmentClass the fragment class
     * @param arguments     optional arguments for this fragment
     * @return an Item object
     */
    public static Item dialogItem(String title, String imageUrl, Class<? extends BaseDialogFragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
        return new Item(title, imageUrl, fragmentClass, arguments, clearBackStack);
    }

    /**
     * Returns true only if the class can be instantiated and the instance is a ModuleFragment or a
     * BaseDialogFragment. A null class, any other Fragment type, or a reflection failure returns
     * false. Class.newInstance needs an accessible no-argument constructor. Every fragment created
     * from one Item receives that Item's same Bundle instance.
     */
    public static boolean openItem(FragmentActivity activity, BaseFragment.Navigator navigator, Item item) {
        // Create the fragment.
        if (item.fragmentClass != null) {
            try {
                final Fragment fragment = item.fragmentClass.newInstance();
                if (item.arguments != null) {
                    fragment.setArguments(item.arguments);
                }

                if (fragment instanceof ModuleFragment) {
                    // The back stack is cleared before showing, so the new fragment lands on the
                    // emptied stack rather than being cleared away.
                    if (item.clearBackStack) {
                        navigator.clearBackStack();
                    }
                    navigator.navigateTo((ModuleFragment) fragment, null);
                    return true;

                } else if (fragment instanceof BaseDialogFragment) {
                    if (item.clearBackStack) {
                        navigator.clearBackStack();
                    }
                    ((BaseDialogFragment) fragment).show(activity.getSupportFragmentManager(), fragment.getClass().getName());
                    return true;
                }

            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_generic_items_module, inflater, container);

        setupToolbar((Toolbar) viewBinder.findView(R.id.toolbar));

        // Missing arguments or a missing items array give an empty list rather than an error.
        final List<Item> items = new ArrayList<>();
        final Parcelable[] parcelableArray;
        if (getArguments() != null) {
            parcelableArray = getArguments().getParcelableArray(ARG_ITEMS);
        } else {
            parcelableArray = null;
        }
        if (parcelableArray != null) {
            for (Parcelable parcelable : parcelableArray) {
                items.add((Item) parcelable);
            }
        }

        final ItemAdapter itemAdapter = new ItemAdapter(items);
        final RecyclerView recyclerView = (RecyclerView) viewBinder.findView(R.id.recycler_view);
        recyclerView.addItemDecoration(new ScrollRequest(DividerConfig.builder().setShowTop(true).setInsetPx(1).build(getContext())));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(itemAdapter);

        final View result = viewBinder.getRoot();
        onViewAttached(result);
        return result;
    }

    // region: Arguments
    private static final String ARG_TITLE = "module_title";
    private static final String ARG_ITEMS = "items";

}
