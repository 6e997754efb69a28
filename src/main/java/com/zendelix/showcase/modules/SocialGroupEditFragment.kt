/*
 * Provides the screen for creating or editing a social group: its title, description, visibility,
 * activities, regions, members and primary image. onCreateView binds the views and wires
 * listeners, and bindOoi fills them from the SocialGroup held in the view model. Every user edit
 * goes back through viewModel.update on the group's builder. The activities, regions, members and
 * image-editing screens replace each other in fragment_container_sub_module. Their results come
 * back through the listener interfaces this class implements, or through a fragment result, and
 * are mapped into the builder. The input area appears only after the view model's user LiveData
 * emits a non-null user. Until then, a picked image URI is refused.
 */
package com.zendelix.showcase.modules

import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.buddybeacon.share.BuddyPickerFragment
import com.zendelix.showcase.community.userprofile.edit.FavoriteRegionsFragment
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.content.gallery.ImagePickerBottomSheetFragment as ImagePickerFragment
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.dialogs.download.CategoryPickerType.CategoryTreeKind
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.data.viewmodels.SocialGroupViewModel
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R

/**
 * Implements Observer<User?> so it can watch the SocialGroupViewModel user. Implements the region,
 * category and image-picker listener interfaces to receive results from the sub-screens it opens.
 */
class SocialGroupEditFragment : BaseGastronomyFragment<SocialGroup, SocialGroup.Builder>(), Observer<User?>, FavoriteRegionsFragment.OnRegionsLoadedListener, CategoryTreeFragment.SelectionListener, ImagePickerFragment.ImagePickerListener {

    /**
     * This and the following view references are set in onCreateView and stay null until then.
     * Every later access goes through a safe call or an explicit null check.
     */
    private var socialGroupImage: ImageView? = null

    private var editImageButton: FloatingActionButton? = null

    private var titleEditText2: EditText? = null

    private var descriptionEditText: EditText? = null

    private var visibilityContainer: LinearLayout? = null

    private var visibilitySwitch: SwitchCompat? = null

    private var publicRadioButton: RadioButton? = null

    private var favoriteActivitiesButton: SelectionButton? = null

    private var favoritePlacesButton: SelectionButton? = null

    private var groupMembersButton: SelectionButton? = null

    private var privateRadioButton: RadioButton? = null

    private var inputContentContainer: LinearLayout? = null

    private var loadingStateView2: LoadingStateView? = null

    /**
     * Set only by showUser when a non-null user arrives. A later null emission does not clear it.
     * onImageUriPicked returns false while it is still null.
     */
    private var user: User? = null

    /**
     * One shared instance, so registerRadioListeners and disableRadioListeners attach and detach
     * the same listener on both radio buttons. It forwards the clicked button's id to
     * onVisibilitySelected.
     */
    private val radioClickListener = View.OnClickListener { view: View -> onVisibilitySelected(view.id) }

    override fun getLayoutResId(): Int =
        R.layout.layout_edit_social_group

    override fun isDeleteAllowed(): Boolean =
        false

    override fun isRecentlyViewedTracked(): Boolean =
        false

    fun onReset() {
    }

    override fun openGeometryEditor() {
        // A group has no geometry
    }

