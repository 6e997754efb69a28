/*
 * Manages the app's navigation menus and builds the screen fragment for each menu item. Each
 * registered item is tied, through its resource entry name, to a string array: the first entry is
 * the item's type and the second, when present, is a JSON config. registerMenu stores each menu
 * and hides items with unknown types. The lookup, visibility and title methods then walk the
 * stored menus in registration order. createFragment turns an item's type and config into a
 * ModuleFragment whose arguments carry the title, a bottom-bar flag and icon ids, and listeners
 * hear about visibility changes one menu at a time.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.ContainerModuleFragment;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.GenericItemsFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.CategoryTreeFragment;
import com.zendelix.showcase.modules.ListMapModuleFragment;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.PrivacySettingsFragment;
import com.zendelix.showcase.modules.RecommendedChallengesFragment;
import com.zendelix.showcase.modules.SearchResultsFragment;
import com.zendelix.showcase.modules.TourPlannerFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.modules.AdditionalMapDataModule;
import com.zendelix.showcase.modules.ProjectPageFragment;
import com.zendelix.showcase.settings.SettingsFragment3;

import com.zendelix.showcase.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NavigationMenuManager {

    /**
     * Callback run by updateItemVisibility when at least one item in a menu actually changed
     * visibility; it receives that whole menu, not the changed item.
     */
    public interface MenuUpdateListener {

        void onMenuUpdated(@NonNull Menu menu);

    }

    private final Context context;
    /**
     * Registered menus keyed by menu resource id; insertion order is kept, so scans over all menus
     * return the match from the earliest registered menu.
     */
    private final LinkedHashMap<Integer, Menu> menus;
    /**
     * Same keys as menus, but these menus are built on their own from each resource id and never
     * retitled, so setItemTitle can read the original titles from them.
     */
    private final LinkedHashMap<Integer, Menu> defaultMenus;
    private final List<MenuUpdateListener> listeners;
    /**
     * Used only by the "search" branch of buildFragment when the item is not on the bottom bar;
     * setMapHost has to be called before that branch runs.
     */
    private ModuleFragment.MapHost itemSource;

    public NavigationMenuManager(@NonNull Context context) {
        this.context = context;
        this.menus = new LinkedHashMap<>();
        this.defaultMenus = new LinkedHashMap<>();
        this.listeners = new ArrayList<>();
    }

    /**
     * The contains check keeps one listener from being called twice for the same update.
     */
    void addListener(@NonNull MenuUpdateListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    void setMapHost(ModuleFragment.MapHost itemSource) {
        this.itemSource = itemSource;
    }

    /**
     * Returns the first enabled and visible item, across menus in registration order, whose
     * normalized type equals type. Because "map" is normalized to "search", an item declared as
     * "map" is found by passing "search", and passing "map" matches nothing. Items with no
     * matching array resource are skipped; the result is null when nothing matches.
     */
    MenuItem findMenuItem(@NonNull String type) {
        for (Menu menu : menus.values()) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item != null && item.isEnabled() && item.isVisible()) {
                    // 0 means no string array shares the item's resource name, so the item has no
                    // type.
                    int resId = getItemArrayId(item.getItemId());
                    if (resId != 0) {
                        String[] values = context.getResources().getStringArray(resId);
                        if (normalizeType(values[0]).equals(type)) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    // items of type "map" are handled as "search"
    private String normalizeType(String type) {
        return (type != null && type.equals("map")) ? "search" : type;
    }

    /**
     * Sets both visibility and the enabled flag of every item of the given type. With json null,
     * all such items change. With json given, only items whose second array entry parses to an
     * equal ObjectNode change, and items without a second entry never match. Listeners are called
     * once per menu, and only when some item's visibility really flipped.
     */
    void updateItemVisibility(@NonNull String type, @Nullable ObjectNode json, boolean isVisible) {
        for (Menu menu : menus.values()) {
            // Reset for each menu, so each menu's listener call depends only on its own items.
            boolean itemsUpdated = false;
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item != null) {
                    int resId = getItemArrayId(item.getItemId());
                    if (resId != 0) {
                        String[] values = context.getResources().getStringArray(resId);
                        String menuType = normalizeType(values[0]);
                        if (menuType != null && menuType.equals(type)) {
                            if (json != null) {
                                if (values.length > 1) {
                                    ObjectNode menuConfig = parseJson(values[1]);
                                    // ObjectNode equality compares fields by name and value, so
                                    // key order in the resource string does not matter:
                                    // '{"a":1,"b":2}' equals a node built with b before a.
                                    if (json.equals(menuConfig)) {
                                        // Checked before the setters run so the flag compares the
                                        // old state against the requested one.
                                        if (item.isVisible() != isVisible) {
                                            itemsUpdated = true;
                                        }
                                        item.setVisible(isVisible);
                                        // Enabled always follows visibility, which also hides the
                                        // item from findMenuItem, since that method needs both
                                        // flags.
                                        item.setEnabled(isVisible);
                                    }
                                }
                            } else {
                                if (item.isVisible() != isVisible) {
                                    itemsUpdated = true;
                                }
                                item.setVisible(isVisible);
                                item.setEnabled(isVisible);
                            }
                        }
                    }
                }
            }
            // A menu whose items were already in the requested state produces no callback.
            if (itemsUpdated) {
                for (MenuUpdateListener listener : listeners) {
                    if (listener != null) {
                        listener.onMenuUpdated(menu);
                    }
                }
            }
        }
    }

    /**
     * A non-null title is applied to every item of the type in every menu, including hidden or
     * disabled ones. A null title restores the original title from the default menu under the same
     * resource key, found by item id. If no such default item exists, the current title is left
     * unchanged.
     */
    void setItemTitle(@NonNull String type, @Nullable String title) {
        for (Map.Entry<Integer, Menu> menuEntry : menus.entrySet()) {
            Menu menu = menuEntry.getValue();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item != null) {
                    int resId = getItemArrayId(item.getItemId());
                    if (resId != 0) {
                        String[] values = context.getResources().getStringArray(resId);
                        String menuType = normalizeType(values[0]);
                        if (menuType != null && menuType.equals(type)) {
                            if (title == null) {
                                // restore the title of the originally inflated menu
                                Menu defaultMenu = defaultMenus.get(menuEntry.getKey());
                                MenuItem defaultItem = (defaultMenu != null) ? defaultMenu.findItem(item.getItemId()) : null;
                                if (defaultItem != null) {
                                    item.setTitle(defaultItem.getTitle());
                                }
                            } else {
                                item.setTitle(title);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only items that are enabled and visible at registration are examined. Those with a known
     * type get a default icon if they have none. Those with an unknown type are disabled and
     * hidden, so findMenuItem never returns them. Items without a matching array are left as they
     * are. Registering the same menuResId again replaces both stored menus.
     */
    void registerMenu(int menuResId, @NonNull Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isEnabled() && item.isVisible()) {
                int resId = getItemArrayId(item.getItemId());
                if (resId != 0) {
                    String[] values = context.getResources().getStringArray(resId);
                    // Normalization runs first, so a "map" item is checked and given an icon as
                    // "search".
                    String type = normalizeType(values[0]);
                    if (isKnownType(type)) {
                        setDefaultIcon(item, type);
                    } else {
                        item.setEnabled(false);
                        item.setVisible(false);
                    }
                }
            }
        }
        menus.put(menuResId, menu);
        // Built separately from the menu passed in, so title changes made later on the registered
        // menu do not reach it.
        Menu defaultMenu = new SpeedDialMenuBuilder(context).setMenuResId(menuResId).build();
        defaultMenus.put(menuResId, defaultMenu);
    }

    // the string array with the item's type and config has the same resource name as the menu item
    private int getItemArrayId(int menuItemId) {
        // Example: an item whose id has entry name "foo" is paired with the array resource named
        // "foo" in the app package; getIdentifier yields 0 when there is none.
        String idName = context.getResources().getResourceEntryName(menuItemId);
        return context.getResources().getIdentifier(idName, "array", context.getPackageName());
    }

    /**
     * Types accepted by registerMenu; each has a case in buildFragment except "map", which reaches
     * buildFragment normalized to "search".
     */
    private boolean isKnownType(@NonNull String type) {
        switch (type) {
            case "web_page":
            case "submenu":
            case "map":
            case "content_types":
            case "discover_page":
            case "ooi_details":
            case "search":
            case "community":
            case "track_recorder":
            case "challenges_page":
            case "route_planner":
            case "portal_pages":
            case "avalanche_reports":
            case "settings":
            case "project_baskets":
            case "category_tree":
            case "snippets":
                return true;
            default:
                return false;
        }
    }

    private void setDefaultIcon(@NonNull MenuItem item, @NonNull String type) {
        // An icon already set in the menu resource is kept.
        if (item.getIcon() == null) {
            @DrawableRes int iconResId = getIconResource(type);
            if (iconResId != 0) {
                item.setIcon(iconResId);
            }
        }
    }

    /**
     * Only four types have a default drawable; every other type returns 0, which setDefaultIcon
     * treats as no icon.
     */
    private @DrawableRes int getIconResource(@NonNull String type) {
        switch (type) {
            case "discover_page":
                return R.drawable.ic_main_menu_marker;
            case "search":
            case "map":
                return R.drawable.ic_main_menu_map;
            case "community":
                return R.drawable.ic_main_menu_user;
            case "track_recorder":
                return R.drawable.ic_main_menu_record;
        }
        return 0;
    }

    /**
     * Returns null for null or empty input and for text that fails to parse, where the exception
     * is printed instead of thrown. A new ObjectMapper is created on each call.
     */
    private @Nullable ObjectNode parseJson(@Nullable String json) {
        ObjectNode result = null;
        if (json != null && !json.isEmpty()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                result = (ObjectNode) mapper.readTree(json);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the first registered menu that contains the id. If that menu's item has no array
     * resource, the search moves on to the next menu. The second array entry is parsed as config,
     * and the result is null when no menu holds the id.
     */
    @Nullable ModuleFragment createFragment(int menuItemId) {
        for (Menu menu : menus.values()) {
            MenuItem item = menu.findItem(menuItemId);
            if (item != null) {
                int arrayId = getItemArrayId(item.getItemId());
                if (arrayId == 0) {
                    continue;
                }

                String[] values = context.getResources().getStringArray(arrayId);
                String type = normalizeType(values[0]);
                ObjectNode config = parseJson(values[1]);
                return createFragmentForMenuItem(item, type, config);
            }
        }
        return null;
    }

    boolean isSearchItem(int menuItemId) {
        // Compares the normalized type, so an item declared as "map" also counts as a search item.
        return "search".equals(getItemType(menuItemId));
    }

    /**
     * Checks only the menu registered under the bottom bar resource id; it is false until that
     * menu is registered.
     */
    boolean isBottomBarItem(int menuItemId) {
        Menu bottomMenu = menus.get(com.zendelix.showcase.R.menu.appbuilder__menu__bottom_bar);
        return (bottomMenu != null) && (bottomMenu.findItem(menuItemId) != null);
    }

    /**
     * Matches by type, not by id. An item of type "search" in another menu resolves to the first
     * bottom-bar item of type "search". Returns null when the id has no type or no bottom-bar item
     * shares it.
     */
    @Nullable MenuItem findBottomBarItem(int menuItemId) {
        String itemType = getItemType(menuItemId);
        if (itemType == null) return null;

        Menu bottomMenu = menus.get(com.zendelix.showcase.R.menu.appbuilder__menu__bottom_bar);
        for (int i = 0; i < bottomMenu.size(); i++) {
            MenuItem bottomItem = bottomMenu.getItem(i);
            if (bottomItem != null && itemType.equals(getItemType(bottomItem.getItemId()))) {
                return bottomItem;
            }
        }
        return null;
    }

    /**
     * When several registered menus hold the same id, the earliest registered one wins.
     */
    @Nullable MenuItem findItemById(int menuItemId) {
        for (Menu menu : menus.values()) {
            final MenuItem menuItem = menu.findItem(menuItemId);
            if (menuItem != null) {
                return menuItem;
            }
        }
        return null;
    }

    /**
     * Null when no registered menu holds the id or the item has no array resource; otherwise the
     * normalized first array entry.
     */
    @Nullable String getItemType(int menuItemId) {
        MenuItem menuItem = findItemById(menuItemId);
        if (menuItem != null) {
            int arrayId = getItemArrayId(menuItem.getItemId());
            if (arrayId == 0) {
                return null;
            }

            String[] values = context.getResources().getStringArray(arrayId);
            return normalizeType(values[0]);
        }

        return null;
    }

    /**
     * Finds the item by id among the top-level items of the bottom bar, main and activities menus.
     * It derives drawable names from the menu key and the item's zero-based position. Example: the
     * third item of the main menu (j = 2) gives "menu__main__2__icon" and
     * "menu__main__2__icon_selected". Returns the plain and selected ids in that order, or null
     * when the id is in none of the three menus.
     */
    private int[] getMenuIcons(MenuItem menuItem) {
        Menu bottomMenu = menus.get(com.zendelix.showcase.R.menu.appbuilder__menu__bottom_bar);
        Menu mainMenu = menus.get(com.zendelix.showcase.R.menu.appbuilder__menu__main);
        Menu activitiesMenu = menus.get(com.zendelix.showcase.R.menu.appbuilder__menu__activities);

        Map<String, Menu> menusMap = new HashMap<>();
        menusMap.put("bottom_bar", bottomMenu);
        menusMap.put("main", mainMenu);
        menusMap.put("activities", activitiesMenu);

        for (Map.Entry<String, Menu> mapValue : menusMap.entrySet()) {
            String mapKey = mapValue.getKey();
            Menu menu = mapValue.getValue();
            for (int j = 0; j < menu.size(); j++) {
                int menuId = menu.getItem(j).getItemId();
                if (menuId == menuItem.getItemId()) {
                    String iconName = "menu__"
                            .concat(mapKey).concat("__")
                            .concat(Integer.toString(j))
                            .concat("__icon");

                    @DrawableRes int iconId = ResourceUtils.getResourceId(context, iconName, "drawable");
                    @DrawableRes int iconIdSelected = ResourceUtils.getResourceId(context, iconName.concat("_selected"), "drawable");

                    return new int[]{iconId, iconIdSelected};
                }
            }
        }
        return null;
    }

    private ModuleFragment createFragmentForMenuItem(@NonNull MenuItem menuItem, @NonNull String type,
                                                     @Nullable JsonNode config) {
        // Computed once and used both for building the fragment and for the argument flag.
        boolean isBottomBarItem = isBottomBarItem(menuItem.getItemId());
        ModuleFragment fragment = buildFragment(menuItem.getTitle().toString(), type, config, isBottomBarItem);
        // Extends the bundle that buildFragment set, then stores it again, so the bottom-bar flag
        // and icon ids sit next to the module's own arguments.
        Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            arguments.putBoolean("module_is_bottom_bar_item", isBottomBarItem);
            final int[] icons = getMenuIcons(menuItem);
            // An icon id of 0 is treated as no drawable, and its key is not put at all.
            if (icons != null && icons[0] != 0) {
                arguments.putInt("module_menu_item_icon", icons[0]);
            }
            if (icons != null && icons[1] != 0) {
                arguments.putInt("module_menu_item_icon_selected", icons[1]);
            }
            fragment.setArguments(arguments);
        } else {
            throw new IllegalStateException("lookupFragment must create a fragment with arguments");
        }
        return fragment;
    }

    /**
     * Each branch starts from a bundle holding "module_title" and leaves it set as the fragment's
     * arguments. Branches whose factory already sets arguments copy those into the bundle with
     * putAll before storing it. The "submenu" case calls this method recursively for each child.
     * Unknown types yield null.
     */
    private ModuleFragment buildFragment(final String title, final String type, final JsonNode config,
                                         final boolean isOnBottomBar) {
        ModuleFragment fragment;
        Bundle args = new Bundle();
        args.putString("module_title", title);

        switch (type) {
            case "content_types": {
                fragment = AdditionalMapDataModule.onAddClicked();
                fragment.setArguments(args);
                break;
            }
            case "submenu": {
                List<GenericItemsFragment.Item> items = new ArrayList<>();

                // path returns a missing node for an absent key, and iterating it yields no
                // entries, so a submenu without "items" gets an empty list.
                JsonNode jsonItems = config != null ? config.path("items") : null;
                if (jsonItems != null) {
                    for (JsonNode entry : jsonItems) {
                        // Entries must be objects with textual "type" and "name"; any other entry
                        // is dropped silently.
                        if (entry.isObject() && entry.path("type").isTextual() && entry.path("name").isTextual()) {
                            String subItemType = entry.path("type").textValue();
                            String subItemTitle = entry.path("name").textValue();
                            // Children are always built as not on the bottom bar, so a child
                            // "search" uses the filtered branch and a child "web_page" may open as
                            // an intent.
                            ModuleFragment subItemFragment = buildFragment(subItemTitle, subItemType, entry.path("config"), false);
                            // unknown types yield no fragment and are skipped
                            if (subItemFragment != null) {
                                // Only the child's class and arguments are stored; the built child
                                // instance itself is discarded.
                                items.add(GenericItemsFragment.item(subItemTitle, null, subItemFragment.getClass(), subItemFragment.getArguments(), true));
                            }
                        }
                    }
                }

                args.putParcelableArray("items", items.toArray(new GenericItemsFragment.Item[items.size()]));
                fragment = new GenericItemsFragment();
                fragment.setArguments(args);
                break;
            }
            case "web_page": {
                // A config without "url" yields an empty string, which is still passed to the
                // intent factory.
                String url = (config != null) ? config.path("url").asText("") : "";
                Intent intent = IntentFactory.createUrlIntent(context, url);
                // A bottom-bar web page always uses a WebViewFragment, even when an intent exists
                // for the url.
                if (intent == null || isOnBottomBar) {
                    // without an intent for the url, or inside the bottom bar, show the page in a web view
                    fragment = new WebViewFragment();
                    args.putString("url", url);
                    fragment.setArguments(args);
                } else {
                    fragment = new ContainerModuleFragment();
                    args.putParcelable("intent", intent);
                    fragment.setArguments(args);
                }
                break;
            }
            case "discover_page": {
                fragment = new ProjectPageFragment();
                fragment.setArguments(args);
                break;
            }
            case "ooi_details": {
                // Falls back to the literal id "unknown" when config or "object_id" is missing.
                String objectId = (config != null) ? config.path("object_id").asText("unknown") : "unknown";
                args.putString("ooi_id", objectId);
                fragment = new OoiDetailFragment();
                fragment.setArguments(args);
                break;
            }
            case "search": {
                if (isOnBottomBar) {
                    // On the bottom bar the search starts with a null query and ignores the
                    // config's views and parameters.
                    fragment = SearchResultsFragment.newInstance((String) null);
                    // The title goes in first, so an argument with the same key from the factory's
                    // bundle overrides it.
                    args.putAll(fragment.getArguments());
                    fragment.setArguments(args);
                } else {
                    Set<ListMapModuleFragment.ViewMode> views = parseViews(config);

                    @NonNull FilterQueryX filter;
                    FilterQueryX.Builder filterBuilder = FilterQueryX.builder();
                    JsonNode parameters = (config != null) ? config.path("parameters") : null;
                    // The parameters are converted with the shared validating mapper, and null
                    // entries are removed. A MULTI_VALUE parameter adds its value to its name,
                    // while any other type sets its name's value. Example: two MULTI_VALUE
                    // parameters named "category" with values "a" and "b" both go into the filter.
                    if (parameters != null && parameters.isArray()) {
                        ObjectMapper validatingMapper = ObjectMappers.getSharedValidatingMapper();
                        TypeReference<List<Parameter>> listParameterType = new TypeReference<List<Parameter>>() {};
                        List<Parameter> filterParameters = validatingMapper.convertValue(parameters, listParameterType);
                        if (filterParameters != null) {
                            CollectionUtils.removeNulls(filterParameters);
                            for (Parameter parameter : filterParameters) {
                                if (parameter.getType() == Parameter.Type.MULTI_VALUE) {
                                    filterBuilder.addMultiValueParameterValue(parameter.getName(), parameter.getValue());
                                } else {
                                    filterBuilder.set(parameter.getName(), parameter.getValue());
                                }
                            }
                        }
                    }
                    filter = filterBuilder.build();

                    ListMapModuleFragment.ViewMode[] viewModes = views.toArray(new ListMapModuleFragment.ViewMode[0]);

                    MapBoxFragment.MapInteraction mapInteraction = null;
                    List<MapBoxFragment.MapInteraction> mapInteractions = new ArrayList<>();
                    // The collecting callback only fills the list if the host calls it before
                    // addMapResultListener returns. Otherwise mapInteraction stays null, and only
                    // the first collected interaction is used.
                    itemSource.addMapResultListener(mapInteractions::add);
                    if (!mapInteractions.isEmpty()) {
                        mapInteraction = mapInteractions.get(0);
                    }

                    fragment = SearchFragmentFactory.createSearchFragment(mapInteraction, filter, viewModes);
                    args.putAll(fragment.getArguments());
                    fragment.setArguments(args);
                }
                break;
            }
            case "community": {
                fragment = new MyPageModule();
                fragment.setArguments(args);
                break;
            }
            case "track_recorder": {
                fragment = TrackRecorderModuleFragment.newInstance(context);
                args.putAll(fragment.getArguments());
                fragment.setArguments(args);
                break;
            }
            case "challenges_page": {
                fragment = new RecommendedChallengesFragment();
                fragment.setArguments(args);
                break;
            }
            case "route_planner": {
                fragment = TourPlannerFragment.createDefault();
                args.putAll(fragment.getArguments());
                fragment.setArguments(args);
                break;
            }
            case "portal_pages": {
                // Used only to build the portal page urls, and cancelled once the items are built.
                OAX oax = new OAX(context);
                // Insertion order becomes list order, and keys are the localized titles, so two
                // identical titles would leave one entry.
                Map<String, ProjectModuleX.PortalPage> portalPages = new LinkedHashMap<>();
                portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_imprint), ProjectModuleX.PortalPage.IMPRINT);
                portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_privacy), ProjectModuleX.PortalPage.PRIVACY);
                portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_terms_and_conditions), ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS);
                portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_map_copyright), ProjectModuleX.PortalPage.MAP_COPYRIGHT);

                // Image handling appears only when the community flag is set. The three
                // payment-related pages appear only if the device is connected when the fragment
                // is built.
                if (context.getResources().getBoolean(com.zendelix.showcase.R.bool.community__enabled)) {
                    portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_image_handling), ProjectModuleX.PortalPage.IMAGE_HANDLING);
                }

                if (ConnectivityHelper.isConnected(context)) {
                    portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_customer_information), ProjectModuleX.PortalPage.CUSTOMER_INFORMATION);
                    portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_right_of_revocation), ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION);
                    portalPages.put(context.getString(com.zendelix.showcase.R.string.menu_terms_of_payment), ProjectModuleX.PortalPage.TERMS_OF_PAYMENT);
                }

                List<GenericItemsFragment.Item> items = new ArrayList<>();
                for (Map.Entry<String, ProjectModuleX.PortalPage> entry : portalPages.entrySet()) {
                    Bundle pageArgs = new Bundle();
                    pageArgs.putString("url", oax.projectX().portalPageUrl(entry.getValue()));
                    // The privacy page gets the same url arguments but opens in
                    // PrivacySettingsFragment instead of a web view.
                    if (entry.getValue() == ProjectModuleX.PortalPage.PRIVACY) {
                        items.add(GenericItemsFragment.item(entry.getKey(), null, PrivacySettingsFragment.class, pageArgs, false));
                    } else {
                        items.add(GenericItemsFragment.item(entry.getKey(), null, WebViewFragment.class, pageArgs, false));
                    }
                }

                args.putParcelableArray("items", items.toArray(new GenericItemsFragment.Item[items.size()]));
                fragment = new GenericItemsFragment();
                fragment.setArguments(args);
                oax.cancel();
                break;
            }
            case "avalanche_reports": {
                Set<ListMapModuleFragment.ViewMode> views = parseViews(config);

                // The query is built with no options, so it does not depend on the item's config;
                // only the views come from config.
                AvalancheReportQuery query = AvalancheReportQuery.builder().build();
                args.putAll(SnippetListFragment.addAdView()
                        .setAvalancheReportQuery(query, 2500)
                        .menus(new int[0])
                        .build());

                // When config lists no views, no navigation items are stored.
                if (views != null && !views.isEmpty()) {
                    ListMapModuleFragment.putNavigationItems(args, "navigation_view_items", views);
                }

                fragment = new ListMapModuleFragment();
                fragment.setArguments(args);
                break;
            }
            case "settings": {
                fragment = new SettingsFragment3();
                fragment.setArguments(args);
                break;
            }
            case "snippets": {
                Set<ListMapModuleFragment.ViewMode> views = parseViews(config);
                // get, unlike path, returns null for an absent key. Each id is taken with asText,
                // so a numeric id becomes its decimal string.
                JsonNode rawObjectIds = (config != null) ? config.get("object_ids") : null;

                List<String> objectIds = new ArrayList<>();
                if (rawObjectIds != null) {
                    for (JsonNode objectId : rawObjectIds) {
                        objectIds.add(objectId.asText());
                    }
                }

                // An empty views set gives an empty array of view modes.
                ListMapModuleFragment.ViewMode[] viewModes = views.toArray(new ListMapModuleFragment.ViewMode[0]);
                ListMapModuleFragment listMapModuleFragment = ListMapModuleFragment.Companion
                        .newInstanceWithItems(title, false, viewModes, SnippetListFragment.addAdView().ids(objectIds));

                args.putAll(listMapModuleFragment.getArguments());
                listMapModuleFragment.setArguments(args);

                fragment = listMapModuleFragment;
                break;
            }
            case "project_baskets": {
                // Falls back to RECOMMENDED when config is null or Selection.from yields null for
                // the "selection" text.
                ProjectBasketsQuery.Selection value = (config != null)
                        ? ProjectBasketsQuery.Selection.from(config.path("selection").asText(""))
                        : null;
                if (value == null) {
                    value = ProjectBasketsQuery.Selection.RECOMMENDED;
                }

                // Project baskets always show the list view only, whatever the config says.
                Set<ListMapModuleFragment.ViewMode> views = new LinkedHashSet<>();
                views.add(ListMapModuleFragment.ViewMode.LIST);

                ProjectBasketsQuery query = ProjectBasketsQuery.builder().selection(value).build();
                args.putAll(SnippetListFragment.addAdView()
                        .setProjectBaskets(query)
                        .menus(new int[0])
                        .build());

                ListMapModuleFragment.putNavigationItems(args,
                        "navigation_view_items",
                        views);

                fragment = new ListMapModuleFragment();
                fragment.setArguments(args);
                break;
            }
            case "category_tree": {
                JsonNode categories = (config != null) ? config.path("categories") : null;
                List<Pair<OoiType, String>> categoryTrees = new ArrayList<>();
                if (categories != null) {
                    ObjectMapper defaultMapper = ObjectMappers.getSharedMapper();
                    for (JsonNode category : categories) {
                        // asText(null) yields null for missing or null nodes, so an entry needs
                        // both "ooi_type" and "id" to count. An ooi type the shared mapper
                        // converts to null is also skipped.
                        String rawOoiType = category.path("ooi_type").asText(null);
                        String rawCategoryId = category.path("id").asText(null);
                        if (rawOoiType != null && rawCategoryId != null) {
                            OoiType ooiType = defaultMapper.convertValue(rawOoiType, OoiType.class);
                            if (ooiType != null) {
                                categoryTrees.add(Pair.create(ooiType, rawCategoryId));
                            }
                        }
                    }
                }

                fragment = new CategoryTreeFragment();
                CategoryTreeFragment.putOoiTypeCategoryIds(args, categoryTrees);
                fragment.setArguments(args);
                break;
            }
            default:
                // Unknown types give null, which submenu building skips.
                fragment = null;
                break;
        }
        return fragment;
    }

    /**
     * Never returns null; a missing or non-array "views" gives an empty set. Values match "map" or
     * "list" ignoring case, other values are dropped, and duplicates keep the first position.
     * Example: ["List","map","LIST"] gives [LIST, MAP].
     */
    static private Set<ListMapModuleFragment.ViewMode> parseViews(@Nullable JsonNode config) {
        JsonNode rawViews = (config != null) ? config.path("views") : null;
        Set<ListMapModuleFragment.ViewMode> views = new LinkedHashSet<>();
        if (rawViews != null && rawViews.isArray()) {
            for (JsonNode view : rawViews) {
                String validView = view.asText(null);
                if (validView != null && validView.equalsIgnoreCase("map")) {
                    views.add(ListMapModuleFragment.ViewMode.MAP);

                } else if (validView != null && validView.equalsIgnoreCase("list")) {
                    views.add(ListMapModuleFragment.ViewMode.LIST);
                }
            }
        }
        return views;
    }

}
