/*
 * Shows a three-column quick-facts strip in one of two modes, chosen by which bind is called. The
 * bind that takes only a user fills tours, lists and favorite-region counts straight from that
 * user's data. The bind that also takes a sync status shows the signed-in user's tracks, plans and
 * routes: each column starts in a loading state if empty, then is filled when its repository count
 * request returns, through updateCountColumn. Column clicks become actions on whichever listener
 * the matching setListener overload stored, and a null user hides the view.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import com.zendelix.showcase.R
import java.util.Locale

/**
 * Hidden from construction until a bind call receives a non-null user.
 */
class UserProfileQuickFactsView : FrameLayout, MyPageQuickFactsBindable, UserProfileSection {

    private lateinit var quickFactsView: ThreeColumnQuickFactsView

    private var navigationListener: ProfileActionListener? = null
    private var myPageListener: MyPageListener? = null

    /**
     * Only the AttributeSet constructor exists, so the view is created with attributes, as layout
     * inflation does.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        quickFactsView = ThreeColumnQuickFactsView(context)
        quickFactsView.setDividersVisible(false)

        this.addView(quickFactsView)

        // Stays hidden until bind decides there is a user to show.
        visibility = GONE

        // Increase the view height when the font is scaled up
        val fontScale = resources.configuration.fontScale
        val contentContainer = findViewById<ConstraintLayout>(R.id.content_container)
        val layoutParams = contentContainer.layoutParams
        // Above normal font scale, for example 1.3, the container height is pinned to 77dp; at 1.0
        // or below the layout params are left unchanged.
        if (fontScale > 1.0f && layoutParams != null) {
            layoutParams.height = DisplayUtils.dpToPx(context, 77f)
        }
    }

    /**
     * Public-profile mode, filled at once without any repository request. A null stats object
     * counts as 0 tours and 0 lists.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        if (user != null) {
            val publishedToursCount = user.stats?.publishedToursCount ?: 0
            val publishedListsCount = user.stats?.publishedListsCount ?: 0
            val favoriteRegionsCount = user.regions.size

            // Both variables are reused for each of the three columns in turn.
            var counterText: String?
            var label: String?

            counterText = String.format(Locale.getDefault(), "%d", publishedToursCount)
            label = resources.getString(R.string.tours)

            // The tours column is clickable only when the count is above zero; with 0 tours it
            // shows "0" with no click listener.
            quickFactsView.setColumnCountText(ThreeColumnQuickFactsView.ColumnPosition.FIRST, counterText, label, false,
                    if (publishedToursCount > 0) View.OnClickListener { openTours(it) } else null)

            counterText = String.format(Locale.getDefault(), "%d", publishedListsCount)
            label = resources.getString(R.string.lists)

            quickFactsView.setColumnCountText(ThreeColumnQuickFactsView.ColumnPosition.SECOND, counterText, label, false,
                    if (publishedListsCount > 0) View.OnClickListener { openBaskets(it) } else null)

            counterText = String.format(Locale.getDefault(), "%d", favoriteRegionsCount)
            label = resources.getString(R.string.regions)

            // Unlike the other two columns, the regions column's clickability depends on whether
            // the action is available for this user, not on the region count.
            quickFactsView.setColumnCountText(ThreeColumnQuickFactsView.ColumnPosition.THIRD, counterText, label, false,
                    if (ProfileAction.OPEN_FAVORITE_REGIONS.isAvailable(context, user)) View.OnClickListener { openFavoriteRegions(it) } else null)

            visibility = VISIBLE
        } else {
            visibility = GONE
        }
    }

    /**
     * The clicked view is ignored, and with no navigation listener set the click does nothing.
     */
    private fun openTours(view: View) {
        navigationListener?.onAction(ProfileAction.OPEN_TOURS)
    }

    private fun openBaskets(view: View) {
        navigationListener?.onAction(ProfileAction.OPEN_BASKETS)
    }

