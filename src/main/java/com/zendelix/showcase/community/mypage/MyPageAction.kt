/*
 * Turns each action on the user's own page into a navigation step, a dialog or a scroll inside
 * that page. The single `open` method switches on the constant and usually pushes a new screen
 * through the `MyPageModule`'s `navigationDelegate`. Most own-content lists are built the same
 * way: a `SearchResultsFragment` or `ListMapModuleFragment` wraps a `SnippetListFragment` builder,
 * which carries an empty-view configuration, per-item menus and a repository query capped at
 * `OWN_CONTENT_CUSTOM_PAGE_SIZE`. Some branches read and write one-shot flags in `SettingsStore`
 * or `ChallengePreferences`, so a second call can act differently from the first. `openPlans` sits
 * in the companion and needs only a navigator and a `Context`, so it can be called without a
 * `MyPageModule`.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.showcase.R
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.community.mypage.usergroup.UserGroupFragment
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.challenge.CompletedChallengesFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.Config
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.PageAction
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.navigation.NavigationActions.HelpPage
import com.zendelix.showcase.modules.EditBasketFragment
import com.zendelix.showcase.modules.ListMapModuleFragment
import com.zendelix.showcase.modules.LoginModule
import com.zendelix.showcase.modules.MyChallengesModule
import com.zendelix.showcase.modules.MyListsModule
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.openDownloads
import com.zendelix.showcase.modules.SearchResultsFragment
import com.zendelix.showcase.modules.SocialGroupsFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.settings.ChallengePreferences
import com.zendelix.showcase.settings.MembershipModuleFragment
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.R as AppR

/**
 * Each constant is one action on the page. The four `SCROLL_TO_` constants do not open anything;
 * they are handed back to the module as the section to scroll to.
 */
enum class MyPageAction {
    CREATE_BASKET,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_DOWNLOADS,
    OPEN_FACILITY_LOCATIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_IMAGES,
    OPEN_LOGIN,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_POIS,
    OPEN_PLANS,
    OPEN_PRO_LANDING,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_ROUTES,
    OPEN_TOUR_PLANNER,
    OPEN_TRACKS,
    OPEN_USER_GROUPS,
    OPEN_CHALLENGES, OPEN_SOCIAL_GROUPS, OPEN_COMPLETED_CHALLENGES,
    SCROLL_TO_BASKETS, SCROLL_TO_MEDIA, SCROLL_TO_GROUPS, SCROLL_TO_CONTRIBUTIONS,
    SHOW_NAVIGATION_KNOWLEDGE_PAGES
    ;

