/*
 * Routing helpers that decide which screen, dialog or external activity opens for a content item,
 * a menu action or an upsell flow, and hand it to the calling fragment's navigationDelegate or
 * showDialog. showSnippetDetail dispatches on the snippet's OoiType. Several of its branches leave
 * the when without returning, so control reaches a generic OoiDetailFragment at its end. The list
 * helpers rebuild SnippetListFragment builders from a fragment's arguments and prepare their data
 * sources before passing them to list or lists modules. Many entry points are thin wrappers that
 * only fix default arguments, so Java callers get each combination as its own static method. The
 * object keeps no state; everything comes from the passed fragment, its arguments, its context and
 * settings objects created per call.
 */
package com.zendelix.showcase.framework.navigation

import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.util.Pair

import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.ConnectivityUtils

import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OoiShareDialogFragment
import com.zendelix.showcase.PaywallVariant
import com.zendelix.showcase.ShareOoiDialog
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.community.paywall.PaywallCarouselFragment
import com.zendelix.showcase.community.ProLandingBottomSheet
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.gallery.ImagePickerBottomSheetFragment
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment2
import com.zendelix.showcase.content.snippet.datasource.FlagDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.showcase.content.verbose.CommentsModuleFragment
import com.zendelix.showcase.content.verbose.CoordinatesModuleFragment
import com.zendelix.showcase.content.verbose.KnowledgePageSliderFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.Config
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.geo.formatAddress
import com.zendelix.showcase.framework.geo.hasReportContent
import com.zendelix.showcase.framework.geo.isSyncAllowed
import com.zendelix.showcase.framework.geo.toRelatedOoi
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction
import com.zendelix.showcase.modules.AvalancheReportFragment
import com.zendelix.showcase.modules.CategoryTreeFragment
import com.zendelix.showcase.modules.EditBasketFragment
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.EditConditionFragment
import com.zendelix.showcase.modules.EditPoiFragment
import com.zendelix.showcase.modules.FacilityEditFragment
import com.zendelix.showcase.modules.ListMapModuleFragment
import com.zendelix.showcase.modules.ListMapModuleFragment.ViewMode
import com.zendelix.showcase.modules.MyListsModule
import com.zendelix.showcase.modules.OfflineMapDetailsModule
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.OoiListModuleFragment
import com.zendelix.showcase.modules.SearchResultsFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackEditFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.SocialGroupEditFragment
import com.zendelix.showcase.modules.TaskEditFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.settings.privatezone.EditPrivateZoneFragment
import com.zendelix.showcase.trackrecorder.TrackingSettings

import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

import com.zendelix.framework.util.DisplayUtils

/**
 * Silences warnings for locals that redeclare an outer name, such as the inner builder in
 * showSnippetList and the nested it lambdas in showSnippetDetail.
 */
@Suppress("NAME_SHADOWING")
object NavigationActions {

    /**
     * Keys of help and tutorial pages, passed to a KnowledgePageFragment Config as in
     * openCreateList; each constant carries its key string, exposed through value.
     */
    enum class HelpPage(
        private val helpValue: String
    ) {

        SAVE_OFFLINE("help.saveoffline"),
        MY_MAP("help.mymap"),
        CREATE_LIST("help.createlist"),
        HUAWEI_SETTINGS("help.huawei.settings"),
        EXPLORERS_CHOICE("help.badge.explorersChoice"),
        VERIFIED_PARTNER("help.verifiedPartner"),
        MANUAL("manual"),
        NAVIGATION_TUTORIAL_PAGE_1("help.navigation.tutorial1"),
        NAVIGATION_TUTORIAL_PAGE_2("help.navigation.tutorial2"),
        NAVIGATION_TUTORIAL_PAGE_3("help.navigation.tutorial3"),
        FLIGHT_3D("help.3danimation"),
        WIZARD_PAGE1("app.wizard.page1"),
        WIZARD_PAGE2("app.wizard.page2"),
        WIZARD_PAGE3("app.wizard.page3"),
        WIZARD_PAGE4("app.wizard.page4"),
        WIZARD_MAPS("app.wizard.maps"),
        SKYLINE("help.skyline"),
        SKYLINE_OFFLINE("help.skyline.offline"),
        BUDDYBEACON_SEND("help.buddybeacon.send"),
        BUDDYBEACON_VIEW("help.buddybeacon.view"),
        PLANS("help.plansRoutes"),
        ROUTE_PLANNER("help.tourplanner"),
        WAYPOINT("help.waypoint"), WHAT3WORDS("help.w3w"),
        CHALLENGES("help.challenges"),
        CHALLENGES_DISQUALIFIED_TRACKS("help.challenges.disqualifiedtracks"),
        AUDIOGUIDE("help.audioguide.zendelix"),
        FLIGHT_3D_VIDEOS("help.3dflight"),
        CONTENT_IMAGE_RIGHTS("help.content.imagerights"),
        COORDINATES("help.coord");

        /**
         * Public read access to the key, which the constructor keeps as a private property.
         */
        val value: String
            get() = helpValue
    }