    /**
     * ViewModelProvider(this) scopes the view model to this fragment. registerListeners casts it
     * back to SocialGroupViewModel to reach the user LiveData.
     */
    override fun createViewModel(): OoiEditViewModel<SocialGroup, SocialGroup.Builder> {
        return ViewModelProvider(this).get(SocialGroupViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {


        // Wraps the view returned by the superclass, so every findView lookup below searches that
        // hierarchy.
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        setupToolbar(binder.findView(R.id.toolbar) as Toolbar?)

        socialGroupImage = binder.findView(R.id.social_group_image) as ImageView?
        editImageButton = binder.findView(R.id.edit_social_group_image_button) as FloatingActionButton?
        onViewAttached(binder.root)
        titleEditText2 = binder.findView(R.id.social_group_title_edit_text) as EditText?
        descriptionEditText = binder.findView(R.id.social_group_description_edit_text) as EditText?
        privateRadioButton = binder.findView(R.id.private_radio_button) as RadioButton?
        publicRadioButton = binder.findView(R.id.public_radio_button) as RadioButton?
        visibilityContainer = binder.findView(R.id.visibility_container) as LinearLayout?
        visibilitySwitch = binder.findView(R.id.visibility_switch) as SwitchCompat?
        loadingStateView2 = binder.findView(R.id.loading_state) as LoadingStateView?
        inputContentContainer = binder.findView(R.id.input_content_container) as LinearLayout?

        registerTextWatcher(titleEditText2, TextChangeListener { editable: Editable -> viewModel.update { title(editable.toString()) } })
        // Each keystroke builds a fresh Texts containing only the long text and sets it on the
        // builder.
        registerTextWatcher(descriptionEditText, TextChangeListener { editable: Editable -> viewModel.update { texts(Texts.builder().longText(editable.toString()).build()) } })

        // In bindOoi, setting isChecked to a different value also fires this listener. That writes
        // the matching state back, because selectRadio has already run by then.
        visibilitySwitch?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, checked -> onVisibilitySwitchChanged(button, checked) })

        favoriteActivitiesButton = binder.findView(R.id.favorite_activities) as SelectionButton?
        favoriteActivitiesButton?.setOnClickListener(View.OnClickListener { view -> onActivitiesClick(view) })
        favoritePlacesButton = binder.findView(R.id.favorite_places) as SelectionButton?
        favoritePlacesButton?.setOnClickListener(View.OnClickListener { view -> onPlacesClick(view) })
        groupMembersButton = binder.findView(R.id.group_members) as SelectionButton?
        groupMembersButton?.setOnClickListener(View.OnClickListener { view -> onMembersClick(view) })

        // Registered last, once both radio buttons have been looked up.
        registerRadioListeners()
        return binder.root

    }


    /**
     * Maps the switch and radio buttons to a GroupState. Switch on with public checked gives
     * PUBLIC. Switch on with private or neither checked gives PRIVATE. Switch off gives HIDDEN,
     * whatever the radio buttons show.
     */
    private fun onVisibilitySwitchChanged(compoundButton: CompoundButton, b: Boolean) {
        if (b) {
            val radioButtonId = selectedVisibilityId
            if (radioButtonId != null && radioButtonId == R.id.public_radio_button) {
                viewModel.update { groupState(GroupState.PUBLIC) }
            } else {
                viewModel.update { groupState(GroupState.PRIVATE) }
            }
        } else {
            viewModel.update { groupState(GroupState.HIDDEN) }
        }
    }