    private fun openFavoriteRegions(view: View) {
        navigationListener?.onAction(ProfileAction.OPEN_FAVORITE_REGIONS)
    }

    /**
     * My-page mode. The view becomes visible at once, before any count arrives, and each async
     * callback works with the syncStatus passed to this call.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        if (user == null) {
            visibility = GONE
            return
        }

        // tracks count
        val tracksColumn = ThreeColumnQuickFactsView.ColumnPosition.FIRST
        val tracksClickListener = View.OnClickListener { openTracks(it) }
        quickFactsView
            .let {
                // Only an empty column is switched to loading, so a repeat bind does not replace a
                // shown count with a loading state.
                if (it.getColumnType(tracksColumn) == ThreeColumnQuickFactsView.ColumnType.EMPTY) {
                    it.setColumnLoading(tracksColumn, resources.getString(R.string.community_myTracks), tracksClickListener)
                }
            }
        // A null result from the track count request is shown as 0 by updateTracksCount.
        RepositoryManager.instance(context).tracks.countRequest.async {
            quickFactsView
                .updateTracksCount(
                    tracksColumn,
                    syncStatus,
                    R.string.community_myTracks,
                    tracksClickListener, it)
        }

        // plans count
        val plansColumn = ThreeColumnQuickFactsView.ColumnPosition.SECOND
        val plansClickListener = View.OnClickListener { openPlans(it) }
        quickFactsView
            .let {
                if (it.getColumnType(plansColumn) == ThreeColumnQuickFactsView.ColumnType.EMPTY) {
                    it.setColumnLoading(plansColumn, resources.getString(R.string.myPlans), plansClickListener)
                }
            }
        // Plans are tours carrying the plan label; routes below are tours without it, so both
        // columns follow the sync state of the TOURS repository type.
        RepositoryManager.instance(context).tours.loadTourCount(
            ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null)
            .async {
                quickFactsView
                    .updatePlansCount(
                        plansColumn,
                        syncStatus,
                        R.string.myPlans,
                        plansClickListener,
                        it
                    )
            }

        // routes count
        val routesColumn = ThreeColumnQuickFactsView.ColumnPosition.THIRD
        val routesClickListener = View.OnClickListener { openRoutes(it) }
        quickFactsView
            .let {
                if (it.getColumnType(routesColumn) == ThreeColumnQuickFactsView.ColumnType.EMPTY) {
                    // The routes column reuses the tours string as its label.
                    it.setColumnLoading(routesColumn, resources.getString(R.string.tours), routesClickListener)
                }
            }
        RepositoryManager.instance(context).tours.loadTourCount(
            ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null)
            .async {
                quickFactsView
                    .updateRoutesCount(
                        user,
                        routesColumn,
                        syncStatus,
                        R.string.tours,
                        routesClickListener,
                        it
                    )
            }

        visibility = VISIBLE
    }

    /**
     * Forwards to the my-page listener, not the navigation listener used by the profile columns.
     */
    private fun openTracks(@Suppress("UNUSED_PARAMETER") view: View) {
        myPageListener?.onAction(MyPageAction.OPEN_TRACKS)
    }

    private fun openPlans(@Suppress("UNUSED_PARAMETER") view: View) {
        myPageListener?.onAction(MyPageAction.OPEN_PLANS)
    }

    private fun openRoutes(@Suppress("UNUSED_PARAMETER") view: View) {
        myPageListener?.onAction(MyPageAction.OPEN_ROUTES)
    }

    private fun ThreeColumnQuickFactsView.updateTracksCount(
        columnPosition: ThreeColumnQuickFactsView.ColumnPosition,
        syncStatus: SyncStatus,
        label: Int,
        listener: View.OnClickListener,
        count: Int?
    ) {
        updateCountColumn(
            columnPosition,
            listOf(Repository.Type.TRACKS),
            syncStatus,
            count ?: 0,
            label,
            listener)
    }