    /**
     * Opens the screen for a tapped snippet, chosen by snippet.type. A branch that handles its
     * case ends with return. A branch marked fall through leaves the when without returning, and
     * control then reaches the generic OoiDetailFragment call at the end, which also serves every
     * type not listed. Only the basket, comment, user, image and generic paths pass sharedElements
     * on for transitions; the offline map, location, track and avalanche screens open with null.
     */
    @JvmStatic
    fun showSnippetDetail(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        sharedElements: List<Pair<View, String>>?,
    ) {
        when (snippet.type) {
            OoiType.BASKET -> {
                // asBasketId gives null for ids that are not a known basket id. Such baskets, and
                // known ids other than DEFAULT and MY_MAP, fall through to the generic detail
                // screen.
                val basketId = BasketsRepository.BasketId.asBasketId(snippet.id)

                if (basketId != null) {
                    when (basketId) {
                        // The default basket is shown as a list whose search query is the basket
                        // id itself, with delete actions and an empty state whose button targets
                        // discover_page.
                        BasketsRepository.BasketId.DEFAULT -> {
                            contextFragment.navigationDelegate.navigateTo(
                                ListMapModuleFragment.newInstance(
                                    snippet.title,
                                    SnippetListFragment.newBuilder()
                                        .setEmptyViewConfiguration(
                                            EmptyViewConfiguration.builder()
                                                .setImageRes(R.drawable.clipboard_empty)
                                                .setText(contextFragment.getString(NavigationR.string.clipboard_no_content))
                                                .setHint(contextFragment.getString(NavigationR.string.clipboard_no_content_hint))
                                                .setButtonText(contextFragment.getString(NavigationR.string.discover))
                                                .setButtonTarget("discover_page")
                                                .build()
                                        )
                                        .setActionMenus(R.menu.delete_menu)
                                        .setSearchQuery(snippet.id),
                                ),
                                sharedElements,
                            )

                            return
                        }

                        // MY_MAP content comes from a repository query instead of a search query,
                        // and its empty state has no hint line.
                        BasketsRepository.BasketId.MY_MAP -> {
                            contextFragment.navigationDelegate.navigateTo(
                                ListMapModuleFragment.newInstance(
                                    snippet.title,
                                    SnippetListFragment.newBuilder()
                                        .setDataSource(
                                            RepositoryDataSource(
                                                MyMapRepositoryQuery.builder().build(),
                                            ),
                                        )
                                        .setEmptyViewConfiguration(
                                            EmptyViewConfiguration.builder()
                                                .setImageRes(R.drawable.planned_empty)
                                                .setText(contextFragment.getString(NavigationR.string.empty_list))
                                                .setButtonText(contextFragment.getString(NavigationR.string.discover))
                                                .setButtonTarget("discover_page")
                                                .build(),
                                        )
                                        .setActionMenus(R.menu.delete_menu),
                                ),
                                sharedElements,
                            )

                            return
                        }

                        else -> {}
                    }
                }

                // Fall through
            }

            OoiType.COMMENT -> {
                // A COMMENT snippet whose object isn't a CommentSnippet skips this call and falls
                // through to the generic detail call at the end.
                val comment = snippet as? CommentSnippet

                if (comment != null) {
                    contextFragment.navigationDelegate.navigateTo(OoiDetailFragment.newInstance(comment), sharedElements)
                    return
                }

                // Fall through
            }

            // Users always open their profile, with the primary image id handed over (null when
            // there is no image); this branch never falls through.
            OoiType.USER -> {
                contextFragment.navigationDelegate.navigateTo(
                    UserProfileModule.newInstance(
                        contextFragment.requireContext(),
                        snippet.id,
                        snippet.primaryImage?.id,
                    ),
                    sharedElements,
                )

                return
            }

            // The three checks below compare the same data type, so at most one of them runs. The
            // branch returns in every case, so an OTHER snippet with any other data type, or with
            // no data, opens nothing.
            OoiType.OTHER -> {
                (snippet as? OtherSnippet)?.let {
                    // The data must also be an OfflineMapSnippetData; a matching type with another
                    // data class opens nothing.
                    if (it.data?.type == OtherSnippetData.Type.OFFLINE_MAP) {
                        val data = it.data
                        if (data is OfflineMapSnippetData) {
                            // The data source is read from the arguments of the calling fragment
                            // only when that fragment is itself a SnippetListFragment; otherwise
                            // it stays null and the map opens without the rename menu.
                            val dataSource: FlagDataSource? =
                                (contextFragment as? SnippetListFragment)?.let {
                                    it.arguments?.getParcelable("ooi_data_source")
                                }

                            // Renaming is offered only for a source that is non-empty and
                            // renamable; the else call passes 0 in place of the rename menu
                            // resource.
                            if (dataSource != null &&
                                !dataSource.isEmpty && dataSource.isRenamable
                            ) {
                                contextFragment.navigationDelegate.navigateTo(
                                    OfflineMapDetailsModule.newInstance(
                                        it,
                                        R.menu.rename_offline_map_menu,
                                    ),
                                    null,
                                )
                            } else {
                                contextFragment.navigationDelegate.navigateTo(
                                    OfflineMapDetailsModule.newInstance(it, 0),
                                    null,
                                )
                            }
                        }
                    }

                    if (it.data?.type == OtherSnippetData.Type.LOCATION) {
                        val data = (it.data as? LocationSnippetData)
                        // The context check keeps the coordinates screen from opening while the
                        // fragment has no context. The address is joined with a comma separator
                        // and stays null when the data has no address.
                        if (data != null && contextFragment.context != null) {
                            contextFragment.navigationDelegate.navigateTo(
                                CoordinatesModuleFragment.newInstance(
                                    data.address?.let { address ->
                                        address.formatAddress(
                                            ", ",
                                            true,
                                            true,
                                        )
                                    },
                                    data.coordinateItems,
                                    it.point,
                                ),
                                null,
                            )
                        }
                    }

                    // Data of another class under the BUDDY_BEACON type opens nothing.
                    if (it.data?.type == OtherSnippetData.Type.BUDDY_BEACON) {
                        val data = (it.data as? BuddyBeaconSnippetData)
                        if (data != null) {
                            val settings = BuddyBeaconSettings(contextFragment.requireContext())

                            // A beacon the user has paused opens nothing. Otherwise the map of the
                            // host activity's top module is used once it is ready. If the activity
                            // is not a NavigationHost, or the module has no map host, the
                            // safe-call chain stops and nothing opens.
                            if (!settings.isPaused(data.buddyBeacon.id)) {
                                val module = (contextFragment.activity as? ModuleFragment.NavigationHost)?.topModule
                                module?.mapHost?.whenMapReady { mapInteraction ->

                                    openBuddyBeaconMap(contextFragment, snippet, mapInteraction)
                                }
                            }
                        }
                    }
                }

                return
            }

            // Only tracks whose sync isn't allowed are handled here. Syncable tracks, and TRACK
            // snippets of another class, fall through to the generic detail screen.
            OoiType.TRACK -> {
                (snippet as? TrackSnippet)?.let {
                    if (!it.isSyncAllowed()) {
                        // A track with the id of the one being recorded isn't edited. Instead the
                        // back stack is popped to the recorder screen tagged track_recorder. Any
                        // other local track opens in the track editor.
                        if (it.id != TrackingSettings(contextFragment.requireContext()).currentTrackId()) {
                            contextFragment.navigationDelegate.navigateTo(
                                TrackEditFragment.newInstance(
                                    it.id,
                                    TrackEditFragment.Origin.EDIT_TRACK,
                                ),
                                null,
                            )
                        } else {
                            contextFragment.navigationDelegate.popToTag("track_recorder")
                        }

                        return
                    }
                }

                // Fall through
            }

            OoiType.AVALANCHE_REPORT -> {
                val avalancheReportSnippet = snippet as? AvalancheReportSnippet

                // The report opens only when the snippet carries report content. A snippet of
                // another class, or one with an empty report, shows a toast instead, so this
                // branch always returns.
                if (avalancheReportSnippet != null && avalancheReportSnippet.hasReportContent) {
                    contextFragment.navigationDelegate.navigateTo(
                        AvalancheReportFragment.newInstance(
                            arrayListOf(avalancheReportSnippet.id),
                        ),
                        null,
                    )
                } else {
                    with(
                        Toast.makeText(
                            contextFragment.context,
                            NavigationR.string.no_avalanche_report_for_current_region,
                            Toast.LENGTH_SHORT,
                        ),
                    ) {
                        // The toast sits at the bottom centre, lifted by 150 dp converted to
                        // pixels for the current display density.
                        setGravity(
                            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                            0,
                            DisplayUtils.dpToPx(contextFragment.requireContext(), 150f),
                        )
                        show()
                    }
                }

                return
            }

            OoiType.IMAGE -> {
                val imageSnippet = snippet as? ImageSnippet
                // An image with a YouTube id starts the YouTube intent. The return inside the
                // inline let leaves showSnippetDetail itself, so no fullscreen viewer opens.
                imageSnippet?.videoInfo?.youtubeId?.let { id ->
                    contextFragment.startActivity(IntentFactory.createYoutubeIntent(id))
                    return
                }
                if (imageSnippet != null) {

                    // Collect all other image snippets so that the user can
                    // transition between images easily.
                    //
                    val items = (contextFragment as? SnippetListFragment)?.items.orEmpty()
                    val otherSnippets =
                        items
                            .mapNotNull { it as? ImageSnippet }
                            .toMutableList()

                    // Paging through images is offered only when every list item is an image and
                    // the tapped one is among them. Example: five image items with the third
                    // tapped give selectedIndex 2. Four images plus one tour give sizes 4 and 5,
                    // which differ, so only the tapped image is shown.
                    if (otherSnippets.isNotEmpty() &&
                        otherSnippets.size == items.size &&
                        otherSnippets.contains(imageSnippet)
                    ) {
                        val selectedIndex = otherSnippets.indexOf(imageSnippet)
                        contextFragment.navigationDelegate.navigateTo(
                            ImageFullscreenFragment.newInstance(
                                otherSnippets,
                                selectedIndex,
                            ),
                            sharedElements,
                        )
                    } else {
                        // Mixed lists, an image missing from the list, or a caller that isn't a
                        // SnippetListFragment open only the tapped image.
                        contextFragment.navigationDelegate.navigateTo(
                            ImageFullscreenFragment.newInstance(listOf(imageSnippet)),
                            sharedElements,
                        )
                    }

                    return
                }

                // Fall through
            }

            else -> {}
        }

        // Generic detail screen. It is reached by every type without a branch of its own and by
        // the fall-through cases above: unknown baskets, comments that aren't CommentSnippet,
        // syncable tracks and IMAGE snippets that aren't ImageSnippet.
        contextFragment.navigationDelegate.navigateTo(OoiDetailFragment.newInstance(snippet), sharedElements)
    }

