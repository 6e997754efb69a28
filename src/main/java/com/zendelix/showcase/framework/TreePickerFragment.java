/*
 * Shows a tree of selectable items in a RecyclerView and reports which leaves are checked. The
 * newInstance overloads store option flags as arguments, and onCreateView reads them back to build
 * a TreeAdapter. setItems and filter pass the fragment's item lists to that adapter through
 * refreshAdapter. TreeAdapter flattens the tree into visible rows and sets TreeItem checked flags
 * when rows are clicked, then reports each change back through notifySelection to the injected
 * listener. A parent's checked flag means "expanded" and a leaf's means "selected". Item lists,
 * with their flags, are saved as parcels and rebuilt in onCreate.
 */
package com.zendelix.showcase.framework;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.dialogs.BaseScreenFragment;
import com.zendelix.showcase.framework.header.ScrollRequest;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Tree Picker that allows multiple nested choices.
 */
public class TreePickerFragment extends BaseScreenFragment
{

	/**
	 * Top-level items given to setItems. It is null until then, and while it is null setItems
	 * accepts a new list. It is also what onSaveInstanceState saves.
	 */
	private List<TreeItem> items;
	/**
	 * Either the same list object as items, or a new list holding the top-level items whose names
	 * matched the filter. Only this list is shown by the adapter.
	 */
	private List<TreeItem> filteredItems;

	/**
	 * Created in onCreateView, so it is null before the view exists; refreshAdapter and
	 * notifySelection check for that.
	 */
	private TreeAdapter adapter;

	/**
	 * Injected by the base fragment and may be null, so it is read into a local and checked before
	 * each call.
	 */
	@BaseFragment.Inject
	private OnChildSelectionListener listener;

	public TreePickerFragment()
	{

	}

	public static TreePickerFragment newInstance()
	{
		return newInstance(false);
	}

	public static TreePickerFragment newInstance(boolean isSingleSelection)
	{
		return newInstance(isSingleSelection, false);
	}

	public static TreePickerFragment newInstance(boolean isSingleSelection, boolean withBottomSpacer)
	{
		return newInstance(isSingleSelection, withBottomSpacer, false);
	}

	public static TreePickerFragment newInstance(boolean isSingleSelection, boolean withBottomSpacer, boolean hideSingleSelectionRadioButtonAndUseDotInstead)
	{
		return newInstance(isSingleSelection, withBottomSpacer, hideSingleSelectionRadioButtonAndUseDotInstead, false);
	}

	public static TreePickerFragment newInstance(boolean isSingleSelection, boolean withBottomSpacer, boolean hideSingleSelectionRadioButtonAndUseDotInstead,
	                                             boolean allowMultiSelectOnParentElements)
	{
		return newInstance(isSingleSelection, withBottomSpacer, hideSingleSelectionRadioButtonAndUseDotInstead,
			allowMultiSelectOnParentElements, false);
	}