    private fun ThreeColumnQuickFactsView.updatePlansCount(
        columnPosition: ThreeColumnQuickFactsView.ColumnPosition,
        syncStatus: SyncStatus,
        label: Int,
        listener: View.OnClickListener,
        count: Int?
    ) {
        updateCountColumn(
            columnPosition,
            listOf(Repository.Type.TOURS),
            syncStatus,
            count ?: 0,
            label,
            listener)
    }

    private fun ThreeColumnQuickFactsView.updateRoutesCount(
        user: User,
        columnPosition: ThreeColumnQuickFactsView.ColumnPosition,
        syncStatus: SyncStatus,
        label: Int,
        listener: View.OnClickListener,
        count: Int?
    ) {
        // A missing repository count falls back to the user's published tour count, then 0; for
        // example a null count with 5 published tours shows 5 and keeps the click listener.
        val actualCount = count ?: user.stats?.publishedToursCount ?: 0

        updateCountColumn(
            columnPosition,
            listOf(Repository.Type.TOURS),
            syncStatus,
            actualCount,
            label,
            if (actualCount > 0) listener else null) // remove clickListener if no count
    }

    /**
     * Listener for public-profile column clicks; the my-page listener is kept separately and both
     * can be set.
     */
    override fun setListener(navigationListener: ProfileActionListener) {
        this.navigationListener = navigationListener
    }

    override fun setListener(myPageListener: MyPageListener?) {
        this.myPageListener = myPageListener
    }

    /*
     * Updates the column for a set of repository types according to the given sync status:
     * shows the loading state while a sync of these types is still running, otherwise the
     * count, or a dash if the sync failed.
     */
    private fun updateCountColumn(
        position: ThreeColumnQuickFactsView.ColumnPosition,
        type: List<Repository.Type>,
        syncStatus: SyncStatus,
        count: Int,
        label: Int,
        clickListener: View.OnClickListener?
    ) {
        // True when the running sync was asked to fetch at least one of the given types.
        val hasAnyQueriedThisType = type
            .any {
                syncStatus.queriedRepositories.contains(it)
            }
        // True only when every given type has finished syncing.
        val isDoneWithAllThisType = type
            .all {
                syncStatus.doneRepositories.contains(it)
            }
        // Loading is shown only while a sync without error is running and has queried, but not
        // finished, one of these types; the passed count is dropped in that case. Example:
        // running, no error, TOURS queried but not done gives loading.
        if (syncStatus.isRunning && syncStatus.syncError == null && hasAnyQueriedThisType && !isDoneWithAllThisType) {
            // Skips resetting a column that is already loading.
            if (this.quickFactsView.getColumnType(position) != ThreeColumnQuickFactsView.ColumnType.LOADING_STATE) {
                val label = resources.getString(label)
                quickFactsView.setColumnLoading(position, label, clickListener)
            }
        } else {
            // The column is rewritten only when its stored count differs from the new one, so an
            // equal count leaves its text, label and listener unchanged.
            if (this.quickFactsView.getColumnCount(position) != count) {
                var text = String.format(Locale.getDefault(), "%d", count)

                // A dash is considered when an error interrupted a sync of these types, or
                // whenever the error is a network error, whether or not these types were queried.
                if ((syncStatus.syncError != null &&
                            hasAnyQueriedThisType &&
                            !isDoneWithAllThisType) ||
                    syncStatus.syncError == SyncError.NETWORK_ERROR) {
                    // A network error keeps the number if a complete sync happened before; with no
                    // earlier complete sync it shows a dash. Any other error that reaches here
                    // always gives a dash, whatever the timestamp.
                    if (syncStatus.syncError != SyncError.NETWORK_ERROR || syncStatus.lastCompleteSyncTimestamp == null) {
                        text = resources.getString(R.string.text_dash) //TODO replace with some image?
                    }
                }
                // Resolves the label resource id passed in into its text, shadowing the parameter.
                val label = resources.getString(label)
                quickFactsView.setColumnCountText(position, text, label, false, clickListener)
            }
        }
    }
}
