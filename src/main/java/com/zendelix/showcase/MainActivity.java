/*
 * Routes the app's screens through one fragment manager: modules are replaced into the main
 * container and pushed onto the back stack under their tag, overlays go into a second container
 * under one fixed tag, and the map and a headless event dispatcher fragment are added once and
 * found again by tag after recreation. Menus, modules and intents converge on navigateToTag, which
 * reaches the first module by clearing the stack, pops back to an existing entry, or else creates
 * the module. Each back stack change re-applies the top module's map config and checks the
 * matching bottom bar item. Most stack operations do nothing while the manager's state is saved.
 */
package com.zendelix.showcase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.GravityCompat;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.architecture.viewmodel.MapViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.navigation.NavigationMenus;
import com.zendelix.showcase.framework.navigation.NavigationSettings;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapEventDispatcher;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.settings.AppVersionInfo;
import com.zendelix.showcase.settings.PaywallStartPolicy;
import com.zendelix.showcase.splash.SplashScreenDialog;
import com.zendelix.showcase.viewmodel.MainViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher activity. It hosts the module containers that the screens lay themselves out in:
 * the modules' back stack in {@code main_fragment_container} (the first module, the search with
 * the map, is its root; each back stack entry is named by its module's tag), modules over the map
 * in {@code main_fragment_container_overlay}, and the map beneath them, whose events go to the
 * listeners the modules register. The bottom bar and the drawer open their items' modules; the
 * bottom bar's first item is the first module.
 */