    /**
     * Clears the back stack first, switches the map's buddy beacon overlay on, and then starts the
     * activity intent built for the snippet.
     */
    private fun openBuddyBeaconMap(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        mapInteraction: MapInteraction,
    ) {
        contextFragment.navigationDelegate.clearBackStack()

        mapInteraction.setOverlay(BaseMapOverlay.Name.BUDDY_BEACON, true)

        contextFragment.startActivity(
            IntentFactory.createSnippetIntent(contextFragment.requireContext(), snippet),
        )
    }

    /**
     * Entry point for list taps. It looks up the shared element views of the tapped item by its id
     * so the next screen can animate from them.
     */
    @JvmStatic
    fun showSnippetFromFragment(fragment: SnippetListFragment, snippet: OoiSnippet) {
        showSnippetDetail(
            fragment,
            snippet,
            fragment.getSharedElements(snippet.id),
        )
    }

    /**
     * Same as showSnippetList with the default display modes and column count.
     */
    @JvmStatic
    fun showSnippetGallery(contextFragment: BaseFragment, fragment: OoiSnippetsGalleryFragment) =
        showSnippetList(contextFragment, fragment)

    /**
     * Reopens the content of an embedded gallery as a full screen. The gallery's arguments are
     * turned back into a SnippetListFragment builder; with no arguments or no data source the call
     * does nothing. Basket repository queries open the lists module instead of a plain list.
     */
    @JvmStatic
    fun showSnippetList(
        contextFragment: BaseFragment,
        fragment: OoiSnippetsGalleryFragment,
        displayModes: Array<ViewMode>? = null,
        columns: Int = 2,
    ) {
        val args = fragment.arguments ?: return
        val builder = SnippetListFragment.builderFromArguments(args)
        val headerTitle = args.getString("header_title")
        val dataSource = builder.dataSource ?: return
        // The data source is prepared before it is handed to either new fragment.
        dataSource.prepare()

        // A builder without action menus yields an empty array, so the spread into setActionMenus
        // passes no menus.
        val actionMenus = builder.actionMenus ?: intArrayOf()

        // let runs on the possibly null type. A source that isn't a RepositoryDataSource, or one
        // without a query, gives null and fails both comparisons.
        if (builder.dataSource.type == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            (dataSource as? RepositoryDataSource)?.query?.type
                .let { type ->
                    if (type == Repository.Type.BASKETS ||
                        type == Repository.Type.STARRED_BASKETS
                    ) {
                        val builder = MyListsModule.builder()

                        // Starred baskets get the starred-lists title; plain BASKETS queries show
                        // the recently viewed baskets.
                        if ((dataSource as RepositoryDataSource).query?.type ==
                            Repository.Type.STARRED_BASKETS
                        ) {
                            builder
                                .setTitleId(NavigationR.string.starredLists)
                                .useStarredBaskets(true)
                        } else {
                            builder.useRecentlyViewedBaskets(true)
                        }
                        contextFragment.navigationDelegate.navigateTo(builder.build(), null)

                        return
                    }
                }
        }

        // Every other source becomes a list module that keeps the gallery's source, click and
        // long-click settings, action menus and checkmarked ids.
        contextFragment.navigationDelegate.navigateTo(
            ListMapModuleFragment.newInstanceWithItems(
                headerTitle,
                false,
                displayModes,
                SnippetListFragment.newBuilder()
                    .setDataSource(dataSource)
                    .setItemInteraction(builder.isItemsClickable, builder.isItemsLongClickable)
                    .setActionMenus(*actionMenus)
                    .setCheckmarkSnippetIds(builder.checkmarkSnippetIds),
            ),
            null,
        )
    }

