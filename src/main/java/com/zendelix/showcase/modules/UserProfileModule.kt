/*
 * Shows one user's profile. The user id from the arguments goes to UserProfileViewModel, and each
 * loaded User is bound into the SyncableProfileView children of the content container. Child
 * gallery fragments are then added for the user's published tours and favored regions. Views are
 * looked up in onCreateView, loading starts in onActivityCreated, and onUserLoaded keeps the last
 * loaded User for the edit button, profile actions and sections. The companion builders write the
 * title, user id and optional image id and shared-element tag into the arguments bundle that the
 * lifecycle methods read back.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.architecture.viewmodel.UserProfileViewModel
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.SyncableProfileView
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.community.userprofile.views.UserProfilePrimaryImageView
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R

/**
 * Implements the listener interfaces so that profile sections, snippet lists and galleries report
 * clicks here, and acts as a shared-element provider by gathering elements from its content views.
 */
class UserProfileModule : ModuleFragment(),
    ProfileActionListener,
    SnippetListFragment.ItemClickListener,
    OoiSnippetsGalleryFragment.GalleryActionListener,
    TransitionNames.SharedElementProvider {

    /**
     * These view references stay null until onCreateView runs, and every use goes through a safe
     * call, so a call made before the view exists does nothing.
     */
    private var toolbar: Toolbar? = null
    private var loadingStateView: LoadingStateView? = null
    private var messageView: TextView? = null
    private var editButton: FloatingActionButton? = null

    /**
     * Both are assigned in onCreate, which therefore has to run before bindUser reads them.
     */
    private lateinit var viewModel: UserProfileViewModel
    private lateinit var formatter: OoiFormatter

    /**
     * Only the content container's children that implement SyncableProfileView, in the order
     * ViewUtils.children returns them; null if the container is missing.
     */
    private var contentViews: List<SyncableProfileView>? = null
    /**
     * Holds the last non-null user from the view model; while it is null, onEditClick and
     * onProfileAction do nothing.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The provider is scoped to this fragment, so the same view model instance answers
        // loadUser and reload.
        viewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)
        formatter = OoiFormatter.create(requireContext())

        // A missing user id ends creation with a RuntimeException; createModule writes whatever
        // userId it is given, so a null id passed there fails here.
        val userId = arguments?.getString(STATE_USER_ID) ?: throw RuntimeException("Cant be started without id argument")

        // Only if this is not a restoration and not the current user, add this user as "recently viewed" user
        if (savedInstanceState == null && userId != UserProfileRepository.userProfileDefaultLocalId()) {
            // The basket update is started with async and a null argument; its outcome is neither
            // waited for nor checked.
            RepositoryManager.instance(context).baskets.updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.localId, BasketsRepository.Utils.BasketOp.ADD, userId).async(null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_user_profile_module, inflater, container)

        toolbar = binder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        loadingStateView = binder.findView(R.id.loading_state)
        messageView = binder.findView(R.id.user_profile_public_message)

        editButton = binder.findView<FloatingActionButton>(R.id.fab_edit)?.apply {
            setOnClickListener { onEditClick(it) }
        }

        // The safe cast drops every child that is not a SyncableProfileView; bindUser and
        // getSharedElements later walk exactly this list.
        contentViews = binder.findView<ViewGroup>(R.id.content_container)?.let { contentContainer ->
            ViewUtils.children(contentContainer)?.mapNotNull { view ->
                view as? SyncableProfileView
            }
        }

        val imageId = arguments?.getString(STATE_IMAGE_ID)
        val sharedElementRefTag = arguments?.getString(STATE_SHARED_ELEMENT_REFTAG)
        // The primary image is shown ahead of the user data only when both the image id and the
        // shared-element tag were passed; otherwise nothing is shown here.
        if (imageId != null && sharedElementRefTag != null) {
            binder.findView<UserProfilePrimaryImageView?>(R.id.user_primary_image)?.let { imageView ->
                imageView.showProfileImage(OAGlide.with(this), imageId, sharedElementRefTag)
            }
        }

        val view = binder.root
        onViewAttached(view)
        return view
    }

    private fun onEditClick(view: View) {
        // Clicks before the first successful load are ignored because user is still null.
        user?.let { user ->
            navigationDelegate.navigateTo(EditUserProfileFragment.newInstance(getString(com.zendelix.showcase.R.string.profile_edit), user), null)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a user id nothing is loaded; onCreate has already thrown in that case.
        val userId = arguments?.getString(STATE_USER_ID) ?: return

        // The BUSY state lasts until onUserLoaded receives the first value.
        loadingStateView?.state = LoadingStateView.State.BUSY

        // Every value the returned observable emits while lifecycleOwner is active goes to
        // onUserLoaded, so bindUser can run more than once.
        viewModel.loadUser(userId).observe(lifecycleOwner) { user -> onUserLoaded(user) }
    }

    /**
     * A null user is treated as a failed load: the error state offers a reload, and the previously
     * stored user, if any, is kept.
     */
    private fun onUserLoaded(user: User?) {
        if (user != null) {
            loadingStateView?.state = LoadingStateView.State.IDLE
            this.user = user

            bindUser(user)
        } else {
            loadingStateView?.state = LoadingStateView.State.ERRONEOUS
            loadingStateView?.setMessage(context?.getString(com.zendelix.showcase.R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener { onReloadClick(it) }
        }
    }

    private fun onReloadClick(view: View) {
        // The result is not read here; this screen only learns of new data through the observer
        // set up in onActivityCreated.
        viewModel.reload()
    }

    private fun bindUser(user: User) {
        // For another user the title is built from the names: firstName "Ana" with lastName null
        // gives "Ana " trimmed to "Ana"; both null give a blank string, so user.title is used. The
        // current user keeps the toolbar title from the arguments and gets the edit button and
        // public message.
        val isCurrentUser = user.id == UserProfileRepository.userProfileDefaultLocalId()
        if (!isCurrentUser) {
            var title = "${user.firstName ?: ""} ${user.lastName ?: ""}".trim()
            if (title.isBlank()) {
                title = user.title
            }
            toolbar?.title = title
            editButton?.hide()
            messageView?.isVisible = false
        } else {
            editButton?.show()
            messageView?.isVisible = true
        }

        val glide = OAGlide.with(this)

        // Each content view gets the same Glide handle and formatter; sections also get this
        // fragment as listener, so their actions arrive in onProfileAction.
        contentViews?.forEach { view ->
            view.bind(oa(), glide, formatter, user)

            if (view is UserProfileSection) {
                view.setListener(this)
            }
        }

        // One transaction collects every addition below, so all of them are committed together or
        // not at all.
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        user.stats?.let { stats ->
            val publishedToursCount = stats.publishedToursCount
            // The tag check keeps repeated binds from adding the group twice. Only the gallery
            // carries a tag, so it alone guards both untagged dividers. Null stats or a published
            // tour count of zero add nothing.
            if (publishedToursCount > 0 && fragmentManager.findFragmentByTag(LATEST_TOURS_TAG) == null) {
                fragmentTransaction.add(R.id.latest_tours_container,
                    DividerFragment.newInstance(DividerConfig.builder()
                        .spacing(32)
                        .build(requireContext()))
                )

                // Lists this user's tours, at most 5 visible, and hides itself when the query
                // returns nothing.
                val fragment = OoiSnippetsGalleryFragment.newBuilder()
                    .setTitle(getString(com.zendelix.showcase.R.string.recentlyEditedPublicProfile))
                    .setAutoHideIfEmpty(true)
                    .setShowButton(true)
                    .setArgumentsFactory(
                        SnippetListFragment.builder()
                            .setQuery(ToursContentQuery.builder().userId(user.id).build())
                            .setMaxVisibleCount(5)
                            .setShowTitles(false)
                            .setOrientation(0)
                    )
                    .build()

                fragmentTransaction.add(R.id.latest_tours_container, fragment, LATEST_TOURS_TAG)

                // Added after the gallery in the same container, so it follows the gallery on
                // screen.
                fragmentTransaction.add(R.id.latest_tours_container,
                    DividerFragment.newInstance(DividerConfig.builder()
                        .spacing(32)
                        .setShowTop(true)
                        .setInsetPx(16)
                        .setStartOffsetPx(0)
                        .setGravity(Gravity.BOTTOM)
                        .build(requireContext()))
                )
            }
        }

        if (user.regions.isNotEmpty() && fragmentManager.findFragmentByTag(FAVORED_REGIONS_TAG) == null) {
            val featureEnabled = resources.getBoolean(com.zendelix.showcase.R.bool.travel_guide__enabled)
            fragmentTransaction.add(R.id.content_container,
                DividerFragment.newInstance(DividerConfig.builder()
                    .spacing(32)
                    .build(requireContext()))
            )

            // The gallery gets the region ids directly, instead of a query, and shows at most 3 of
            // them.
            val fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setTitle(getString(com.zendelix.showcase.R.string.regions))
                .setShowButton(featureEnabled)
                .setArgumentsFactory(SnippetListFragment.builder()
                    .setShowTitles(false)
                    .setShowCopyrights(featureEnabled)
                    .setCategoryIds(IntArray(0))
                    .setMaxVisibleCount(3)
                    .setOrientation(0)
                    .setIds(CollectionUtils.asIdList(user.regions)))
                .build()

            fragmentTransaction.add(R.id.content_container, fragment, FAVORED_REGIONS_TAG)
        }

        // If nothing was added, or FragmentUtils.isAttached says no, the transaction is dropped.
        // The tags are then still absent, so a later bind adds the fragments again.
        if (!fragmentTransaction.isEmpty && FragmentUtils.isAttached(this)) {
            fragmentTransaction.commit()
        }
    }

    override fun onProfileAction(action: ProfileAction) {
        // Actions get the stored user and the shared elements collected from the content views at
        // the moment of the call.
        user?.let { user ->
            action.open(this, user, getSharedElements())
        }
    }

    override fun onActionRequested(fragment: OoiSnippetsGalleryFragment) {
        NavigationActions.showSnippetList(this, fragment)
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    /**
     * Gathers pairs from each content view that is itself a SharedElementProvider, in list order,
     * forwarding the extras; with no content views the list is empty.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return mutableListOf<Pair<View, String>>().apply {
            contentViews?.forEach { view ->
                if (view is TransitionNames.SharedElementProvider) {
                    view.getSharedElements(*extras)?.let { list ->
                        addAll(list)
                    }
                }
            }
        }
    }

    companion object {

        private const val FAVORED_REGIONS_TAG = "favored_regions"
        private const val LATEST_TOURS_TAG = "latest_tours"

        const val STATE_USER_ID = "user_id"
        private const val STATE_IMAGE_ID = "image_id"
        private const val STATE_SHARED_ELEMENT_REFTAG = "shared_element_ref_tag"

        @JvmStatic
        @JvmOverloads
        fun newInstance(context: Context, userId: String, imageId: String? = null, sharedElementRefTag: String? = null): UserProfileModule {
            // The current user's profile is titled with the community_myProfile string, any other
            // profile with the generic profile string.
            val title = if (userId == UserProfileRepository.userProfileDefaultLocalId()) {
                context.getString(com.zendelix.showcase.R.string.community_myProfile)
            } else {
                context.getString(com.zendelix.showcase.R.string.profile)
            }

            return createModule(title, userId, imageId, sharedElementRefTag)
        }

        @JvmStatic
        fun newInstance(context: Context, user: User): UserProfileModule {
            // No shared-element tag is passed, so onCreateView does not show the image before the
            // user loads.
            return newInstance(context, user.id, ImageUtils.profileImage(user)?.id)
        }

        @JvmStatic
        @JvmOverloads
        fun newInstance(author: Author, sharedElementRefTag: String? = null): UserProfileModule {
            // The author's name becomes the title even when the author is the current user.
            return createModule(author.name, author.id, author.profileImageId, sharedElementRefTag)
        }

        @JvmStatic
        fun createModule(title: String?, userId: String?, imageId: String?, sharedElementRefTag: String?): UserProfileModule {
            val arguments = Bundle()
            arguments.putString("module_title", title)
            arguments.putString(STATE_USER_ID, userId)
            // Absent optional values are not written, so getString returns null for them later and
            // the early image display is skipped.
            if (imageId != null) {
                arguments.putString(STATE_IMAGE_ID, imageId)
            }
            if (sharedElementRefTag != null) {
                arguments.putString(STATE_SHARED_ELEMENT_REFTAG, sharedElementRefTag)
            }

            return UserProfileModule().apply {
                this.arguments = arguments
            }
        }
    }
}