public class MainActivity extends AppCompatActivity implements ModuleFragment.NavigationHost, ModuleFragment.MapHost, BaseFragment.Navigator,
        NavigationMenus.Host {

    /**
     * Tags by which the map, the dispatcher and the overlay module are found again in the fragment
     * manager; the overlay tag also names each overlay's back stack entry.
     */
    private static final String TAG_MAP = "main_map";
    private static final String TAG_MAP_EVENTS = "main_map_events";
    private static final String TAG_OVERLAY = "main_overlay";

    /**
     * Set in onCreate, either freshly built or looked up by tag, so the MapHost methods below rely
     * on onCreate having run.
     */
    private MapFragment mapFragment;
    private MapEventDispatcher mapEvents;
    private DrawerLayout drawer;
    private NavigationMenus menus;
    /**
     * Tag of the root module: navigating to it clears the back stack instead of pushing, and
     * checkMenuItem falls back to it when the stack is empty.
     */
    private String firstTag;
    private final IntentRouter intentRouter = new IntentRouter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.main_drawer);
        menus = new NavigationMenus(this, this, findViewById(R.id.main_bottom_bar), findViewById(R.id.main_menu),
                findViewById(R.id.main_activities_menu), this);
        // Read before the first transaction below, which adds the first module under this tag.
        firstTag = menus.getFirstTag();

        // the start-up housekeeping (offline downloads, language, version upgrade), made for this
        // activity's application
        MainViewModel viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(MainViewModel.class);
        // Runs on every creation, recreations included.
        viewModel.onVersionChanged(new AppVersionInfo(this).recordVersion());

        if (savedInstanceState == null && getResources().getBoolean(R.bool.splash__enabled)) {
            // Each start shows the splash over the first screen; a recreated screen keeps its own.
            SplashScreenDialog.newInstance().show(getSupportFragmentManager(), "splash_screen");
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // On a fresh start the fragments are added; after recreation the fragment manager restores
        // them itself, so they are only looked up, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            mapEvents = new MapEventDispatcher();
            mapFragment = new MapFragment();
            // the map reports its events and full screen requests to the dispatcher
            mapFragment.setTargetFragment(mapEvents, 0);
            // The first module is replaced in without addToBackStack, so it is the root that an
            // empty stack shows; commitNow attaches it synchronously so showStartPaywall and
            // routeIntent below already find it as the top module.
            fragmentManager.beginTransaction()
                    .add(mapEvents, TAG_MAP_EVENTS)
                    .add(R.id.main_map_container, mapFragment, TAG_MAP)
                    .replace(R.id.main_fragment_container, menus.createFirstModule(), firstTag)
                    .commitNow();
        } else {
            mapEvents = (MapEventDispatcher) fragmentManager.findFragmentByTag(TAG_MAP_EVENTS);
            mapFragment = (MapFragment) fragmentManager.findFragmentByTag(TAG_MAP);
        }
        // Listeners belong to this activity instance's manager, so they are registered on every
        // creation.
        fragmentManager.addOnBackStackChangedListener(this::invalidateMapConfig);
        fragmentManager.addOnBackStackChangedListener(this::checkMenuItem);
        // A recreated activity has already handled its paywall and start intent.
        if (savedInstanceState == null) {
            showStartPaywall();
            routeIntent(getIntent());
        }
    }

    /** At the app's start (before a screen is started) the paywall shows to a signed-in user whom its policy shows it. */
    private void showStartPaywall() {
        // The stored profile is read synchronously; a null profile shows no paywall.
        final User user = RepositoryManager.instance(this).getUserProfile().load().sync();
        final PaywallStartPolicy policy = new PaywallStartPolicy(this);
        if (user != null && policy.shouldShowPaywall(user)) {
            NavigationActions.showPaywallOrCarouselDefault(getTopModule());
            // The policy is told right after showing, so its next check can take this showing into
            // account.
            policy.markPaywallShown();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        routeIntent(intent);
    }

    /** Deep links, the app's own actions and a push message's click action. */
    private void routeIntent(Intent intent) {
        // The general intent handling runs only when the click action handling reports false, so
        // one intent is not routed twice.
        if (!intentRouter.handleClickAction(this, intent)) {
            intentRouter.handleIntent(this, intent);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back goes first to the drawer, then to the top fragment (overlay before main module),
        // and only then to the default handling, which pops the back stack or finishes.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        final Fragment top = top();
        if (top instanceof BaseFragment && ((BaseFragment) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** Tells where the app's menu is (the map's first start). */
    public void showAppMenuToast() {
        Toast.makeText(this, R.string.accessibility_menu, Toast.LENGTH_SHORT).show();
    }

    @Nullable
    private Fragment top() {
        // The overlay container is drawn over the main one, so an overlay counts as the top.
        final Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay);
        return overlay != null ? overlay : getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    // --- NavigationHost

    @Override
    public NavigationSettings getNavigationSettings() {
        // the bottom bar sits beneath the content, not over it
        return new NavigationSettings(false, 0, false, 0);
    }

    @Override
    public void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    @Nullable
    @Override
    public ModuleFragment getTopModule() {
        final Fragment top = top();
        return top instanceof ModuleFragment ? (ModuleFragment) top : null;
    }

    @Override
    public void push(Fragment fragment, @Nullable List<? extends Pair<View, String>> sharedElements) {
        // Copied into a new list because navigateTo takes a List of exactly Pair<View, String>,
        // which a wildcard list cannot be passed as.
        navigateTo(fragment, null, sharedElements != null ? new ArrayList<>(sharedElements) : null);
    }

    @Override
    public void pushFragment(Fragment fragment, @Nullable List<? extends Pair<View, String>> sharedElements) {
        push(fragment, sharedElements);
    }

    @Override
    public boolean hasModule(String tag) {
        return hasFragment(tag);
    }

    @Override
    public void popCurrent() {
        popBackStack();
    }

    @Override
    public void popToRoot() {
        clearBackStack();
    }

    @Override
    public void clearChildFragments() {
        final ModuleFragment module = getTopModule();
        // The module's own child back stack is popped inclusively to empty; the state check avoids
        // popping once the state is saved, when popBackStack throws.
        if (module != null && !module.isStateSaved()) {
            module.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void selectItem(String tag, boolean byUser) {
        navigateToTag(tag);
    }

    @Override
    public void refresh() {
        RepositoryManager.instance(this).requestCommunitySync();
    }

    @Override
    public void invalidateMapConfig() {
        final ModuleFragment module = getTopModule();
        // Called after each back stack change; nothing is applied while no attached module is on
        // top.
        if (mapFragment != null && module != null && module.isAdded()) {
            mapFragment.applyViewState(module.getMapConfig(), getNavigationSettings());
        }
    }

    @Override
    public void updateNavigationSettings() {
        invalidateMapConfig();
    }

    // --- MapHost

    @Override
    public boolean hasMapSheet() {
        // the map fills the screen; no layout here shows it as a sheet
        return false;
    }

    @Override
    public void setSheetVisible(boolean visible) {
    }

    @Override
    public void setSheetExpanded(boolean expanded) {
    }

    @Override
    public void addMapListener(MapFragment.MapListener listener) {
        mapEvents.addListener(listener);
    }

    @Override
    public void removeMapListener(MapFragment.MapListener listener) {
        mapEvents.removeListener(listener);
    }

    @Override
    public void addMapResultListener(ResultListener<MapBoxFragment.MapInteraction> listener) {
        // The listener goes straight to the map fragment, which answers it with its map
        // interaction.
        mapFragment.requestMapBoxFragment(listener);
    }

    @Override
    public void showOverlays(Map<? extends OoiSnippet, ?> overlays, @Nullable BoundingBox bbox) {
        // The view model is scoped to this activity, so each fragment that reads it from the
        // activity sees the same snippets.
        new ViewModelProvider(this).get(MapViewModel.class).showSnippets(overlays, bbox);
    }

    // --- Navigator

    @Nullable
    @Override
    public ModuleFragment getModule() {
        return getTopModule();
    }

    @Override
    public void navigateTo(Fragment fragment, @Nullable List<Pair<View, String>> sharedElements) {
        navigateTo(fragment, null, sharedElements);
    }

    @Override
    public void navigateTo(Fragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElements) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Committing after the state is saved would throw, so the navigation is dropped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        handOn(fragment, intent);
        // The class name becomes the tag and back stack name, so popToTag with that name finds
        // this entry again.
        addModule(fragment, fragment.getClass().getName(), sharedElements);
    }

    private void addModule(Fragment fragment, String tag, @Nullable List<Pair<View, String>> sharedElements) {
        // Reordering is allowed so the fragment manager can run shared element transitions between
        // the replaced modules.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
        if (sharedElements != null) {
            for (Pair<View, String> element : sharedElements) {
                transaction.addSharedElement(element.first, element.second);
            }
        }
        // The entry is named by the tag, which checkMenuItem and popToTag read back; popping it
        // restores the module it replaced.
        transaction.replace(R.id.main_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    // --- NavigationMenus.Host

    @Override
    public void showFirstModule() {
        // Closed without animation, so the drawer is already gone when the module appears.
        drawer.closeDrawer(GravityCompat.START, false);
        navigateToTag(firstTag);
    }

    /** A bottom bar item's module replaces the modules above the first one; a drawer item's goes on top. */
    @Override
    public void showModule(String tag, ModuleFragment module) {
        drawer.closeDrawer(GravityCompat.START, false);
        if (!getSupportFragmentManager().isStateSaved()) {
            // A bottom bar module starts from the root: with [root, A, B] showing, opening bottom
            // bar item C leaves [root, C], while a drawer item D would give [root, A, B, D].
            if (module.requireArguments().getBoolean("module_is_bottom_bar_item")) {
                clearBackStack();
            }
            addModule(module, tag, null);
        }
    }

    /** The bottom bar shows the item of the module on top of the back stack. */
    private void checkMenuItem() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int count = fragmentManager.getBackStackEntryCount();
        // The newest entry's name picks the item: with entries A then B, B is checked; with none,
        // the first module's item.
        menus.check(count > 0 ? fragmentManager.getBackStackEntryAt(count - 1).getName() : firstTag);
    }

    /** The intent's extras reach the module as its intent data. */
    private static void handOn(@Nullable Fragment fragment, @Nullable Intent intent) {
        if (fragment != null && intent != null && intent.getExtras() != null) {
            // An existing arguments bundle is changed in place; setArguments is called only for a
            // new bundle, which happens only when the fragment had none.
            final Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            arguments.putBundle("intent_data", intent.getExtras());
            if (fragment.getArguments() == null) {
                fragment.setArguments(arguments);
            }
        }
    }

    @Override
    public boolean navigateToTag(String tag) {
        return navigateToTag(tag, null);
    }

    @Override
    public boolean navigateToTag(String tag, @Nullable Intent intent) {
        // The first module is never on the back stack, so it is reached by clearing it; executing
        // the pending pop first makes findFragmentByTag see the restored first module before it
        // gets the intent data.
        if (firstTag.equals(tag)) {
            clearBackStack();
            getSupportFragmentManager().executePendingTransactions();
            handOn(getSupportFragmentManager().findFragmentByTag(tag), intent);
            return true;
        }
        // An open module with this tag is reused before a new one is created.
        if (popToTag(tag, intent)) {
            return true;
        }
        final ModuleFragment module = menus.createModule(tag);
        // False when the menus have no module for this tag.
        if (module == null) {
            return false;
        }
        handOn(module, intent);
        showModule(tag, module);
        return true;
    }

    @Override
    public boolean popToTag(String tag) {
        return popToTag(tag, null);
    }

    @Override
    public boolean popToTag(String tag, @Nullable Intent intent) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Checks each entry from the bottom; popBackStackImmediate with flags 0 keeps the newest
        // entry named tag and pops those above it, so with [A, B, C] and tag A only A remains, and
        // findFragmentByTag right after already sees it.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            if (tag.equals(fragmentManager.getBackStackEntryAt(i).getName()) && !fragmentManager.isStateSaved()) {
                fragmentManager.popBackStackImmediate(tag, 0);
                handOn(fragmentManager.findFragmentByTag(tag), intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearBackStack() {
        if (!getSupportFragmentManager().isStateSaved()) {
            // A null name with the inclusive flag pops every entry, leaving the first module,
            // which was never on the stack.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void popBackStack() {
        // Nothing is popped when only the root shows, as it has no entry.
        if (canNavigateBack() && !getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean canNavigateBack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public boolean hasFragment(String tag) {
        // Looks through all of this manager's fragments, the map, dispatcher and overlay included.
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Override
    public void onAddModule(Fragment fragment, @Nullable List<Pair<View, String>> sharedElements) {
        if (!getSupportFragmentManager().isStateSaved()) {
            // Each overlay replaces the previous one in the overlay container, and its entry lets
            // back remove it again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_container_overlay, fragment, TAG_OVERLAY)
                    .addToBackStack(TAG_OVERLAY)
                    .commit();
        }
    }

    @Override
    public boolean isOverlayShowing() {
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay) != null;
    }

    @Override
    public boolean isSplashShowing() {
        // The tag is the one the splash dialog is shown under in onCreate.
        return getSupportFragmentManager().findFragmentByTag("splash_screen") != null;
    }

    @Override
    public boolean isMenuItemSelected(String menuItem) {
        // Only the main container is compared, so an overlay does not change the selected item.
        final Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return top != null && menuItem.equals(top.getTag());
    }

    @Override
    public void selectMenuItem(String menuItem) {
        navigateToTag(menuItem);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return startSupportActionMode(callback);
    }
}