    /**
     * Runs the action for this constant. `user` may be null: `OPEN_PROFILE` then does nothing,
     * `CREATE_BASKET` falls back to the knowledge page, and `OPEN_FAVORITE_REGIONS` and
     * `OPEN_COMPLETED_CHALLENGES` pass on null regions or a null id. `sharedElements` is forwarded
     * to `navigateTo` for the transition, except in the challenge and social-group branches, which
     * pass null. The branches that use `as BaseFragment` are unchecked casts, so they throw
     * `ClassCastException` unless the module is a `BaseFragment`.
     */
    fun open(fragment: MyPageModule, user: User?, sharedElements: List<Pair<View, String>>?) {
        when (this) {
            OPEN_PROFILE -> {
                // The profile screen needs a user, so with a null `user` this branch is a no-op
                // rather than opening an empty profile.
                user?.let {
                    fragment.navigationDelegate.navigateTo(
                        UserProfileModule.newInstance(fragment.requireContext(), it),
                        sharedElements
                    )
                }
            }
            // Lists the user's points of interest with a create menu in the toolbar, plus delete
            // and bookmark menus on each item. The query has no filter and is capped at 2500
            // results.
            OPEN_POIS ->
                fragment.navigationDelegate.navigateTo(
                    SearchResultsFragment.newInstance(
                        fragment.getString(R.string.community_myPois),
                        true,
                        AppR.menu.create_poi_menu, SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.pois_empty)
                                    .text(fragment.getString(R.string.notice_noPois))
                                    .build()
                            )
                            .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                            .query(
                                PoisRepositoryQuery.builder()
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    sharedElements
                )
            // The toolbar menu depends on the session's debug flag. If `getSessionManager` returns
            // null, `?.isDebugEnabled == true` evaluates to false and the normal create menu is
            // used.
            OPEN_TRACKS ->
                fragment.navigationDelegate.navigateTo(
                    SearchResultsFragment.newInstance(
                        fragment.getString(R.string.community_myTracks),
                        true,
                        if (OAApplication.getSessionManager(fragment.requireContext())?.isDebugEnabled == true) AppR.menu.create_track_menu_debug
                        else AppR.menu.create_track_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.tours_empty)
                                    .text(fragment.getString(R.string.myTracks_empty_title))
                                    .build()
                            )
                            .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                            .query(
                                TracksRepositoryQuery.builder()
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    sharedElements
                )
            // Excludes tours labelled PLAN, while `openPlans` queries only tours having that
            // label. Together the two lists split the user's tours without overlap, and a tour
            // moves between them when its label changes.
            OPEN_ROUTES ->
                fragment.navigationDelegate.navigateTo(
                    SearchResultsFragment.newInstance(
                        fragment.getString(R.string.community_myTours),
                        true,
                        if (OAApplication.getSessionManager(fragment.requireContext())?.isDebugEnabled == true) AppR.menu.create_route_menu_debug
                        else AppR.menu.create_route_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.tours_empty)
                                    .text(fragment.getString(R.string.tours_no_content))
                                    .build()
                            )
                            .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                            .query(
                                ToursRepositoryQuery.builder()
                                    .notHavingLabel(Label.PLAN)
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    sharedElements
                )
            // `shouldShow` returns true on the first tap, so that tap shows the knowledge page and
            // does not open the list. Once the flag is marked, every later tap goes straight to
            // `openPlans`.
            OPEN_PLANS -> {
                val context = fragment.requireContext()
                val settingsStore = SettingsStore(context)
                val pageDisplayed = settingsStore.shouldShow(
                    "plans_first_open_dialog"
                )
                // The knowledge page is shown once before the plans list
                if (pageDisplayed) {
                    // The `Config` carries `PageAction.OPEN_PLANS`, tying the page to this action.
                    // The plans list itself is not opened from this branch.
                    NavigationActions.showKnowledgePage(
                        fragment as BaseFragment,
                        Config(HelpPage.PLANS, PageAction.OPEN_PLANS)
                    )
                    // The flag is marked only after `showKnowledgePage` returns. If that call
                    // throws, the page is offered again on the next tap.
                    settingsStore.markShown("plans_first_open_dialog")
                } else {
                    openPlans(fragment.navigationDelegate, context, sharedElements)
                }
            }
            // Purchases use the `newInstance` overload without a toolbar menu, and no per-item
            // menus are set, so items here cannot be deleted or bookmarked from the list. The
            // empty view adds a hint line under the title.
            OPEN_PURCHASES ->
                fragment.navigationDelegate.navigateTo(
                    SearchResultsFragment.newInstance(
                        fragment.getString(R.string.community_purchases),
                        true,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.tours_empty)
                                    .text(fragment.getString(R.string.list_empty_title))
                                    .hint(fragment.getString(R.string.clipboard_no_content))
                                    .build()
                            )
                            .query(
                                PurchasesRepositoryQuery.builder()
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            ),
                    ),
                    sharedElements
                )
            // Same list shape as POIs but over condition reports: a create menu in the toolbar,
            // plus delete and bookmark on each item.
            OPEN_CONDITIONS ->
                fragment.navigationDelegate.navigateTo(
                    SearchResultsFragment.newInstance(
                        fragment.getString(R.string.currentConditions),
                        true,
                        AppR.menu.create_condition_menu, SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.conditions_empty)
                                    .text(fragment.getString(R.string.conditions_no_content))
                                    .build()
                            )
                            .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                            .query(
                                ConditionsRepositoryQuery.builder()
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    sharedElements
                )
            // Facilities open in the list-and-map container rather than plain search results.
            // Items get only the delete menu, with no bookmark.
            OPEN_FACILITY_LOCATIONS ->
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstanceWithMenu(
                        fragment.getString(R.string.my_facility),
                        true,
                        AppR.menu.create_facility_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.facilities_empty)
                                    .text(fragment.getString(R.string.facility_no_content))
                                    .build()
                            )
                            .menus(AppR.menu.delete_menu)
                            .query(
                                FacilitiesRepositoryQuery.builder()
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    sharedElements
                )
            OPEN_IMAGES ->
                fragment.navigationDelegate.navigateTo(
                    SearchResultsFragment.newInstance(
                        fragment.getString(R.string.community_myImages),
                        true,
                        AppR.menu.create_image_menu, SnippetListFragment.builder()
                            .itemPadding(4)
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.images_empty)
                                    .text(fragment.getString(R.string.notice_noImages))
                                    .build()
                            )
                            .menus(AppR.menu.delete_menu, AppR.menu.download_menu)
                            .showCopyrights(false)
                            .query(
                                ImagesRepositoryQuery.builder()
                                    .build(),
                                OWN_CONTENT_CUSTOM_PAGE_SIZE
                            )
                    ),
                    sharedElements
                )
            // Comments use the filter variant of the list-and-map container. The query is passed
            // without the 2500 cap and no per-item menus are set.
            OPEN_COMMENTS ->
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstanceWithFilter(
                        fragment.getString(R.string.comments),
                        true,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageRes(AppR.drawable.comments_empty)
                                    .text(fragment.getString(R.string.notice_no_comments))
                                    .build()
                            )
                            .query(
                                CommentsRepositoryQuery.builder()
                                    .build()
                            ),
                    ),
                    sharedElements
                )
            // `openDownloads` receives a callback with the downloads fragment to show. Navigation
            // happens only when, and if, that callback runs, not necessarily before `open`
            // returns.
            OPEN_DOWNLOADS -> FragmentLauncher.openDownloads(
                fragment as BaseFragment
            ) { downloadsFragment ->
                fragment.navigationDelegate.navigateTo(downloadsFragment, sharedElements)
            }
            // If storage is low and the warning has not been marked yet, this tap marks it,
            // records the event, shows the dialog under the tag `"memory_low_dialog"` and does not
            // navigate. Example: a first tap on a full device gives the dialog, and a second tap
            // on the same full device goes on to the community screen once `shouldShow` returns
            // false for the marked key.
            OPEN_LOGIN -> {
                val context = fragment.requireContext()
                val settings = SettingsStore(context)
                val lowMemory = MemoryHelper.isLowStorage(context)
                if (lowMemory && settings.shouldShow("memory_low_dialog")) {
                    settings.markShown("memory_low_dialog")
                    AnalyticsTracker.trackLowStorage()
                    fragment.showDialog(
                        AlertDialogFragment.builder()
                            .title(context.getString(R.string.android_insufficient_space))
                            .cancelableOnTouchOutside(true)
                            .cancelable(true)
                            .message(context.getString(R.string.insufficient_space_confirm))
                            .build(),
                        "memory_low_dialog",
                    )
                } else {
                    // Clearing the flag while storage is fine means that a later low-storage state
                    // shows the warning again rather than staying silenced.
                    if (!lowMemory) {
                        settings.reset("memory_low_dialog")
                    }
                    // `name` here is the enum constant's own name, `"OPEN_LOGIN"`, passed as the
                    // last argument next to the `"community"` tag.
                    NavigationActions.showCommunityWithTag(fragment as BaseFragment, false, "community", name)
                }
            }
            // Follows the same low-storage flow as login, but under its own key
            // `"memory_register_dialog"`. Dismissing one warning therefore does not silence the
            // other.
            OPEN_REGISTER -> {
                val context = fragment.requireContext()
                val settings = SettingsStore(context)
                val lowMemory = MemoryHelper.isLowStorage(context)
                if (lowMemory && settings.shouldShow("memory_register_dialog")) {
                    settings.markShown("memory_register_dialog")
                    AnalyticsTracker.trackLowStorage()
                    fragment.showDialog(
                        AlertDialogFragment.builder()
                            .title(context.getString(R.string.android_insufficient_space))
                            .cancelableOnTouchOutside(true)
                            .cancelable(true)
                            .message(context.getString(R.string.insufficient_space_confirm))
                            .build(),
                        "memory_register_dialog",
                    )
                } else {
                    if (!lowMemory) {
                        settings.reset("memory_register_dialog")
                    }
                    // After the storage check passes, the registration variant of `LoginModule` is
                    // pushed.
                    fragment.navigationDelegate.navigateTo(
                        LoginModule.newRegistration(fragment.oa()),
                        sharedElements
                    )
                }
            }
            // Only a user whose membership reports `isProUser == true` reaches the basket editor.
            // A null user, null membership or non-pro user is shown the `CREATE_LIST` knowledge
            // page instead.
            CREATE_BASKET -> {
                if (user?.membership?.isProUser == true) {
                    fragment.navigationDelegate.navigateTo(
                        EditBasketFragment.newInstance(), sharedElements
                    )
                } else {
                    NavigationActions.showKnowledgePage(
                        fragment as BaseFragment,
                        Config(HelpPage.CREATE_LIST)
                    )
                }
            }
            // Opens the membership screen unconditionally, whether or not a user is present.
            OPEN_MEMBERSHIP_PAGE ->
                fragment.navigationDelegate.navigateTo(
                    MembershipModuleFragment.createInstance(),
                    sharedElements
                )
            // Goes through `NavigationActions` to the community page, without using
            // `sharedElements`.
            OPEN_PRO_LANDING ->
                NavigationActions.showCommunityPage(fragment as BaseFragment)
            // Builds the lists screen with recently viewed baskets, a divider and the title from
            // `R.string.lists`. The builder flags are passed as they are and read by
            // `MyListsModule`.
            OPEN_BASKETS ->
                fragment.navigationDelegate.navigateTo(
                    MyListsModule.newInstance()
                        .useRecentlyViewedBaskets(true)
                        .autoHideIfEmpty(true)
                        .showDivider(true)
                        .secondSource(true)
                        .titleRes(R.string.lists)
                        .build(),
                    sharedElements
                )
            OPEN_USER_GROUPS ->
                fragment.navigationDelegate.navigateTo(
                    UserGroupFragment.newInstance(),
                    sharedElements
                )
            // The query is the id list of the user's regions, taken from `user?.regions`. No empty
            // view or page size is set for this list.
            OPEN_FAVORITE_REGIONS ->
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstance(
                        fragment.getString(R.string.regions),
                        SnippetListFragment.builder()
                            .query(CollectionUtils.asIdList(user?.regions))
                    ),
                    sharedElements
                )
            OPEN_TOUR_PLANNER ->
                NavigationActions.openRoutePlanner(fragment as BaseFragment)
            // Passes this constant itself, so the module decides which section each `SCROLL_TO_`
            // value maps to.
            SCROLL_TO_BASKETS, SCROLL_TO_MEDIA, SCROLL_TO_GROUPS, SCROLL_TO_CONTRIBUTIONS ->
                fragment.scrollToSection(this)
            OPEN_CHALLENGES -> {
                val context = fragment.requireContext()
                ChallengePreferences(context).also {
                    // When shouldShowIntro() is false, the challenges list opens directly.
                    // Otherwise the knowledge page opens and setIntroShown(true) is stored, so
                    // this branch only depends on what that preference returns.
                    if (!it.shouldShowIntro()) {
                        // The challenges list is pushed with null shared elements, ignoring any
                        // supplied by the caller.
                        fragment.navigationDelegate.navigateTo(
                            MyChallengesModule.newInstance(),
                            null
                        )
                    } else {
                        // The knowledge page is shown under the tag `"challenge_knowlegde_page"`
                        // with `PageAction.OPEN_LIST`, and the list is not pushed in this call.
                        NavigationActions.showKnowledgePage(
                            fragment as BaseFragment,
                            Config(HelpPage.CHALLENGES, PageAction.OPEN_LIST),
                            "challenge_knowlegde_page"
                        )
                        it.setIntroShown(true)
                    }
                }
            }
            // Social groups open with null shared elements, like the challenge screens.
            OPEN_SOCIAL_GROUPS ->
                fragment.navigationDelegate.navigateTo(
                    SocialGroupsFragment.newInstance(),
                    null
                )
            // Passes the user's id straight through; it is null when `user` is null.
            OPEN_COMPLETED_CHALLENGES ->
                fragment.navigationDelegate.navigateTo(
                    CompletedChallengesFragment.newInstance(
                        user?.id
                    ),
                    null
                )
            // Shows the navigation tutorial knowledge page with no `PageAction`, unlike the plans
            // and challenges pages.
            SHOW_NAVIGATION_KNOWLEDGE_PAGES ->
                NavigationActions.showKnowledgePage(
                    fragment as BaseFragment,
                    Config(HelpPage.NAVIGATION_TUTORIAL_PAGE_3)
                )
        }
    }

    companion object {
        /**
         * Result cap passed with every own-content repository query except comments. Favorite
         * regions do not use it either, as they query by id list.
         */
        private const val OWN_CONTENT_CUSTOM_PAGE_SIZE = 2500

        /**
         * Opens the user's plans list. `OPEN_PLANS` calls it once the knowledge page has been
         * marked shown, and it can also be called with just a navigator and a `Context`.
         * `sharedElements` defaults to null, so callers without a transition can leave it out.
         */
        fun openPlans(
            navigationDelegate: BaseFragment.Navigator,
            context: Context,
            sharedElements: List<Pair<View, String>>? = null
        ) {
            // Uses the debug or normal create-plan menu by the same null-safe session check as
            // tracks and routes. The query keeps only tours labelled PLAN, the complement of the
            // routes list.
            navigationDelegate.navigateTo(
                SearchResultsFragment.newInstance(
                    context.getString(R.string.community_myPlans),
                    true,
                    if (OAApplication.getSessionManager(context)?.isDebugEnabled == true) AppR.menu.create_plan_menu_debug
                    else AppR.menu.create_plan_menu, SnippetListFragment.builder()
                        .emptyView(
                            EmptyViewConfiguration.builder()
                                .imageRes(AppR.drawable.tours_empty)
                                .text(context.getString(R.string.myPlans_empty_title))
                                .build()
                        )
                        .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                        .query(
                            ToursRepositoryQuery.builder()
                                .havingLabel(Label.PLAN)
                                .build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE
                        )
                ),
                sharedElements
            )
        }
    }
}