    /**
     * Opens a screen for a fragment that holds two snippet lists. Both builders are read from its
     * arguments. The second comes from the nested bundle, or from the same arguments when that
     * bundle is missing. Both data sources are prepared, and a missing one ends the call with
     * nothing opened.
     */
    @JvmStatic
    fun showSnippetPairList(contextFragment: BaseFragment, fragment: SnippetListFragment2) {
        val args = fragment.arguments ?: return
        val firstBuilder = SnippetListFragment.builderFromArguments(args)
        val secondArguments = args.getBundle("ARG_SECOND_SNIPPET_BUILDER")
        val secondBuilder = SnippetListFragment.builderFromArguments(secondArguments ?: args)
        // auto_hide_if_empty is false when the argument is absent.
        val autoHideIfEmpty = args.getBoolean("auto_hide_if_empty", false)
        val headerTitle = args.getString("header_title")
        val firstDataSource = firstBuilder.dataSource ?: return
        firstDataSource.prepare()
        val dataSource = secondBuilder.dataSource ?: return
        dataSource.prepare()

        // Action menus and item interaction come from the second builder only.
        val actionMenus = secondBuilder.actionMenus ?: intArrayOf()

        // Only BASKETS opens the lists module with both sources, the auto-hide flag and the header
        // title. Unlike in showSnippetList, STARRED_BASKETS is not matched here.
        if (dataSource.type == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            (dataSource as? RepositoryDataSource)?.query?.type
                .let { type ->
                    if (type == Repository.Type.BASKETS) {
                        val builder = MyListsModule.builder()
                            .setFirstSource(firstDataSource)
                            .setSecondSource(dataSource)
                            .setAutoHideIfEmpty(autoHideIfEmpty)
                            .setTitle(headerTitle)

                        contextFragment.navigationDelegate.navigateTo(builder.build(), null)

                        return
                    }
                }
        }

        // In every other case only the second data source is shown, in a list module.
        contextFragment.navigationDelegate.navigateTo(
            ListMapModuleFragment.newInstance(
                headerTitle,
                SnippetListFragment.newBuilder()
                    .setDataSource(dataSource)
                    .setItemInteraction(secondBuilder.isItemsClickable, secondBuilder.isItemsLongClickable)
                    .setActionMenus(*actionMenus),
            ),
            null,
        )
    }

    /**
     * Opens the profile of an author; an author whose id is null opens nothing.
     */
    @JvmStatic
    fun showAuthor(
        contextFragment: BaseFragment,
        author: Author,
        displayName: String?,
        sharedElements: List<Pair<View, String>>?,
    ) {
        if (author.id == null) {
            return
        }

        contextFragment.navigationDelegate.navigateTo(
            UserProfileModule.newInstance(author, displayName),
            sharedElements,
        )
    }

    /**
     * Opens the images of a detailed item. An index outside the image list is logged as a warning
     * and then passed on unchanged.
     */
    @JvmStatic
    fun showImageGallery(
        contextFragment: BaseFragment,
        item: OoiDetailed,
        index: Int,
        sharedElements: List<Pair<View, String>>?,
    ) {
        if (index < 0 || index >= item.images.size) {
            Logger2.warn(NavigationActions::class.java.name, "Received invalid image index")
        }

        // Up to three images, or a tap on one of the first two, open the fullscreen viewer at that
        // index; otherwise a gallery list of all images opens without ads. Example: with five
        // images, index 1 opens the viewer and index 3 the list; with three images, index 2 opens
        // the viewer.
        val f =
            if (item.images.size <= 3 || index < 2) {
                ImageFullscreenFragment.newInstance(item.images, index)
            } else {
                OoiListModuleFragment.newInstance(
                    NavigationR.string.gallery,
                    SnippetListFragment.newBuilder()
                        .setMode(4)
                        .setImages(item.images)
                        .setActionMenus()
                        .setAdsEnabled(false),
                )
            }

        contextFragment.navigationDelegate.navigateTo(f, sharedElements)
    }

