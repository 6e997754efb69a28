/*
 * Adds a list of option buttons for the user's own content. Each button shows a count and sends a
 * MyPageAction to the listener when tapped. The constructor adds a header and the fixed buttons,
 * then builds loadCounts, which queries the repositories asynchronously and writes each result
 * through setButtonCount; bind runs it again every time. For a signed-in user who qualifies, bind
 * also appends facility and downloads buttons. It tracks these in buttonCount so they can be taken
 * off the end again when bind sees no user.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.content.OptionListLayout
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.architecture.livedata.DownloadManager
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.text.TextBuilder

class MyPageLibraryAdditionalButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : OptionListLayout(context, attrs), MyPageQuickFactsBindable {
    
    /**
     * Set by setListener; until then taps do nothing.
     */
    private var listener: MyPageListener? = null
    
    /**
     * Number of user-dependent buttons that bind has appended after the fixed ones; zero lets bind
     * add them again.
     */
    private var buttonCount = 0

    /** Reads the counts of the fixed buttons from the device. */
    private var loadCounts: () -> Unit = {}
    
    init {
        setupButtons()
    }
    
    private fun setupButtons() {
        val repositoryManager = RepositoryManager.instance(context)
        
        visibility = View.VISIBLE
        
        addHeader(R.string.community_myContents, false, true)
        
        val tracksButton = addButton(R.string.community_myTracks, com.zendelix.showcase.R.drawable.ic_menu_record_selected_24dp)
        tracksButton.setOnClickListener { openTracks() }
        
        val plansButton = addButton(R.string.myPlans, com.zendelix.showcase.R.drawable.ic_tourplanner_24dp)
        plansButton.setOnClickListener { openPlans() }
        
        val routesButton = addButton(R.string.myTours, com.zendelix.showcase.R.drawable.ic_tour_uni_24dp)
        routesButton.setOnClickListener { openRoutes() }
        
        // The baskets button appears only when community is disabled. Its count is requested once
        // here and is not part of loadCounts, so bind does not refresh it.
        if (!context.resources.getBoolean(R.bool.community__enabled)) {
            val basketsButton = addButton(R.string.ownLists, com.zendelix.showcase.R.drawable.ic_list_24dp)
            basketsButton.setOnClickListener { openBaskets() }
            repositoryManager.getBaskets().countRequest.async { updateBasketsCount(basketsButton, it) }
        }
        
        val poisButton = addButton(R.string.community_myPois, com.zendelix.showcase.R.drawable.ic_marker_alt_24dp)
        poisButton.setOnClickListener { openPois() }
        
        val imagesButton = addButton(R.string.community_myImages, com.zendelix.showcase.R.drawable.ic_image_24dp)
        imagesButton.setOnClickListener { openImages() }
        
        val conditionsButton = addButton(R.string.currentConditions, com.zendelix.showcase.R.drawable.ic_current_condition_24dp)
        conditionsButton.setOnClickListener { openConditions() }

        // Counted again at each bind, so contents a sync brings while the page shows reach it.
        loadCounts = {
            repositoryManager.getTracks().countRequest.async { updateTracksCount(tracksButton, it) }
            repositoryManager.getTours().loadTourCount(ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null)
                .async { updatePlansCount(plansButton, it) }
            repositoryManager.getTours().loadTourCount(ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null)
                .async { updateRoutesCount(routesButton, it) }
            repositoryManager.getPois().countRequest.async { updatePoisCount(poisButton, it) }
            repositoryManager.getImages().countRequest.async { updateImagesCount(imagesButton, it) }
            repositoryManager.getConditions().countRequest.async { updateConditionsCount(conditionsButton, it) }
        }
        // Runs once at construction so counts show before the first bind; each result updates only
        // its own button. Plans are tours with the PLAN label and routes are tours without it, so
        // the two queries split the tours between them by that label.
        loadCounts()
    }
    
    private fun openTracks() {
        listener?.onMyPageAction(MyPageAction.OPEN_TRACKS)
    }
    
    private fun updateTracksCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    private fun openPlans() {
        listener?.onMyPageAction(MyPageAction.OPEN_PLANS)
    }
    
    private fun updatePlansCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    private fun openRoutes() {
        listener?.onMyPageAction(MyPageAction.OPEN_ROUTES)
    }
    
    private fun updateRoutesCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    private fun openBaskets() {
        listener?.onMyPageAction(MyPageAction.OPEN_BASKETS)
    }
    
    private fun updateBasketsCount(button: SelectionButton, count: Int?) {
        // Shows one less than the repository's basket count: for example, 4 stored baskets display
        // as 3. A null count shows 0.
        setButtonCount(button, if (count != null) count - 1 else 0)
    }
    
    private fun openPois() {
        listener?.onMyPageAction(MyPageAction.OPEN_POIS)
    }
    
    private fun updatePoisCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    private fun openImages() {
        listener?.onMyPageAction(MyPageAction.OPEN_IMAGES)
    }
    
    private fun updateImagesCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    private fun openConditions() {
        listener?.onMyPageAction(MyPageAction.OPEN_CONDITIONS)
    }
    
    private fun updateConditionsCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        me: User?,
        syncStatus: SyncStatus,
    ) {
        // Counts refresh on every bind, whether or not a user is signed in.
        loadCounts()
        if (me != null) {
            // Extra buttons are added only when none are present, so repeated binds with a user
            // add no duplicates. If neither condition below holds, buttonCount stays 0 and the
            // checks run again at the next bind.
            if (buttonCount == 0) {
                // The facility button needs the dms flag and the user's CREATE_OF permission for
                // facilities. Its count is fetched once here, not in loadCounts.
                if (resources.getBoolean(R.bool.dms__enabled) && ImageUtils.getPermissions(me, OoiType.FACILITY).contains(Permission.CREATE_OF)) {
                    val button = addButton(R.string.my_facility, com.zendelix.showcase.R.drawable.ic_guidepost_24dp)
                    button.setOnClickListener { openFacilityLocations() }
                    RepositoryManager.instance(button.context).getFacilities().countRequest.async { updateFacilitiesCount(button, it) }
                    buttonCount++
                }
                
                // Downloads need the offline flag plus any one of these: a connection, a
                // membership, or the destination app flag.
                if (resources.getBoolean(R.bool.offline__enabled)
                    && (ConnectivityHelper.isConnected(context)
                        || FragmentLauncher.hasMembership(me)
                        || resources.getBoolean(R.bool.destination_app__enabled))
                ) {
                    val button = addButton(R.string.my_downloads, com.zendelix.showcase.R.drawable.ic_download_24dp)
                    button.setOnClickListener { openDownloads() }
                    // The download count is read directly when the button is added and is not
                    // updated by later binds.
                    setButtonCount(button, DownloadManager.downloadCount(button.context))
                    buttonCount++
                }
            }
        } else {
            // Without a user, children are removed from the end, one per counted extra button;
            // bind appended these after all fixed buttons, so the end of the list holds them. The
            // loop also stops if the layout runs out of children.
            while (buttonCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                buttonCount--
            }
            
            // Reset even when the loop ended early on an empty layout, so the next signed-in bind
            // adds the buttons again.
            buttonCount = 0
        }
    }
    
    private fun openFacilityLocations() {
        listener?.onMyPageAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
    }
    
    private fun updateFacilitiesCount(button: SelectionButton, count: Int?) {
        setButtonCount(button, count)
    }
    
    private fun openDownloads() {
        listener?.onMyPageAction(MyPageAction.OPEN_DOWNLOADS)
    }
    
    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }
    
    private fun setButtonCount(button: SelectionButton, count: Int?) {
        // A null count shows "0" and uses the plural form for zero. For example, a count of 3
        // shows "3" with the plural text for 3.
        button.setCount(count?.toString() ?: "0", TextBuilder.plural(button.context, R.plurals.entry_quantity, count ?: 0).build())
    }
}