	/**
	 * Flags go into the arguments bundle so they survive fragment recreation; onCreateView reads
	 * them back with false as the default. Each shorter overload passes false for its missing
	 * trailing flags.
	 */
	public static TreePickerFragment newInstance(boolean isSingleSelection, boolean withBottomSpacer, boolean hideSingleSelectionRadioButtonAndUseDotInstead,
	                                             boolean allowMultiSelectOnParentElements, boolean disableCrossSubSelection)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("single_select", isSingleSelection);
		bundle.putBoolean("bottom_spacer", withBottomSpacer);
		bundle.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadioButtonAndUseDotInstead);
		bundle.putBoolean("is_showing_all_in_elements", allowMultiSelectOnParentElements);
		bundle.putBoolean("disable_cross_sub_selection", disableCrossSubSelection);

		TreePickerFragment treePickerFragment = new TreePickerFragment();
		treePickerFragment.setArguments(bundle);

		return treePickerFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			items = savedInstanceState.getParcelableArrayList("items");
			List<TreeItem> savedFiltered = savedInstanceState.getParcelableArrayList("filtered_items");
			// Starts unfiltered. When the saved filtered list is smaller, it is rebuilt from the
			// restored items, matched by id through equals, so both lists hold the same instances
			// whose checked flags the adapter changes. Example: items [A,B,C] and saved filter [B]
			// gives 1 ≠ 3, so filteredItems becomes [B] taken from items.
			filteredItems = items;
			if (items != null && savedFiltered != null && savedFiltered.size() != items.size())
			{
				filteredItems = new ArrayList<>();
				for (TreeItem item : items)
				{
					if (savedFiltered.contains(item))
						filteredItems.add(item);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ViewBinder binder = ViewBinder.inflate(R.layout.fragment_tree_picker, inflater, container);

		RecyclerView recyclerView = (RecyclerView) binder.findView(com.zendelix.showcase.R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new ScrollRequest(
				DividerConfig.builder()
						.setOrientation(1)
						.setShowTop(true)
						.build(getContext())));

		boolean isShowingAllInElements = getArguments() != null && getArguments().getBoolean("is_showing_all_in_elements", false);
		boolean disableCrossSubSelection = getArguments() != null && getArguments().getBoolean("disable_cross_sub_selection", false);
		boolean isSingleSelection = getArguments() != null && getArguments().getBoolean("single_select", false);
		boolean hideSingleSelectionRadioButtonAndUseDotInstead = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);
		// The adapter is rebuilt each time the view is created; this::notifySelection sends its
		// click callbacks through the fragment's listener.
		recyclerView.setAdapter(adapter = new TreeAdapter(isSingleSelection, hideSingleSelectionRadioButtonAndUseDotInstead,
			isShowingAllInElements, disableCrossSubSelection, this::notifySelection));

		// Items that arrived before the view existed, through setItems or restored state, are
		// pushed to the new adapter here.
		if (items != null)
			refreshAdapter();

		View rootView = binder.getRoot();
		boolean withBottomSpacer = getArguments() != null && getArguments().getBoolean("bottom_spacer", false);
		// Adds 60dp of bottom padding, converted to pixels for the current display density.
		if (withBottomSpacer) {
			rootView.setPadding(0, 0, 0,
				DisplayUtils.dpToPx(requireContext(), 60.0f));
		}

		return rootView;
	}

	/**
	 * The adapter passes a selection collected only from the shown top-level items. When items is
	 * known, the selection is collected again from the full list, so checked leaves under
	 * top-level items hidden by the filter are still reported.
	 */
	private void notifySelection(TreeItem item, boolean isSelected, List<TreeItem> allSelectedItems)
	{
		OnChildSelectionListener l = listener;
		if (l != null)
			l.onChildSelectionChanged(item, isSelected,
				items != null && adapter != null ? adapter.collectSelected(items) : allSelectedItems);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved only once items are set. The lists are copied into ArrayLists because the bundle
		// stores ArrayLists. Each item's children and checked flags are written inside its parcel.
		if (items != null)
		{
			outState.putParcelableArrayList("items", new ArrayList<>(items));
			outState.putParcelableArrayList("filtered_items", new ArrayList<>(filteredItems));
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Collects checked leaves from the full item list when it exists, so leaves hidden by a filter
	 * are included.
	 */
	public List<TreeItem> getSelectedItems()
	{
		return items != null ? adapter.collectSelected(items) : adapter.getSelectedItems();
	}

	/**
	 * Lets the next setItems call take effect. The adapter is not refreshed here, so it keeps
	 * showing the old rows until new items are set.
	 */
	public void clearItems()
	{
		this.items = null;
		this.filteredItems = null;
	}

	/**
	 * Ignored while items are already set; call clearItems first to replace them. The list is kept
	 * by reference, not copied.
	 */
	public void setItems(List<TreeItem> items)
	{
		if (this.items == null)
		{
			this.items = items;
			this.filteredItems = items;
			refreshAdapter();
		}
	}

	private void refreshAdapter()
	{
		if (adapter != null)
		{
			adapter.setItems(filteredItems);
		}
	}

	/**
	 * Matches a case-insensitive substring against top-level names only; children are not
	 * searched. Null or empty text restores the full list. Example: "ak" keeps "Lakes" and drops
	 * "Rivers".
	 */
	public void filter(String filterText)
	{
		if (filterText != null && filterText.length() > 0)
		{
			filteredItems = new ArrayList<>();
			filterText = filterText.toLowerCase();

			for (TreeItem item : items)
			{
				if (item.name != null && item.name.toLowerCase().contains(filterText))
				{
					filteredItems.add(item);
				}
			}
		}
		else
		{
			filteredItems = items;
		}

		refreshAdapter();
	}

	public interface OnChildSelectionListener
	{
		void onChildSelectionChanged(TreeItem item, boolean isSelected, List<TreeItem> allSelectedItems);
	}

	/**
	 * Keeps the roots in allItems and the flattened rows in visibleItems. Expand and collapse edit
	 * visibleItems in place and send matching range notifications, so the rows stay in line with
	 * the list.
	 */
	static class TreeAdapter extends RecyclerView.Adapter<TreeItemViewHolder>
	{

		private boolean singleSelect;
		private boolean hideRadioButton;
		private boolean showAllInElements;
		private boolean disableCrossSubSelection;
		private List<TreeItem> allItems;
		/**
		 * Rows in depth-first order: each expanded parent is followed by its shown descendants.
		 * Indices here are adapter positions.
		 */
		private List<TreeItem> visibleItems;
		private OnChildSelectionListener listener;

		TreeAdapter(boolean singleSelect, boolean hideRadioButton, boolean showAllInElements, boolean disableCrossSubSelection, OnChildSelectionListener listener)
		{
			init(singleSelect, hideRadioButton, showAllInElements, disableCrossSubSelection, listener);
		}

		private void init(boolean singleSelect, boolean hideRadioButton, boolean showAllInElements, boolean disableCrossSubSelection, OnChildSelectionListener listener)
		{
			this.allItems = new ArrayList<>();
			this.visibleItems = new ArrayList<>();
			this.listener = listener;
			this.singleSelect = singleSelect;
			this.hideRadioButton = hideRadioButton;
			this.showAllInElements = showAllInElements;
			this.disableCrossSubSelection = disableCrossSubSelection;
		}

		/**
		 * Rebuilds every row from scratch and re-expands each parent whose checked flag is set, so
		 * expansion survives filtering and restore.
		 */
		public void setItems(List<TreeItem> items)
		{
			allItems.clear();
			allItems.addAll(items);
			visibleItems.clear();
			for (TreeItem item : allItems)
			{
				addVisibleItem(item);
			}
			notifyDataSetChanged();
		}

		private List<TreeItem> getSelectedItems()
		{
			return collectSelected(allItems);
		}

		/**
		 * Recurses into every parent, expanded or not, and collects only checked leaves; parents'
		 * own flags are ignored. Example: a root with a checked leaf a and a collapsed parent P
		 * holding a checked leaf b gives [a, b].
		 */
		private List<TreeItem> collectSelected(List<TreeItem> items)
		{
			List<TreeItem> selected = new ArrayList<>();
			for (TreeItem item : items)
			{
				if (item.hasChildren())
				{
					selected.addAll(collectSelected(item.getChildren()));
				}
				else
				{
					if (item.isChecked())
					{
						selected.add(item);
					}
				}
			}
			return selected;
		}

		/**
		 * Example: root R expanded with children x and y gives rows R, x, y; if R is collapsed,
		 * only R is added.
		 */
		private void addVisibleItem(TreeItem item)
		{
			visibleItems.add(item);

			if (item.hasChildren() && item.isChecked())
			{
				// Item has children and is expanded.
				for (TreeItem child : item.getChildren())
				{
					addVisibleItem(child);
				}
			}
		}

		/**
		 * Inserts only the direct children, because collapse clears the expanded flag on every
		 * nested parent beforehand.
		 */
		private void expand(TreeItem item, int position)
		{
			item.setChecked(true);
			int insertionPoint = position + 1;
			visibleItems.addAll(insertionPoint, item.getChildren());
			notifyItemRangeInserted(insertionPoint, item.getChildren().size());
		}

		/**
		 * Nested expanded parents are collapsed first, so that the rows left below this item are
		 * exactly its direct children. By the time child i is handled, earlier siblings are
		 * already collapsed, so child i sits at position + 1 + i. Example: a parent at row 4 with
		 * c0 and c1, where c1 is expanded with 3 leaves: collapse(c1, 6) removes rows 7–9, then
		 * rows 5–6 are removed.
		 */
		private void collapse(TreeItem item, int position)
		{
			for (int i = 0; i < item.getChildren().size(); ++i)
			{
				TreeItem child = item.getChildren().get(i);
				if (child.hasChildren() && child.isChecked())
				{
					collapse(child, position + 1 + i);
				}
			}
			item.setChecked(false);

			int startPoint = position + 1;
			visibleItems.subList(startPoint, startPoint + item.getChildren().size()).clear();
			notifyItemRangeRemoved(startPoint, item.getChildren().size());
		}

		/**
		 * Rebinds each row equal to item (same id) and then, recursively, its ancestors, so parent
		 * dots update. When showAllInElements is set, the scan continues after a match so every
		 * row with that id refreshes.
		 */
		private void refreshItem(TreeItem item)
		{
			if (item != null)
			{
				for (int i = 0; i < visibleItems.size(); ++i)
				{
					if (item.equals(visibleItems.get(i)))
					{
						notifyItemChanged(i);
						refreshItem(item.getParent());
						if (!showAllInElements)
						{
							break;
						}
					}
				}
			}
		}

		@Override
		public TreeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// View type 1 is a leaf and 2 is a parent, as returned by getItemViewType.
			if (viewType == 1)
			{
				// Child
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				if (singleSelect)
				{
					return new TreeItemViewHolder(inflater.inflate(R.layout.tree_picker_list_item_child_single_select, parent, false), hideRadioButton);
				}
				else
				{
					return new TreeItemViewHolder(inflater.inflate(R.layout.tree_picker_list_item_child_multi_select, parent, false));
				}
			}
			else
			{
				// Parent
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				return new TreeItemViewHolder(inflater.inflate(R.layout.tree_picker_list_item_parent, parent, false));
			}
		}

		@Override
		public void onBindViewHolder(final TreeItemViewHolder viewHolder, int position)
		{
			final TreeItem item = visibleItems.get(position);

			int itemDepth = item.getDepth();
			// Darkens the row by 12 per depth level: depth 0 gives 255 (white), depth 2 gives 231.
			int backgroundColor = 255 - itemDepth * 12;
			viewHolder.itemView.setBackgroundColor(Color.rgb(backgroundColor, backgroundColor, backgroundColor));

			viewHolder.label.setText(item.getName());

			if (getItemViewType(position) == 2)
			{
				// The dot shows whether any leaf below this parent is selected, even when the
				// branch is collapsed.
				if (item.hasSelectedDescendant())
					viewHolder.dot.setVisibility(View.VISIBLE);
				else
					viewHolder.dot.setVisibility(View.INVISIBLE);

				viewHolder.icon.setRotation(item.isChecked() ? 180 : 0);

				viewHolder.itemView.setOnClickListener((v) ->
				{
					// The rotation target is read before the toggle. getAdapterPosition is used
					// because the bound position can be stale after rows are inserted or removed
					// above.
					viewHolder.icon.animate().rotation(item.isChecked() ? 0 : 180).start();

					if (item.isChecked())
					{
						collapse(item, viewHolder.getAdapterPosition());
					}
					else
					{
						expand(item, viewHolder.getAdapterPosition());
					}
				});
			}
			else
			{
				if (item.getImageUrl() != null)
				{
					viewHolder.icon.setVisibility(View.VISIBLE);
					// Any colour other than opaque white is painted behind the image.
					if (item.getColor() != 0xFFFFFFFF)
						viewHolder.icon.setBackgroundColor(item.getColor());

					OAGlide
							.with(viewHolder.icon.getContext())
							.load(OAImage.builder(item.getImageUrl()).build())
							.priority(Priority.LOW)
							.into(viewHolder.icon);
				}
				else
				{
					viewHolder.icon.setVisibility(View.GONE);
				}

				viewHolder.checkBox.setChecked(item.isChecked());

				// The dot is only changed when the radio button is hidden; otherwise it is left as
				// it is.
				if (hideRadioButton && item.isChecked())
				{
					viewHolder.dot.setVisibility(View.VISIBLE);
				}
				else if (hideRadioButton)
				{
					viewHolder.dot.setVisibility(View.INVISIBLE);
				}

				viewHolder.itemView.setOnClickListener((v) ->
				{
					// In single-select mode, clicking a checked leaf keeps it checked but still
					// reports it to the listener.
					if (singleSelect && item.isChecked())
					{
						// The item is already checked, don't uncheck it on click.
						if (singleSelect && item.isChecked())
						{
							if (listener != null)
							{
								listener.onChildSelectionChanged(item, item.isChecked(), getSelectedItems());
							}
						}
					}
					else
					{
						item.setChecked(!item.isChecked());

						// List of items that changed state. This is so we can update the UI properly.
						List<TreeItem> notify = new ArrayList<>();
						notify.add(item);

						// Checking a leaf unchecks every selected leaf under a different parent
						// object. Example: a1 under A and b1 under B are checked; checking a2
						// unchecks b1 and keeps a1. Only leaves reachable from the shown items are
						// considered.
						if (disableCrossSubSelection && item.isChecked())
						{
							List<TreeItem> selectedItems = getSelectedItems();
							for (TreeItem potentialUncheck : selectedItems)
							{
								if (potentialUncheck.getParent() != item.getParent())
								{
									potentialUncheck.setChecked(false);
									notify.add(potentialUncheck);
								}
							}
						}

						// In single-select mode, uncheck every other selected item.
						if (singleSelect && item.isChecked())
						{
							for (TreeItem t : getSelectedItems())
							{
								if (t != item)
								{
									t.setChecked(false);
									notify.add(t);
								}
							}
						}

						// Exclusive leaves: checking one unchecks its siblings with a different
						// name, and checking a non-exclusive leaf unchecks its exclusive siblings.
						// Siblings are matched by name, not by reference.
						if (showAllInElements && item.isExclusive() && item.isChecked() && item.getParent() != null)
						{
							for (TreeItem t : item.getParent().getChildren())
							{
								if (!t.getName().equals(item.getName()) && item.isChecked())
								{
									t.setChecked(false);
									notify.add(t);
								}
							}
						}
						else if (showAllInElements && !item.isExclusive() && item.isChecked() && item.getParent() != null)
						{
							for (TreeItem t : item.getParent().getChildren())
							{
								if (t.isExclusive() && item.isChecked())
								{
									t.setChecked(false);
									notify.add(t);
								}
							}
						}

						// Update UI
						for (TreeItem t : notify)
						{
							// Rebinds each changed row plus its ancestor rows, so parent dots
							// match the new selection.
							refreshItem(t);
						}

						if (listener != null)
						{
							// Passes the selection from this adapter's items; the fragment's
							// notifySelection replaces it with one collected from the full list.
							listener.onChildSelectionChanged(item, item.isChecked(), getSelectedItems());
						}
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			TreeItem item = visibleItems.get(position);
			if (item.hasChildren())
			{
				return 2;
			}
			else
			{
				return 1;
			}
		}

		@Override
		public int getItemCount()
		{
			return visibleItems.size();
		}

	}

	/**
	 * Looks up its child views by id once. A layout without one of those ids leaves that field
	 * null.
	 */
	static class TreeItemViewHolder extends RecyclerView.ViewHolder
	{

		private CompoundButton checkBox;
		private ImageView icon;
		private TextView label;
		private View dot;

		private boolean hideCheckBox;

		TreeItemViewHolder(View itemView)
		{
			super(itemView);
			bindViews(itemView, false);
		}

		TreeItemViewHolder(View itemView, boolean hideCheckbox)
		{
			super(itemView);
			bindViews(itemView, hideCheckbox);
		}

		private void bindViews(View itemView, boolean hideCheckbox)
		{
			this.icon = itemView.findViewById(com.zendelix.showcase.R.id.image);
			this.label = itemView.findViewById(com.zendelix.showcase.R.id.text);
			this.checkBox = itemView.findViewById(R.id.compound_button);
			this.hideCheckBox = hideCheckbox;
			this.dot = itemView.findViewById(R.id.dot);

			// Only the single-select leaf holder can be built with hiding turned on.
			if (hideCheckBox)
			{
				checkBox.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Tree node that is parcelled with its subtree. The constructors and the parcel constructor
	 * set each child's parent link. The checked flag means "expanded" on parents and "selected" on
	 * leaves.
	 */
	public static class TreeItem implements Parcelable
	{

		public static final Creator<TreeItem> CREATOR = new Creator<TreeItem>()
		{
			@Override
			public TreeItem createFromParcel(Parcel source)
			{
				return new TreeItem(source);
			}

			@Override
			public TreeItem[] newArray(int size)
			{
				return new TreeItem[size];
			}
		};

		private final String name;
		private final String id;
		private final String subtitle;
		private final String imageUrl;
		private final int color;
		private boolean checked;
		private boolean exclusive;
		private final List<TreeItem> children;

		private TreeItem parent;

		public TreeItem(String name, String id, String imageUrl, int color, List<TreeItem> children)
		{
			this.name = name;
			this.id = id;
			this.subtitle = null;
			this.imageUrl = imageUrl;
			this.color = color;
			this.children = CollectionUtils.safeCopy(children);
			this.checked = false;
			this.exclusive = false;
			// An item placed under two parents keeps a link only to the last one built.
			for (TreeItem item : this.children)
			{
				item.parent = this;
			}
		}

		public TreeItem(String name, String id, String subtitle, String imageUrl, int color, List<TreeItem> children)
		{
			this.name = name;
			this.id = id;
			this.subtitle = subtitle;
			this.imageUrl = imageUrl;
			this.color = color;
			this.children = CollectionUtils.safeCopy(children);
			this.checked = false;
			this.exclusive = false;
			for (TreeItem item : this.children)
			{
				item.parent = this;
			}
		}

		public TreeItem getParent()
		{
			return parent;
		}

		/**
		 * Counts parent links up to the root: a root gives 0, its child 1, a grandchild 2.
		 */
		public int getDepth()
		{
			int depth = -1;
			TreeItem t = this;
			while (t != null)
			{
				++depth;
				t = t.getParent();
			}
			return depth;
		}

		public boolean isChecked()
		{
			return checked;
		}

		public boolean isExclusive()
		{
			return this.exclusive;
		}

		/**
		 * Searches depth first and stops at the first checked leaf. Parents' own flags are
		 * ignored, and an item with no children returns false.
		 */
		public boolean hasSelectedDescendant()
		{
			boolean anyChildSelected = false;

			for (TreeItem child : children)
			{
				if (child.hasChildren())
				{
					anyChildSelected = child.hasSelectedDescendant();
					if (anyChildSelected)
						break;
				}
				else
				{
					if (child.isChecked())
					{
						anyChildSelected = true;
						break;
					}
				}
			}

			return anyChildSelected;
		}

		public List<TreeItem> getChildren()
		{
			return children;
		}

		public boolean hasChildren()
		{
			return (children != null && !children.isEmpty());
		}

		public String getId()
		{
			return id;
		}

		/** Adds this item to the tour's properties when checked, else removes it (matched by name). */
		public void applyTo(Tour.Builder builder, boolean checked)
		{
			// Works on a copy of the builder's properties. Tags whose name equals this item's id
			// are removed, and a null id removes nothing. Example: [x, y] with id "y" and checked
			// false gives [x]; an empty result is stored as null.
			List<Tag> properties = builder.getProperties() != null ? new ArrayList<>(builder.getProperties()) : new ArrayList<>();
			properties.removeIf(tag -> id != null && id.equals(tag.getName()));
			if (checked)
			{
				properties.add(Tag.builder().name(id).title(name).build());
			}
			builder.properties(properties.isEmpty() ? null : properties);
		}

		public String getSubtitle()
		{
			return subtitle;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// The write order must match the read order in the parcel constructor; children are
			// written recursively through writeTypedList.
			dest.writeString(this.name);
			dest.writeString(this.id);
			dest.writeString(this.subtitle);
			dest.writeString(this.imageUrl);
			dest.writeInt(this.color);
			dest.writeTypedList(this.children);
			dest.writeByte((byte) (this.checked ? 1 : 0));
			dest.writeByte((byte) (this.exclusive ? 1 : 0));
		}

		TreeItem(Parcel in)
		{
			this.name = in.readString();
			this.id = in.readString();
			this.subtitle = in.readString();
			this.imageUrl = in.readString();
			this.color = in.readInt();
			// Children are rebuilt recursively through CREATOR. Parent links are not written, so
			// they are set again here; a top-level item's parent stays null.
			this.children = in.createTypedArrayList(TreeItem.CREATOR);
			this.checked = in.readByte() != 0;
			this.exclusive = in.readByte() != 0;

			if (this.children != null)
			{
				for (TreeItem t : this.children)
				{
					t.parent = this;
				}
			}
		}

		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}

		public void setExclusive(boolean exclusive)
		{
			this.exclusive = exclusive;
		}

		public String getImageUrl()
		{
			return imageUrl;
		}

		public int getColor()
		{
			return color;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality and hashCode use only the id, so two items with the same id but different
			// names are equal, and two null ids are equal. refreshItem and the restore in onCreate
			// rely on this.
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TreeItem treeItem = (TreeItem) o;
			return Objects.equals(id, treeItem.id);
		}

		@Override
		public int hashCode()
		{
			return id != null ? id.hashCode() : 0;
		}

	}

}