    /**
     * Opens the editor for a comment or a task. Each check needs both the type field and the class
     * to match; an item that matches neither opens nothing.
     */
    @JvmStatic
    fun showCommentOrTask(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type == OoiType.COMMENT && item is Comment) {
            val fragment = EditCommentFragment.fromSnippet(item as CommentSnippet)
            contextFragment.navigationDelegate.navigateTo(fragment, null)
        }
        if (item.type == OoiType.TASK && item is Task) {
            val fragment = TaskEditFragment.fromSnippet(item as TaskSnippet)
            contextFragment.navigationDelegate.navigateTo(fragment, null)
        }
    }

    /**
     * Opens an editor for an answer to a comment; for items of any other type it only logs a
     * warning.
     */
    @JvmStatic
    fun answerComment(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type != OoiType.COMMENT) {
            Logger2.warn(
                NavigationActions::class.java.name,
                "Answers can only be created for object with type COMMENT",
            )

            return
        }

        // The answer takes the label of the comment. QUESTION wins when both QUESTION and POST are
        // present, and null labels or neither label give no label.
        val postType: Label? =
            when {
                (item as? Comment)?.labels == null -> {
                    null
                }

                (item as Comment).labels.contains(Label.QUESTION) -> {
                    Label.QUESTION
                }

                (item as Comment).labels.contains(Label.POST) -> {
                    Label.POST
                }

                else -> {
                    null
                }
            }

        // The answer has no existing id, points at the comment as its related object and shows the
        // comment's long text, which may be null.
        val f = EditCommentFragment.create(
            null,
            EditCommentFragment.CommentType.ANSWER,
            (item as OoiSnippet).toRelatedOoi(),
            label = postType,
            relatedText = item.texts?.long,
        )

        contextFragment.navigationDelegate.navigateTo(f, null)
    }

    /**
     * Opens the thread under a comment, titled answers for a question and comments for anything
     * else; for non-comments it only logs a warning.
     */
    @JvmStatic
    fun showAnswersOrComments(contextFragment: BaseFragment, item: OoiDetailed, showActionButton: Boolean) {
        if (item.type != OoiType.COMMENT) {
            Logger2.warn(
                NavigationActions::class.java.name,
                "Answers can only be shown for object with type COMMENT",
            )

            return
        }

        val title =
            if ((item as? Comment)?.hasLabel(Label.QUESTION) == true) {
                contextFragment.getString(NavigationR.string.answers)
            } else {
                contextFragment.getString(NavigationR.string.comments)
            }

        contextFragment.navigationDelegate.navigateTo(
            CommentsModuleFragment.newInstance(
                title,
                item.id,
                showActionButton,
            ),
            null,
        )
    }

    /**
     * Opens a category: a node with subcategories shows the next tree level, and a leaf shows
     * search results for its type.
     */
    @JvmStatic
    fun showCategory(moduleFragment: ModuleFragment, categoryItem: CategoryTree) {
        // Navigation is skipped while the module isn't resumed or has already saved its state.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }

        val hasCategories = categoryItem.categories.isNotEmpty()

        if (hasCategories) {
            moduleFragment.navigationDelegate.navigateTo(
                CategoryTreeFragment.newInstance(categoryItem.title, categoryItem),
                null,
            )
        } else {
            // A leaf with no ooiType, or one that SearchType.from maps to null, opens nothing.
            val type = categoryItem.ooiType?.let { SearchType.from(it) }

            if (type != null) {
                showSearchResults(moduleFragment, type, categoryItem.id)
            }
        }
    }

    /**
     * Opens search results for a type and an optional category. The fragment is built only inside
     * the callback that supplies the module's map interaction.
     */
    @JvmStatic
    fun showSearchResults(
        moduleFragment: ModuleFragment,
        searchType: SearchType,
        categoryId: String? = null,
        showFilterButton: Boolean = true,
    ) {
        // The same resumed and saved-state guard as in showCategory.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }

        moduleFragment.withMapInteraction { mapInteraction ->
            val builder =
                FilterQueryX.builder()
                    .type(searchType)
                    .category(categoryId)

            val fragment = createSearchFragment(mapInteraction, builder.build())

            // When showFilterButton is true, the current module is navigated back before the
            // results are opened.
            if (showFilterButton) {
                moduleFragment.navigateBack()
            }

            moduleFragment.navigationDelegate.navigateTo(fragment, null)
        }
    }

    /**
     * Builds the search results fragment for a filter. It picks the display modes and may narrow
     * the filter to the visible map area.
     */
    @JvmStatic
    fun createSearchFragment(
        mapInteraction: MapInteraction?,
        filter: FilterQueryX,
        displayModes: Array<ViewMode>? = null,
    ): SearchResultsFragment {
        val showSearchOption = SearchResultsFragment.allowsMapSearch(filter)
        var modes = displayModes

        // Null or empty modes default to map and list when map search is allowed, and to list only
        // otherwise.
        if (modes.isNullOrEmpty()) {
            modes =
                if (showSearchOption) {
                    arrayOf(ViewMode.MAP, ViewMode.LIST)
                } else {
                    arrayOf(ViewMode.LIST)
                }
        }

        // Set the currently visible region as an additional filter if all of the following is true:
        //  - Map search is allowed for the filter
        //  - The queried type is neither a region nor a guide
        //  - The map will actually be shown
        //  - No Bounding Box is set
        //  - The map can be retrieved
        val type = filter.types?.firstOrNull()
        // Example: a tour search with no bounding box, null modes and a map interaction gets MAP
        // and LIST plus the map's visibleBounds as its box. A REGION search, or any call with a
        // null mapInteraction, keeps the filter as given. Only the first type of the filter is
        // checked.
        val finalFilter =
            if (showSearchOption &&
                type !== SearchType.REGION &&
                type !== SearchType.GUIDE &&
                modes.contains(ViewMode.MAP) &&
                filter.boundingBox == null &&
                mapInteraction != null
            ) {
                filter.newBuilder()
                    .boundingBox(mapInteraction.visibleBounds)
                    .build()
            } else {
                filter
            }

        // The first argument is null, and the chosen modes and the final filter go into the
        // results list.
        return SearchResultsFragment.newInstance(
            null,
            modes,
            SnippetListFragment.newBuilder()
                .setFilterQuery(finalFilter),
        )
    }

    /**
     * Handles actions from creation and list menus. The result tells the caller whether the item
     * was consumed. It is true after the actions that return it. It is false for unknown ids, for
     * a disabled facility feature, and for the branches marked no consume, which navigate or show
     * a dialog and then reach the final return false.
     */
    @JvmStatic
    fun handleMenuItem(contextFragment: BaseFragment, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Opens the private zone editor and leaves the item unconsumed.
            R.id.item_create_private_zone -> {
                val fragment = EditPrivateZoneFragment.newInstance()
                contextFragment.navigationDelegate.navigateTo(fragment, null)

                // no consume
            }

            // If a recorder is already on the back stack, popping to it is enough and the item
            // counts as consumed; only otherwise is a new recorder module pushed.
            R.id.item_create_route_tracking -> {
                val fragment =
                    if (!contextFragment.navigationDelegate.popToTag("track_recorder")) {
                        TrackRecorderModuleFragment.newInstance(contextFragment.requireContext())
                    } else {
                        return true
                    }

                contextFragment.navigationDelegate.navigateTo(fragment, null)
                return true
            }

            // Both planner items share one handler. The boolean from openRoutePlanner is ignored,
            // and the item is always consumed.
            R.id.item_create_plan_tourplanner, R.id.item_create_route_tourplanner -> {
                openRoutePlanner(contextFragment)
                return true
            }

            // Opens the social group editor without consuming the item.
            R.id.item_create_social_group -> {
                contextFragment.navigationDelegate.navigateTo(SocialGroupEditFragment.newInstance(), null)

                // no consume
            }

            R.id.item_create_facility -> {
                // With the dms__enabled resource flag off, the item is left unhandled and nothing
                // opens.
                if (!contextFragment.requireContext().resources.getBoolean(NavigationR.bool.dms__enabled)) {
                    return false
                }

                contextFragment.navigationDelegate.navigateTo(FacilityEditFragment.newInstance(), null)
                return true
            }

            // Shows a cancelable dialog with a text field under the tag TAG_RENAME_MAP and does
            // not consume the item.
            R.id.rename_offline_map_menu -> {
                val alertDialogFragment = AlertDialogFragment.builder()
                    .setTitle(contextFragment.getString(NavigationR.string.settings_title_offline_map))
                    .setPositiveButton(contextFragment.getString(NavigationR.string.ok))
                    .setNegativeButton(contextFragment.getString(NavigationR.string.cancel))
                    .setCancelable2(true)
                    .setCancelableOnTouchOutside(true)
                    .setTextInput(true)
                    .build()
                contextFragment.showDialog(alertDialogFragment, "TAG_RENAME_MAP")
            }

            // Deleted plans are tours labelled PLAN whose sync state is DELETED, shown in list
            // mode only; items respond to long clicks but not to clicks. The routes branch below
            // is the same except that it excludes the PLAN label.
            R.id.item_recently_deleted_plans -> {
                val fragment = ListMapModuleFragment.newInstanceWithItems(
                    contextFragment.getString(NavigationR.string.contentState_deleted),
                    true,
                    arrayOf(ViewMode.LIST),
                    SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setImageRes(R.drawable.tours_empty)
                                .setText(contextFragment.getString(NavigationR.string.nothing_found_title))
                                .build(),
                        )
                        .setActionMenus(R.menu.recently_deleted_items_action_menu)
                        .setItemInteraction(false, true)
                        .setRepositoryQuery(
                            ToursRepositoryQuery.builder()
                                .havingLabel(Label.PLAN)
                                .syncStates(SyncObject.State.DELETED)
                                .build(),
                        ),
                )
                contextFragment.navigationDelegate.navigateTo(fragment, null)
                return true
            }

            R.id.item_recently_deleted_routes -> {
                val fragment = ListMapModuleFragment.newInstanceWithItems(
                    contextFragment.getString(NavigationR.string.contentState_deleted),
                    true,
                    arrayOf(ViewMode.LIST),
                    SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setImageRes(R.drawable.tours_empty)
                                .setText(contextFragment.getString(NavigationR.string.nothing_found_title))
                                .build(),
                        )
                        .setActionMenus(R.menu.recently_deleted_items_action_menu)
                        .setItemInteraction(false, true)
                        .setRepositoryQuery(
                            ToursRepositoryQuery.builder()
                                .notHavingLabel(Label.PLAN)
                                .syncStates(SyncObject.State.DELETED)
                                .build(),
                        ),
                )
                contextFragment.navigationDelegate.navigateTo(fragment, null)
                return true
            }

            R.id.item_create_condition -> {
                contextFragment.navigationDelegate.navigateTo(EditConditionFragment.create(), null)
                return true
            }

            R.id.item_create_poi -> {
                contextFragment.navigationDelegate.navigateTo(EditPoiFragment.newInstance(), null)
                return true
            }

            // The item is consumed at once, while the choice between list editor and help page
            // waits until the lifecycle-bound observer delivers the current user.
            R.id.item_create_basket -> {
                LiveDataUtils.observeUser(
                    CurrentUserProvider.forFragment(contextFragment),
                    contextFragment.lifecycleOwner,
                ) { user ->
                    openCreateList(contextFragment, user)
                }
                return true
            }

            R.id.item_create_image -> {
                contextFragment.showDialog(ImagePickerBottomSheetFragment.newInstance(false), null)
                return true
            }

            else -> return false
        }

        return false
    }

    /**
     * Only pro members create lists; a null user, a missing membership or a non-pro user gets the
     * CREATE_LIST help page.
     */
    private fun openCreateList(contextFragment: BaseFragment, user: User?) {
        val isPro = user?.membership?.isProUser == true

        if (isPro) {
            contextFragment.navigationDelegate.navigateTo(EditBasketFragment.newInstance(), null)
        } else {
            showKnowledgePage(contextFragment, Config(HelpPage.CREATE_LIST))
        }
    }

    /**
     * Shows the share dialog
     */
    @JvmStatic
    fun showSnippetImages(fragment: BaseFragment, ooiSnippet: OoiSnippet, images: List<Image>) {
        // Challenges are reported to analytics before any dialog opens.
        if (ooiSnippet.type === OoiType.CHALLENGE) {
            AnalyticsTracker.trackChallenge(ooiSnippet.id, ooiSnippet.title)
        }

        // Tours and tracks get the dialog that also receives the images; every other type gets the
        // share dialog with id and title only. Each dialog is shown under its class name as tag.
        when (ooiSnippet.type) {
            OoiType.TOUR, OoiType.TRACK -> {
                fragment.showDialog(
                    ShareOoiDialog.newInstance(ooiSnippet, images),
                    ShareOoiDialog::class.java.name,
                )
            }

            else -> {
                fragment.showDialog(
                    OoiShareDialogFragment
                        .create(ooiSnippet.id, ooiSnippet.title),
                    OoiShareDialogFragment::class.java.name,
                )
            }
        }
    }

    /**
     * Shows the login bottom sheet on the fragment; a null fragment shows nothing.
     */
    @JvmStatic
    fun showCommunity(fragment: BaseFragment?, showTrialText: Boolean = true, tag: String? = null) {
        fragment?.showDialog(
            LoginBottomSheetFragment.create(
            ),
            tag,
        )
    }

    /**
     * Like showCommunity, but the sheet gets specialTag as its target menu item.
     */
    @JvmStatic
    fun showCommunityWithTag(
        fragment: BaseFragment?,
        showTrialText: Boolean = true,
        specialTag: String?,
        tag: String? = null,
    ) {
        fragment?.showDialog(
            LoginBottomSheetFragment.create(
                targetMenuItem = specialTag,
            ),
            tag,
        )
    }

    /**
     * Dialog counterpart of showCommunity: the sheet is shown through the given dialog, and a null
     * dialog shows nothing.
     */
    @JvmStatic
    fun showCommunityOnDialog(dialog: BaseDialogFragment?, showTrialText: Boolean = true, tag: String? = null) {
        dialog?.showDialog(
            LoginBottomSheetFragment.create(
            ),
            tag,
        )
    }

    @JvmStatic
    fun showCommunityWithTagOnDialog(
        dialog: BaseDialogFragment?,
        showTrialText: Boolean = true,
        specialTag: String?,
        tag: String? = null,
    ) {
        dialog?.showDialog(
            LoginBottomSheetFragment.create(
                targetMenuItem = specialTag,
            ),
            tag,
        )
    }

    @JvmStatic
    fun showCommunityOnDialogDefault(dialog: BaseDialogFragment?) =
        showCommunityOnDialog(dialog)

    @JvmStatic
    fun showCommunityWithTagDefault(dialog: BaseDialogFragment?, specialTag: String?) =
        showCommunityWithTagOnDialog(dialog, specialTag = specialTag)

    /** The sheet goes to the fragment's module, which stays shown while a child is hidden meanwhile (the suggestions a collapsing search hides). */
    @JvmStatic
    fun showCommunityDefault(fragment: BaseFragment?) =
        showCommunity(generateSequence(fragment) { it.parentFragment as? BaseFragment }.firstOrNull { it is ModuleFragment } ?: fragment)

    @JvmStatic
    fun showCommunityWithSpecialTag(fragment: BaseFragment?, showTrialText: Boolean, specialTag: String?) =
        showCommunityWithTag(fragment, showTrialText, specialTag)

    @JvmStatic
    fun showCommunityWithSpecialTagDefault(fragment: BaseFragment?, specialTag: String?) =
        showCommunityWithTag(fragment, specialTag = specialTag)

    @JvmStatic
    fun showCommunityTagless(fragment: BaseFragment?) =
        showCommunity(fragment)

    @JvmStatic
    fun showCommunityNoArgs(fragment: BaseFragment?) =
        showCommunity(fragment)

    @JvmStatic
    fun showCommunityWithTagOptional(fragment: BaseFragment?, tag: String?) =
        showCommunity(fragment, tag = tag)

    /** The login sheet, shown under the dialog tag. */
    @JvmStatic
    fun showLogin(fragment: BaseFragment?, dialogTag: String? = null) =
        showCommunity(fragment, tag = dialogTag)

    /** Opens the social group (e.g. after joining it) on its detail page. */
    @JvmStatic
    fun openSocialGroup(contextFragment: BaseFragment, snippet: OoiSnippet) =
        showSnippetDetail(contextFragment, snippet, null)

    /** Shows the knowledge page over the dialog. */
    @JvmStatic
    fun navigate(dialog: BaseDialogFragment?, knowledgePageConfig: Config) =
        showKnowledgePageOnDialog(dialog, knowledgePageConfig)

    /**
     * Shows a single knowledge page by wrapping its config in a one-element list for the slider.
     */
    @JvmStatic
    fun showKnowledgePage(
        fragment: BaseFragment?,
        knowledgePageConfigs: Config,
        tag: String? = null,
    ) {
        showKnowledgePages(fragment, listOf(knowledgePageConfigs), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePages(
        fragment: BaseFragment?,
        knowledgePageConfigs: List<Config>,
        tag: String? = null,
    ) {
        fragment?.showDialog(KnowledgePageSliderFragment.newInstance(knowledgePageConfigs), tag)
    }

    @JvmStatic
    fun showKnowledgePageDefault(fragment: BaseFragment?, knowledgePageConfigs: Config) =
        showKnowledgePage(fragment, knowledgePageConfigs)

    @JvmStatic
    fun showKnowledgePagesDefault(fragment: BaseFragment?, knowledgePageConfigs: List<Config>) =
        showKnowledgePages(fragment, knowledgePageConfigs)

    /**
     * Dialog counterparts: the slider is shown through the given dialog, and a null dialog shows
     * nothing.
     */
    @JvmStatic
    fun showKnowledgePageOnDialog(
        dialog: BaseDialogFragment?,
        knowledgePageConfigs: Config,
        tag: String? = null,
    ) {
        showKnowledgePagesOnDialog(dialog, listOf(knowledgePageConfigs), tag)
    }

    @JvmStatic
    fun showKnowledgePagesOnDialog(
        dialog: BaseDialogFragment?,
        knowledgePageConfigs: List<Config>,
        tag: String?,
    ) {
        dialog?.showDialog(KnowledgePageSliderFragment.newInstance(knowledgePageConfigs), tag)
    }

    @JvmStatic
    fun showKnowledgePageOnDialogDefault(dialog: BaseDialogFragment?, knowledgePageConfigs: Config) =
        showKnowledgePageOnDialog(dialog, knowledgePageConfigs)

    /**
     * Shows the pro landing sheet on the fragment, if it isn't null.
     */
    @JvmStatic
    fun showCommunityPage(fragment: BaseFragment?, tag: String? = null) {
        fragment?.showDialog(
            ProLandingBottomSheet.newInstance(),
            tag,
        )
    }

    @JvmStatic
    fun showCommunityPageDefault(fragment: BaseFragment?) =
        showCommunityPage(fragment)

    /**
     * Shows the pro landing sheet through a dialog and passes the tagless flag on to the sheet.
     */
    @JvmStatic
    fun showCommunityWithoutTag(dialog: BaseDialogFragment?, tagless: Boolean = false, tag: String? = null) {
        dialog?.showDialog(
            ProLandingBottomSheet.newInstance(tagless),
            tag,
        )
    }

    @JvmStatic
    fun showCommunityWithoutTagDefault(dialog: BaseDialogFragment?) =
        showCommunityWithoutTag(dialog)

    /**
     * Shows the paywall carousel or the community page depending on the configured paywall variant.
     * @param fragment the fragment to load the paywall or community on
     * @param tag the tag of the shown dialog
     */
    @JvmStatic
    fun showPaywallOrCarousel(fragment: BaseFragment?, tag: String? = null) {
        // For a non-null fragment there are three outcomes. With variants disabled it takes the
        // carousel path. With variants enabled and the CAROUSEL value it also takes the carousel
        // path. With any other variant, or none, it shows the pro landing page. Example: an
        // enabled slot resolving to the CAROUSEL value tracks the paywall and then tries the
        // carousel, while a null variant skips tracking and shows the landing page.
        fragment?.let {
            if (PaywallVariant.isEnabled(it.requireContext())) {
                // The variant is looked up for the PAYWALL slot, and analytics counts every case
                // where one is set.
                val variant = PaywallVariant(it.requireContext()).variantFor(PaywallVariant.Slot.PAYWALL)
                if (variant != null) {
                    AnalyticsTracker.trackPaywall()
                }
                if (variant != null && variant == PaywallVariant.Variant.CAROUSEL.value) {
                    showCommunityOrNetworkError(fragment, tag)
                } else {
                    showCommunityPage(fragment, tag)
                }
            } else {
                showCommunityOrNetworkError(fragment, tag)
            }
        }
    }

    @JvmStatic
    fun showPaywallOrCarouselDefault(fragment: BaseFragment?) =
        showPaywallOrCarousel(fragment)

    @JvmStatic
    fun showPaywallNoArgs(fragment: BaseFragment?) =
        showPaywallOrCarousel(fragment)

    /**
     * The carousel is pushed only when a network is available and not flagged as a bad connection.
     * Offline or on a bad connection, the pro landing sheet is shown instead.
     */
    private fun showCommunityOrNetworkError(fragment: BaseFragment?, tag: String?) {
        if (ConnectivityUtils.isNetworkAvailable(fragment?.requireContext()) &&
            !ConnectivityUtils.isBadNetworkConnection(fragment?.requireContext())
        ) {
            fragment?.navigationDelegate?.navigateTo(PaywallCarouselFragment.newInstance())
        } else {
            showCommunityPage(fragment, tag)
        }
    }

    /**
     * Returns true when an existing planner was reached by popping to route_planner, and false
     * when a new one was pushed.
     */
    @JvmStatic
    fun openRoutePlanner(fragment: BaseFragment): Boolean {
        return openRoutePlannerWith(fragment.navigationDelegate)
    }

    @JvmStatic
    fun openRoutePlannerWith(navigationDelegate: BaseFragment.NavigationDelegate): Boolean {
        return if (!navigationDelegate.popToTag("route_planner")) {
            navigationDelegate.navigateTo(TourPlannerFragment.newInstance(), null)
            false
        } else {
            true
        }
    }

    @JvmStatic
    fun openRoutePlannerFromDelegate(navigationDelegate: BaseFragment.NavigationDelegate): Boolean =
        openRoutePlannerWith(navigationDelegate)

    /**
     * Same result convention as openRoutePlanner, with start and end points for the route.
     */
    @JvmStatic
    fun openRoutePlannerForRoute(fragment: BaseFragment, start: ApiLocation?, end: ApiLocation?): Boolean {
        return openRoutePlannerForRouteWith(fragment.navigationDelegate, start, end)
    }

    @JvmStatic
    fun openRoutePlannerForRouteWith(
        navigationDelegate: BaseFragment.NavigationDelegate,
        start: ApiLocation?,
        end: ApiLocation?,
    ): Boolean {
        // The fragment is built even when it won't be pushed, because its arguments carry the
        // start and end points.
        val fragment = TourPlannerFragment.newInstance(start, end)

        // Hands the planner arguments to an already open route planner
        val intent = fragment.arguments?.let { arguments ->
            Intent().apply { putExtras(arguments) }
        }

        // An open planner receives the points through the intent passed to popToTag. Only when no
        // planner is found is the new one pushed, and then false is returned.
        return if (!navigationDelegate.popToTag("route_planner", intent)) {
            navigationDelegate.navigateTo(fragment, null)
            false
        } else {
            true
        }
    }
}