    /**
     * Opens the favored-sports category tree with the group's current activity ids preselected. An
     * empty set is used when there is no group or no activities. The selection returns through
     * onCategoriesSelected.
     */
    private fun onActivitiesClick(view: View) {
        val calculateActivities = viewModel.detailed.value
        val subModule = CategoryTreeFragment.builder()
                .setTreeSource(CategoryTreeKind.FAVORED_SPORTS)
                .setModuleTitle(this.getString(R.string.socialGroup_activities))
                .setPreselectedItems(CollectionUtils.asIdSet(CollectionUtils.safe(calculateActivities?.activities)))
                .build()
        // The sub-module transaction runs only while FragmentUtils.isAttached reports this fragment
        // active. Otherwise the click has no effect.
        if (FragmentUtils.isAttached(this)) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, subModule)
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Passes the ids of the group's current regions to FavoriteRegionsFragment. Loaded regions
     * come back through onRegionsLoaded. The transaction is guarded by the same attachment check
     * as the activities screen.
     */
    private fun onPlacesClick(view: View) {
        val placeIds = viewModel.detailed.value
        val favoriteRegionsFragment = FavoriteRegionsFragment.newInstance(CollectionUtils.asIdList(CollectionUtils.safe(placeIds?.regions)))
        if (FragmentUtils.isAttached(this)) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, favoriteRegionsFragment)
                    .addToBackStack(null)
                    .commit()
        }
    }


    /**
     * Current participant ids are passed to the buddy picker together with the already-invited
     * label. An empty list is used when no group is loaded yet. Picked ids return under the
     * fragment result key registered in onActivityCreated.
     */
    private fun onMembersClick(view: View) {
        val socialGroup = viewModel.detailed.value
        val participants = socialGroup?.participants?.map { participant -> participant.id }
        val buddyPickerFragment = BuddyPickerFragment.newInstance(
                participants ?: emptyList(),
                R.string.socialgroups_already_invited_user
        )
        if (FragmentUtils.isAttached(this)) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, buddyPickerFragment)
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Does nothing for a null group, or when the fragment has no context.
     */
    override fun bindOoi(socialGroup: SocialGroup?) {
        if (socialGroup == null) return
        val context = context ?: return
        val title = socialGroup.title
        // A null title or long text leaves the matching field as it is rather than clearing it.
        if (title != null) {
            TextViewUtils.setText(titleEditText2, title)
        }
        val texts = socialGroup.texts
        if (texts != null) {
            val text = texts.long
            if (text != null) {
                TextViewUtils.setText(descriptionEditText, text)
            }
        }
        setLoadingState(LoadingStateView.State.IDLE)
        editImageButton?.setImageResource(R.drawable.ic_camera)
        // The camera button gets a white background tint from the current context.
        editImageButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        editImageButton?.setOnClickListener(View.OnClickListener { view: View -> onEditImageClick(view) })
        val image = socialGroup.primaryImage
        if (image != null) {
            val id = image.id
            // The image is loaded by id only, with the default profile background shown until it
            // arrives. Force-dark handling is applied to the same view.
            if (id != null && socialGroupImage != null) {
                OAGlide.with(this)
                        .load(OAImage.builder(id).build())
                        .placeholder(R.drawable.user_profile_background_default)
                        .into(socialGroupImage!!)
                LayoutHelper.applyForceDark(socialGroupImage!!)
            }
        }
        // The private radio button covers both PRIVATE and HIDDEN, and the switch tells them
        // apart. The switch container is visible only for those two states. Any other state leaves
        // the controls untouched.
        when (socialGroup.groupState) {
            GroupState.PUBLIC -> {
                selectRadio(R.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }
            GroupState.PRIVATE -> {
                selectRadio(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = true
            }
            GroupState.HIDDEN -> {
                selectRadio(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = false
            }
            else -> {
            }
        }
        val categories = socialGroup.activities
        // Sub-texts list the titles joined with ", ". For example, two activities titled A and B
        // show as "A, B".
        favoriteActivitiesButton?.setSubText(UriBuilder.joinTokens(", ", categories) { obj: Category -> this.categoryTitle(obj) })
        val relatedRegions = socialGroup.regions
        favoritePlacesButton?.setSubText(UriBuilder.joinTokens(", ", relatedRegions) { obj: RelatedRegion -> this.regionTitle(obj) })
        val participants = socialGroup.participants

        val membersString: String
        // Picks one of three plural strings by participant count and replaces "{0}" with the
        // count. For example, three participants select socialGroup_membersN and yield its text
        // with "3".
        when (participants.size) {
            0 -> membersString = context.getString(R.string.socialGroup_members0).replace("{0}", "" + participants.size)
            1 -> membersString = context.getString(R.string.socialGroup_members1).replace("{0}", "" + participants.size)
            else -> membersString = context.getString(R.string.socialGroup_membersN).replace("{0}", "" + participants.size)
        }
        groupMembersButton?.setSubText(membersString)

    }

    private fun onEditImageClick(view: View) {
        showPictureOptions()
    }

    private fun categoryTitle(category: Category): String? {
        return category.title
    }

    private fun regionTitle(region: RelatedRegion): String? {
        return region.title
    }

    private fun openImagePicker() {
        showDialog(ImagePickerFragment.newInstance(), "image_picker")
    }

    /**
     * With no primary image, the picker opens directly. Otherwise a four-item dialog tagged
     * change_picture_dialog is shown. Its item positions 0 to 3 (view, change, edit, remove) are
     * handled in onButtonClick.
     */
    private fun showPictureOptions() {
        val socialGroup = viewModel.detailed.value
        if (socialGroup?.primaryImage == null) {
            openImagePicker()
        } else {
            val items = listOf(getString(R.string.view), getString(R.string.profile_changeProfileImage), getString(R.string.edit_image), getString(R.string.remove_image))
            showDialog(AlertDialogFragment.builder()
                    .setTitle(getString(R.string.edit_image))
                    .setNegativeButton(getString(R.string.cancel))
                    .setItems(items)
                    .setAutoDismissOnSingleChoice(true)
                    .setCheckbox(true)
                    .build(),
                    "change_picture_dialog")
        }
    }


    /**
     * The result listener is tied to viewLifecycleOwner, so it is dropped together with the view.
     * Results posted to the child fragment manager under this key reach onUsersPicked.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        childFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", viewLifecycleOwner) { key: String, result: Bundle -> onUsersPicked(key, result) }
        registerListeners()
    }

    /**
     * Returns without any effect when no ids were picked or when the loaded group has no id.
     * Otherwise the repository invite is issued first, and then the local participant list is
     * extended.
     */
    private fun onUsersPicked(requestKey: String, result: Bundle) {
        val userIds = result.getStringArray("selected_user_ids") ?: arrayOf()
        if (userIds.isEmpty()) return
        val socialGroup = viewModel.detailed.value
        val socialGroupId = socialGroup?.id ?: return
        RepositoryManager.instance(context).socialGroups.invite(socialGroupId, userIds.toList())
        viewModel.update {
            // The ids picked now are appended to the current participants. Each new entry is a
            // SocialGroupParticipant carrying just an id, and ids already present are not added
            // again.
            val existing = socialGroup.participants.orEmpty()
            val existingIds = existing.map { participant -> participant.id }.toSet()
            // For example, existing participants [a, b] and picked ids [b, c] give [a, b, c].
            participants(existing + userIds.filter { userId -> userId !in existingIds }.map { userId -> SocialGroupParticipant.builder().id(userId).build() })
        }
    }

    /**
     * Shows BUSY until the user LiveData emits. If the view model is not a SocialGroupViewModel,
     * nothing is observed and the busy state remains.
     */
    private fun registerListeners() {
        loadingStateView2?.setState(LoadingStateView.State.BUSY)
        val socialGroupViewModel = viewModel as? SocialGroupViewModel ?: return
        socialGroupViewModel.user.observe(viewLifecycleOwner, this)
    }

    override fun onChanged(user: User?) {
        showUser(user)
    }

    /**
     * A non-null user ends loading and reveals the input area. A null user shows an error with a
     * reload action, and the input area keeps its current visibility.
     */
    fun showUser(user: User?) {
        if (user != null) {
            loadingStateView2?.setState(LoadingStateView.State.IDLE)
            inputContentContainer?.visibility = View.VISIBLE
            this.user = user
        } else {
            loadingStateView2?.setState(LoadingStateView.State.ERRONEOUS)
            loadingStateView2?.setMessage(getString(R.string.action_try_reload))
            loadingStateView2?.setOnReloadClickListener { view: View -> onReloadClick(view) }
        }
    }

    /**
     * Asks the view model to reload. A new user emission then arrives through onChanged.
     */
    private fun onReloadClick(view: View) {
        viewModel.reload()
    }

    /**
     * Handles only the change_picture_dialog with a position of zero or more. Negative positions
     * and dialogs with other tags are passed to the superclass. In each branch, an
     * IllegalArgumentException is printed and swallowed, so the dialog is still dismissed
     * afterwards.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, position: Int) {
        if ("change_picture_dialog" == fragment.tag && position > -1) {
            when (position) {
                0 -> try {
                    // Builds an Image carrying only the primary image id. It opens it full screen
                    // as a one-item list starting at index 0.
                    val image = Image.builder().id(viewModel.detailed.value?.primaryImage?.id).build()
                    navigationHost.push(ImageFullscreenFragment.newInstance(CollectionUtils.wrap(image), 0, true, true), null)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                1 -> try {
                    openImagePicker()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                2 -> try {
                    val socialGroup = viewModel.detailed.value
                    if (socialGroup != null) {
                        // Opens EditImageFragment for the primary image in the sub-module
                        // container, guarded by the same attachment check used elsewhere.
                        val image = Image.builder().id(socialGroup.primaryImage.id).build()
                        val editImageFragment = EditImageFragment.newInstance(image, false, true)
                        if (FragmentUtils.isAttached(this)) {
                            childFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container_sub_module, editImageFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                3 -> try {
                    val image = Image.builder().id(viewModel.detailed.value?.primaryImage?.id).build()
                    // Asks the view model to remove an Image identified only by the primary
                    // image's id.
                    viewModel.removeImage(image)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                else -> {
                }
            }
            // Reached for every non-negative position, including positions without a branch.
            fragment.dismiss()
        } else {
            super.onButtonClick(fragment, position)
        }
    }

    private fun registerRadioListeners() {
        publicRadioButton?.setOnClickListener(radioClickListener)
        privateRadioButton?.setOnClickListener(radioClickListener)
    }

    private fun disableRadioListeners() {
        publicRadioButton?.setOnClickListener(null)
        privateRadioButton?.setOnClickListener(null)
    }

    /**
     * The click listeners are detached while the checked states are set, then attached again. An
     * id matching neither button changes no checked state but still re-registers the listeners.
     */
    private fun selectRadio(id: Int) {
        disableRadioListeners()
        if (id == R.id.private_radio_button) {
            publicRadioButton?.isChecked = false
            privateRadioButton?.isChecked = true
        } else if (id == R.id.public_radio_button) {
            publicRadioButton?.isChecked = true
            privateRadioButton?.isChecked = false
        }
        registerRadioListeners()
    }

    /**
     * Returns the public button's id when it is checked, even if both are checked. Otherwise it
     * returns the private button's id when that one is checked, or null when neither is.
     */
    private val selectedVisibilityId: Int?
        get() = if (publicRadioButton?.isChecked == true) {
            publicRadioButton?.id
        } else if (privateRadioButton?.isChecked == true) {
            privateRadioButton?.id
        } else {
            null
        }

    /**
     * Tapping public sets PUBLIC and hides the switch container. Tapping private sets PRIVATE
     * directly and shows the container. The switch is read only in onVisibilitySwitchChanged.
     */
    private fun onVisibilitySelected(id: Int?) {
        if (id != null && id == R.id.public_radio_button) {
            viewModel.update { groupState(GroupState.PUBLIC) }
            selectRadio(R.id.public_radio_button)
            visibilityContainer?.visibility = View.GONE
        } else if (id != null && id == R.id.private_radio_button) {
            viewModel.update { groupState(GroupState.PRIVATE) }
            selectRadio(R.id.private_radio_button)
            visibilityContainer?.visibility = View.VISIBLE
        }
    }


    /**
     * Ignores a null list. It also skips the update when the loaded id set equals the group's
     * current region id set. Only Region entries become RelatedRegions with their title and id.
     * For example, loaded [region r1, non-region x] against current {r1} compares {r1, x} with
     * {r1}, so the update runs with [r1] alone.
     */
    override fun onRegionsLoaded(favoriteRegionsFragment: FavoriteRegionsFragment?, regions: List<OoiDetailed>?) {
        if (regions == null) return
        val regionKeys = CollectionUtils.asIdSet(regions)
        val value = viewModel.detailed.value
        if (regionKeys == CollectionUtils.asIdSet(value?.regions)) return
        val relatedRegions = mutableListOf<RelatedRegion>()
        for (ooiDetailed in regions) {
            if (ooiDetailed !is Region) continue
            relatedRegions.add(RelatedRegion.builder().title(ooiDetailed.title).id(ooiDetailed.id).build())
        }

        viewModel.update { regions(relatedRegions) }
    }

    /**
     * Replaces the group's activities with the full selection, not a merge.
     */
    override fun onCategoriesSelected(categoryTrees: List<CategoryTree>) {
        viewModel.update { activities(categoryTrees) }
    }

    /**
     * Returns true once the upload has been requested, and false when no user has been loaded. The
     * uploaded image is given the IS_PRIMARY relation through the builder callback.
     */
    override fun onImageUriPicked(imagePickerFragment: ImagePickerFragment, imageUri: Uri, nearestLocation: Location?): Boolean {
        if (user == null) return false
        // Removes the current images and the primary image before the new one is uploaded
        viewModel.detailed.value?.images?.forEach { image -> viewModel.removeImage(image) }
        val image = viewModel.detailed.value?.primaryImage
        if (image != null) {
            val images = viewModel.detailed.value?.images
            if (images != null) {
                val newImage = RepositoryManager.instance(context).utils().getObjectByIdIfContained(image, images)
                if (newImage != null) {
                    viewModel.removeImage(newImage)
                }
            }
        }
        viewModel.uploadImage(imageUri.toString()) { imageBuilder ->
            imageBuilder.addRelation(ImageSnippet.Relation.IS_PRIMARY)
        }
        return true
    }

    /**
     * An empty result is ignored. After the current images are removed, only the first picked
     * image is used. It gets the IS_PRIMARY relation and is added through addImage rather than
     * uploaded.
     */
    override fun onImagesPicked(imagePickerFragment: ImagePickerFragment, imageResult: List<Image>) {
        if (imageResult.isEmpty()) return
        viewModel.detailed.value?.images?.forEach { image -> viewModel.removeImage(image) }
        val image = viewModel.detailed.value?.primaryImage
        if (image != null) {
            val images = viewModel.detailed.value?.images
            if (images != null) {
                val newImage = RepositoryManager.instance(context).utils().getObjectByIdIfContained(image, images)
                if (newImage != null) {
                    viewModel.removeImage(newImage)
                }
            }
        }
        val newImage = imageResult[0].newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build()
        viewModel.addImage(newImage)
    }

    companion object {

        @JvmStatic
        fun newInstance(moduleId: String? = null): SocialGroupEditFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", if (moduleId != null)
                R.string.socialgroup
            else
                R.string.socialGroup_create)

            if (moduleId != null) {
                arguments.putString("ooi_id", moduleId)
            }
            val fragment = SocialGroupEditFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
