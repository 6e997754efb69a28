/*
 * Lets the user edit their own profile, which is held in a UserProfileViewModel. Each text field
 * has a TextChangeListener, kept in textWatchers, that rebuilds the part of the user it covers
 * through viewModel.update. The view model's user LiveData is observed, and every emission runs
 * bindUser, which refills all fields and selection buttons; setFieldText detaches a field's
 * watcher while doing so, so that filling a field does not send an update back. Selection buttons
 * open either dialogs or child fragments in fragment_container_sub_module, and their results come
 * back through the implemented listener callbacks, which also end in viewModel.update. Back
 * navigation is held until both first and last name are non-blank.
 */
package com.zendelix.showcase.modules

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Gender
import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.community.userprofile.SyncableProfileView
import com.zendelix.showcase.community.userprofile.edit.FavoriteRegionsFragment
import com.zendelix.showcase.community.userprofile.edit.FavoriteRegionsFragment.OnRegionsLoadedListener
import com.zendelix.showcase.community.userprofile.edit.QualificationsFragment
import com.zendelix.showcase.community.userprofile.edit.WebAndSocialFragment
import com.zendelix.showcase.community.userprofile.edit.WebAndSocialFragment.ContactField
import com.zendelix.showcase.community.userprofile.edit.WebAndSocialFragment.FieldChangeListener
import com.zendelix.showcase.community.userprofile.views.UserProfileEditPrimaryImageView
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.content.gallery.ImagePickerBottomSheetFragment as ImagePickerFragment
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.dialogs.download.CategoryPickerType
import com.zendelix.showcase.viewmodel.UserProfileViewModel
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.DatePickerDialog
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.backgroundImage
import com.zendelix.showcase.framework.geo.childViews
import com.zendelix.showcase.framework.geo.profileImage
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R
import java.util.Calendar

/**
 * Handles the input for user profile data.
 */
class EditUserProfileFragment : ModuleFragment(), View.OnClickListener, OnRegionsLoadedListener,
    QualificationsFragment.QualificationsListener, FieldChangeListener,
    CategoryTreeFragment.SelectionListener, ImagePickerFragment.ImagePickerListener, AlertDialogFragment.ButtonClickListener,
    DatePickerDialog.DatePickerListener, RegionPickerFragment.Listener, ImageSaver {

    /**
     * Two factories; both store the same argument keys that onCreate and onCreateView read back.
     */
    companion object {

        /**
         * Passes the profile image id along, so the header image can be shown before the profile
         * itself has loaded.
         */
        @JvmStatic
        fun newInstance(title: String?, user: User): EditUserProfileFragment {
            // Null when the user has no profile image; in that case no image_id argument is
            // written.
            val image = user.profileImage
            return newInstance(title, user.id, image?.id)
        }

        /**
         * user_id is always put into the bundle. image_id is only put when it is non-null, so
         * getString in onCreateView returns null and the early image load is skipped.
         */
        @JvmStatic
        fun newInstance(title: String?, userId: String?, profileImageId: String?): EditUserProfileFragment {
            val bundle = Bundle()
            bundle.putString("module_title", title)
            bundle.putString("user_id", userId)
            if (profileImageId != null) {
                bundle.putString("image_id", profileImageId)
            }

            val fragment = EditUserProfileFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    //
    // Fields
    //

    private lateinit var viewModel: UserProfileViewModel

    /**
     * Both formatters are set in onCreate from the same OoiFormatter instance, before any view
     * code uses them.
     */
    private lateinit var formatter: OoiFormatter
    private lateinit var dateFormatter: DateFormatter

    /**
     * Switched to BUSY in onActivityCreated, then to IDLE or ERRONEOUS depending on whether the
     * observed user is null.
     */
    private var loadingStateView: LoadingStateView? = null
    /**
     * Hidden when the view is created and only made visible once the first non-null user arrives.
     */
    private var inputContentContainer: ViewGroup? = null

    /**
     * Each section is bound to the whole user in bindUser, next to the individual fields below.
     */
    private var profileSections: List<SyncableProfileView>? = null
    private var firstNameField: EditText? = null
    private var lastNameField: EditText? = null
    private var phoneField: EditText? = null
    private var streetField: EditText? = null
    private var houseNumberField: EditText? = null
    private var zipField: EditText? = null
    private var cityField: EditText? = null
    private var countryButton: SelectionButton? = null
    private var genderButton: SelectionButton? = null
    private var birthdayButton: SelectionButton? = null
    private var homebaseButton: SelectionButton? = null

    private var aboutMeField: EditText? = null
    private var webAndSocialButton: SelectionButton? = null

    private var favoriteActivitiesButton: SelectionButton? = null
    private var favoritePlacesButton: SelectionButton? = null
    private var qualificationsButton: SelectionButton? = null

    /**
     * Maps each EditText to its own watcher. Watchers are only attached to a field inside
     * setFieldText, so a field's edits reach the view model only after bindUser has filled that
     * field once.
     */
    private var textWatchers: MutableMap<EditText, TextChangeListener>? = null

    //
    // Initialization
    //

    override fun onCreate(savedInstanceState: Bundle?) {
        // The user_id argument is checked before anything else is set up.
        super.onCreate(savedInstanceState)

        // Comparing with true also catches null arguments: null != true, so a fragment created
        // without a bundle throws as well.
        if (arguments?.containsKey("user_id") != true) {
            throw RuntimeException("Cant be started without id argument")
        }

        // Scoped to this fragment, so the view model lives as long as the fragment does, not only
        // as long as its view.
        viewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)

        val ctx = requireContext()
        // dateFormatter is taken from the OoiFormatter so that date and object formatting share
        // one setup.
        OoiFormatter.create(ctx).let { f ->
            dateFormatter = f.dateFormatter
            formatter = f
        }
    }

    /**
     * Finds the views and registers one watcher per text field; nothing is bound here, because the
     * user arrives later through LiveData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = ViewBinder.inflate(R.layout.fragment_edit_user_profile_module,
                inflater,
                container)

        // A new map for each view creation, so the keys are the EditTexts of the current view and
        // not of an earlier one.
        textWatchers = mutableMapOf()

        setupToolbar(b.findView<Toolbar>(R.id.toolbar))
        loadingStateView = b.findView<LoadingStateView>(R.id.loading_state)
        val contentContainer = b.findView<ViewGroup>(R.id.content_container)
        // Only views under content_container that implement SyncableProfileView are kept; bindUser
        // hands each of them the user.
        profileSections = contentContainer.childViews.filterIsInstance<SyncableProfileView>()
        inputContentContainer = b.findView<ViewGroup>(R.id.input_content_container)

        // Keeps the form hidden while loading, so no input is possible before bindUser has
        // attached the watchers.
        inputContentContainer?.isGone = true

        // The address hint is only shown when the in_app_purchases__enabled boolean resource is
        // true.
        if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            b.findView<TextView>(R.id.address_info)?.isGone = true
        }

        // Clicks on the image view go to this fragment's onClick, where the view's tag tells
        // background from profile image.
        b.findView<UserProfileEditPrimaryImageView>(R.id.user_primary_image).let { imageView ->
            imageView.setListeners(this)

            // Loads the profile image straight from the argument id, without waiting for the user.
            arguments?.getString("image_id")?.let { imageId ->
                OAGlide.with(this).let {
                    imageView.showProfileImage(it, imageId, null)
                }
            }
        }

        // For the first name, an empty field is stored as null rather than as an empty string.
        firstNameField = b.findView<EditText>(R.id.first_name).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    if (editable.isEmpty()) {
                        viewModel.update { firstName(null) }
                    } else {
                        viewModel.update { firstName(editable.toString()) }
                    }
                }
            })
        }

        // Same null-for-empty rule as the first name.
        lastNameField = b.findView<EditText>(R.id.last_name).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    if (editable.isEmpty()) {
                        viewModel.update { lastName(null) }
                    } else {
                        viewModel.update { lastName(editable.toString()) }
                    }
                }
            })
        }

        // Starts from a builder of the existing contact, or a fresh one when there is none, so
        // only the phone changes and the other contact fields are kept. Empty text is stored as an
        // empty string.
        phoneField = b.findView<EditText>(R.id.phone).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { user ->
                        contact((user.contact?.newBuilder() ?: Contact.builder()).phone(editable.toString()).build())
                    }
                }
            })
        }

        // The address sits inside the contact, so two builders are used: the address is rebuilt
        // with the new street, then the contact is rebuilt around it, keeping every other field of
        // both.
        streetField = b.findView<EditText>(R.id.street).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { user ->
                        val address = (user.contact?.address?.newBuilder() ?: Address.builder())
                                .street(editable.toString()).build()
                        contact((user.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                    }
                }
            })
        }

        // Same two-level rebuild as the street, replacing only the house number.
        houseNumberField = b.findView<EditText>(R.id.nr).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { user ->
                        val address = (user.contact?.address?.newBuilder() ?: Address.builder())
                                .housenumber(editable.toString()).build()
                        contact((user.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                    }
                }
            })
        }

        // Same two-level rebuild, replacing only the zip code.
        zipField = b.findView<EditText>(R.id.zip).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { user ->
                        val address = (user.contact?.address?.newBuilder() ?: Address.builder())
                                .zipcode(editable.toString()).build()
                        contact((user.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                    }
                }
            })
        }

        // Same two-level rebuild, replacing only the town.
        cityField = b.findView<EditText>(R.id.city).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { user ->
                        val address = (user.contact?.address?.newBuilder() ?: Address.builder())
                                .town(editable.toString()).build()
                        contact((user.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                    }
                }
            })
        }

        // The click listeners for country, gender and birthday are set in bindUser, so these
        // buttons do nothing until the first user has been bound.
        countryButton = b.findView<SelectionButton>(R.id.country)

        genderButton = b.findView<SelectionButton>(R.id.gender)

        birthdayButton = b.findView<SelectionButton>(R.id.date_of_birth)

        // Opens the region search; the chosen region comes back in onOoiSuggestionSelected.
        homebaseButton = b.findView<SelectionButton>(R.id.homebase)?.also {
            it.setOnClickListener(::openRegionSearch)
        }

        qualificationsButton = b.findView<SelectionButton>(R.id.qualifications)?.also {
            it.setOnClickListener(::openQualificationSelection)
        }

        webAndSocialButton = b.findView<SelectionButton>(R.id.web_and_social)?.also {
            it.setOnClickListener(::openWebAndSocial)
        }

        // The about-me text is stored in the user's texts, rebuilt from the existing texts when
        // there are any.
        aboutMeField = b.findView<EditText>(R.id.about_me).also {
            textWatchers?.put(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { user ->
                        texts((user.texts?.newBuilder() ?: Texts.builder()).aboutMe(editable.toString()).build())
                    }
                }
            })
        }

        // Favourite activities and favourite places open child fragments; their results arrive in
        // onCategoriesSelected and onRegionsLoaded.
        favoriteActivitiesButton = b.findView<SelectionButton>(R.id.favorite_activities)?.also {
            it.setOnClickListener(::openFavoredSports)
        }

        favoritePlacesButton = b.findView<SelectionButton>(R.id.favorite_places)?.also {
            it.setOnClickListener(::openFavoriteRegions)
        }

        onViewAttached(b.root)

        return b.root
    }

    /**
     * Starts the busy state and then observes the user; each emission either shows the form or the
     * error state.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // Fires on every view model update, including the ones made by this fragment's own
        // watchers, so bindUser has to be safe to run again and again.
        viewModel.user.observe(lifecycleOwner) { user ->
            if (user != null) {
                // Valid user
                loadingStateView?.setState(LoadingStateView.State.IDLE)
                inputContentContainer?.isVisible = true

                bindUser(user)
            } else {
                // User wasn't found
                loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
                loadingStateView?.setMessage(getString(R.string.action_try_reload))
                // A retry asks the view model to reload, which reaches this observer again with a
                // new value.
                loadingStateView?.setOnReloadClickListener(::onRetryClick)
            }
        }

    }

    //
    // Interactions
    //

    override fun onClick(v: View) {
        // Clicks are ignored until a user has been loaded.
        val user = viewModel.user.value ?: return

        // The background image view is tagged with 871
        val whichImage = if (v.tag == 871) Relation.IS_BACKGROUND else Relation.IS_PROFILE

        // Check if user already has an image for this type
        val hasImage = (whichImage == Relation.IS_BACKGROUND && user.backgroundImage != null)
                || (whichImage == Relation.IS_PROFILE && user.profileImage != null)

        // An existing image gets an options dialog. With no image, the picker opens straight away.
        if (hasImage) {
            // The dialog tag carries the relation through to onButtonClick, which reads it back
            // from fragment.tag.
            val pickerTag = when(whichImage) {
                Relation.IS_PROFILE -> "dialog_change_profile_image"
                else -> "dialog_change_background_image"
            }

            // The order of these items matters: onButtonClick treats index 0 as view, 1 as change,
            // 2 as edit and 3 as remove.
            val items = arrayListOf(
                    getString(R.string.view),
                    getString(if (whichImage == Relation.IS_PROFILE) R.string.profile_changeProfileImage
                            else R.string.profile_changeBgImage),
                    getString(R.string.edit_image),
                    getString(R.string.remove_image)
            )

            val dialog = AlertDialogFragment.builder()
                    .title(getString(R.string.image))
                    .negativeButton(getString(R.string.cancel))
                    .items(items)
                    .cancelable(true)
                    .cancelableOnTouchOutside(true)
                    .build()

            showDialog(dialog, pickerTag)

        } else {
            // No such image, fetch one:
            pickImage(whichImage)
        }
    }

    /**
     * The picker takes no arguments, so the relation is encoded in its tag; onImagesPicked reads
     * the tag to decide which relation to add.
     */
    private fun pickImage(relation: Relation) {
        val imagePickerTag = if (relation == Relation.IS_PROFILE) {
            "image_picker_profile_image"
        } else {
            "image_picker_background_image"
        }

        val imagePickerDialog = ImagePickerFragment.newInstance()

        showDialog(imagePickerDialog, imagePickerTag)

        // Continues in onImagesPicked(fragment, images)
    }

    /**
     * Fill in user data into fields
     */
    private fun bindUser(user: User) {
        // Only the profile with the default local id can be edited; any other id throws instead of
        // binding.
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            throw RuntimeException("Cannot edit foreign user profile")
        }

        // One Glide request manager is shared by all profile sections.
        OAGlide.with(this).also { glide ->
            profileSections?.forEach { section ->
                section.bind(oa(), glide, formatter, user)
            }
        }

        // Every field goes through setFieldText, so refilling the fields does not trigger the
        // watchers and start a further update.
        setFieldText(firstNameField, user.firstName)
        setFieldText(lastNameField, user.lastName)
        setFieldText(phoneField, user.contact?.phone)
        setFieldText(streetField, user.contact?.address?.street)
        setFieldText(houseNumberField, user.contact?.address?.housenumber)
        setFieldText(zipField, user.contact?.address?.zipcode)
        setFieldText(cityField, user.contact?.address?.town)

        // Shows the country name only; the click handler loads the country codes before showing a
        // dialog.
        countryButton?.also {
            it.subText = user.contact?.address?.country
            it.setOnClickListener(::onCountryClick)
        }

        // The click handler captures this bound user, and each rebind replaces it with a handler
        // for the newer user.
        genderButton?.also {
            val genderText = getGenderLabel(user.gender)
            it.subText = genderText
            it.setOnClickListener { onGenderClick(user) }
        }

        // The stored birthday is parsed by dateFormatter, then shown as a numeric date that
        // includes the year.
        birthdayButton?.also {
            it.subText = user.birthday?.let { birthday -> dateFormatter.format(birthday)
                    .format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE) }
            it.setOnClickListener { onBirthdayClick(user) }
        }

        homebaseButton?.subText = user.primaryRegion?.title

        setFieldText(aboutMeField, user.texts?.aboutMe)

        // Joins the qualification titles with ", " for the button's sub-text.
        qualificationsButton?.subText = UriBuilder.joinTokens(", ", user.outdoorQualifications, ::getQualificationTitle)

        // The keys of the field map are ContactField values; each is shown by its string resource
        // title.
        webAndSocialButton?.let { button ->
            val urls = WebAndSocialFragment.buildFieldMap(user)
            button.subText = UriBuilder.joinTokens(", ", urls.keys, ::getSocialLabel)
        }

        favoriteActivitiesButton?.subText = UriBuilder.joinTokens(", ", user.favoredSports, ::getCategoryTitle);

        // The user holds only region references, so the snippets are loaded asynchronously by id,
        // and their titles reach the button later in onRegionSnippetsLoaded.
        oa().contents()
                .loadRegionSnippets(CollectionUtils.asIdList(user.regions))
                .async(::onRegionSnippetsLoaded)
    }

    /**
     * These small getters are passed as function references to UriBuilder.joinTokens to turn each
     * item into its label.
     */
    private fun getSocialLabel(socialType: ContactField): String = getString(socialType.titleResId)

    private fun getCategoryTitle(category: Category): String = category.title;

    private fun getRegionTitle(regionSnippet: RegionSnippet): String = regionSnippet.title

    private fun getDetailedTitle(ooiDetailed: OoiDetailed): String = ooiDetailed.title

    private fun getQualificationTitle(qualification: OutdoorQualification): String = qualification.title

    /**
     * Callback for the async load started in bindUser; it only sets the favourite places sub-text.
     */
    private fun onRegionSnippetsLoaded(regions: List<RegionSnippet>?) {
        favoritePlacesButton?.subText = UriBuilder.joinTokens(", ", regions, ::getRegionTitle)
    }

    /**
     * Removes the field's watcher, sets the text, then adds the watcher back. Without this,
     * setting the text would call viewModel.update, which would emit the user again and rebind.
     * The first call for a field is also what attaches its watcher at all.
     */
    private fun setFieldText(v: EditText?, value: String?) {
        if (v == null) {
            return
        }

        val tw = textWatchers?.get(v)

        v.removeTextChangedListener(tw)
        TextViewUtils.setText(v, value)
        v.addTextChangedListener(tw)
    }

    /**
     * The else branch gives any Gender constant other than these three the "undefined" label as
     * well.
     */
    private fun getGenderLabel(gender: Gender): String {
        return when(gender) {
            Gender.MALE -> getString(R.string.gender_male)
            Gender.FEMALE -> getString(R.string.gender_female)
            Gender.UNSPECIFIED -> getString(R.string.gender_undefined)
            else -> getString(R.string.gender_undefined)
        }
    }

    /**
     * The current favoured sports are passed as preselected ids, so the tree opens with them
     * checked.
     */
    private fun openFavoredSports(view: View) {
        val sports = viewModel.user.value?.favoredSports ?: emptyList()

        val thisFragment = CategoryTreeFragment.builder()
                .kind(CategoryPickerType.CategoryTreeKind.FAVORED_SPORTS)
                .title(getString(R.string.favoriteActivities))
                .preselected(CollectionUtils.asIdSet(sports))
                .build()

        // Builds the fragment first, then returns without a transaction when this fragment is no
        // longer attached.
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        // Replaces the sub-module container and adds the change to the back stack, so back returns
        // to the form.
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, thisFragment)
                .addToBackStack(null)
                .commit()

        // Continues in onCategoriesSelected
    }

    private fun onRetryClick(view: View) {
        viewModel.reload()
    }

    /**
     * No dialog appears until the platform data call returns.
     */
    private fun onCountryClick(view: View) {
        oa().platformData()
                .loadCountryCodes()
                .async(::onCountryCodesLoaded)

        // Continues in onCountryCodesLoaded
    }

    /**
     * A null result shows nothing. titles and tags are built from the same list, so index i of
     * each refers to the same country, which onButtonClick relies on.
     */
    private fun onCountryCodesLoaded(codes: List<PlatformDataObject>?) {
        val countryCodes = codes ?: return

        val titles = countryCodes.map { it.title }
        val tags = countryCodes.map { it.id }

        val dialog = AlertDialogFragment.builder()
                .title(getString(R.string.register_country))
                .negativeButton(getString(R.string.cancel))
                .items(titles)
                .tags(tags)
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build()

        showDialog(dialog, "dialog_change_country")

        // Continues in onButtonClick
    }

    /**
     * The labels are listed in Gender.values() order. checked is the index of the user's gender,
     * and stays 0 when nothing matches; for example, a user whose gender is the third constant
     * opens with index 2 selected.
     */
    private fun onGenderClick(user: User) {
        val items = arrayListOf<String>()
        var checked = 0

        Gender.values().forEachIndexed { index, gender ->
            items.add(getGenderLabel(gender))

            if (user.gender == gender) {
                checked = index
            }
        }

        // Choosing an item closes the dialog at once; the choice arrives in onButtonClick as the
        // item index.
        val dialog = AlertDialogFragment.builder()
                .title(getString(R.string.gender))
                .negativeButton(getString(R.string.cancel))
                .items(items, checked)
                .autoDismissOnSingleChoice(true)
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build()

        showDialog(dialog, "dialog_change_gender")

        // Continues in onButtonClick
    }

    /**
     * The picker opens on the stored birthday when there is one, otherwise on the current time.
     * The current time is also passed as the second argument.
     */
    private fun onBirthdayClick(user: User) {
        val now = Calendar.getInstance()
        val selectedDate = if (user.birthday != null) {
            dateFormatter.format(user.birthday).toMillis()
        } else {
            now.timeInMillis
        }

        val dialog = DatePickerDialog.newInstance(selectedDate, now.timeInMillis)

        showDialog(dialog, DatePickerDialog::class.java.name)

        // Continues in onDateSelected
    }

    /**
     * The query limits suggestions to regions.
     */
    private fun openRegionSearch(view: View) {
        val suggestQuery = SuggestQuery.builder()
                .type(Suggestion.Type.REGION)
                .build()

        val searchTitle = getString(R.string.region_search_placeholder)

        val fragment = RegionPickerFragment.newInstance(suggestQuery, searchTitle, true)

        if (!FragmentUtils.isAttached(this)) {
            return
        }

        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()

        // Continues in onOoiSuggestionSelected
    }

    /**
     * Hides the keyboard before the attached check, so it is hidden even when no fragment is
     * shown.
     */
    private fun openQualificationSelection(v: View) {
        hideKeyboard()

        if (!FragmentUtils.isAttached(this)) {
            return
        }

        // The current qualifications are passed as a set of ids to preselect.
        val thisFragment = QualificationsFragment.
                newInstance(CollectionUtils.asIdSet(viewModel.user.value?.outdoorQualifications ?: emptyList()))

        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, thisFragment)
                .addToBackStack(null)
                .commit()

        // Continues in onQualificationsSelected
    }

    /**
     * Needs a loaded user, because the web and social screen is built from the whole user; edits
     * come back field by field through onFieldChanged.
     */
    private fun openWebAndSocial(view: View) {
        val user = viewModel.user.value ?: return

        if (!FragmentUtils.isAttached(this)) {
            return
        }

        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, WebAndSocialFragment.newInstance(user))
                .addToBackStack(null)
                .commit()
    }

    /**
     * Unlike the other pickers, the region ids are passed as an ordered list.
     */
    private fun openFavoriteRegions(v: View) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        val thisFragment = FavoriteRegionsFragment
                .newInstance(CollectionUtils.asIdList(viewModel.user.value?.regions ?: emptyList()))

        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, thisFragment)
                .addToBackStack(null)
                .commit()

        // Continues in onRegionsLoaded
    }

    //
    // Handle callbacks
    //

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Every dialog result lands here, and the dialog tag picks the branch. Without a loaded
        // user it returns before any branch runs or the dialog is dismissed.
        val user = viewModel.user.value ?: return

        // The two image option dialogs share one branch; the tag decides the relation.
        if (fragment.tag == "dialog_change_profile_image" || fragment.tag == "dialog_change_background_image") {
            val listedRelation = if (fragment.tag == "dialog_change_profile_image") {
                Relation.IS_PROFILE
            } else {
                Relation.IS_BACKGROUND
            }

            // If the image is gone by now, for example removed in the meantime, nothing happens.
            val listedImage = if (listedRelation == Relation.IS_PROFILE) {
                user.profileImage
            } else {
                user.backgroundImage
            } ?: return

            // Check if fragment is still attached:
            if (!FragmentUtils.isAttached(this)) {
                return
            }

            // Selected item from dialog
            when (which) {
                // Shows the image fullscreen as a one-item list, starting at index 0.
                0 ->
                    // View
                    navigationDelegate.navigateTo(ImageFullscreenFragment.newInstance(CollectionUtils.wrap(listedImage), 0,
                                            true, true), null)
                // Opens the picker again for the same relation, replacing the image through
                // onImagesPicked.
                1 ->
                    // Change
                    pickImage(listedRelation)
                // Opens the image editor in the same sub-module container, with a back stack
                // entry.
                2 ->
                    // Edit
                    childFragmentManager
                            .beginTransaction()
                            .replace(
                                    R.id.fragment_container_sub_module,
                                    EditImageFragment.newInstance(listedImage, false, true)
                            )
                            .addToBackStack(null)
                            .commit()
                // Removal goes through the view model; the LiveData update then rebinds the form.
                3 ->
                    // Remove
                    viewModel.removeImage(listedImage)
            }
        } else if (fragment.tag == "dialog_change_country") {
            // Country picked
            if (which > -1) {
                // These are the tags and titles that onCountryCodesLoaded set, so they share
                // indexes; getOrNull returns null for an index outside either list.
                val countryCodes = fragment.getTags() ?: return
                val countryNames = fragment.getItems() ?: return

                // Retrieve code and name via index
                val countryCode = countryCodes.getOrNull(which) ?: return
                val countryName = countryNames.getOrNull(which) ?: return

                // Both the country name and its code are written into the address, keeping the
                // other address and contact fields.
                viewModel.update { user ->
                    val address = (user.contact?.address?.newBuilder() ?: Address.builder())
                            .country(countryName).countryCode(countryCode).build()
                    contact((user.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                }
            }
        } else if (fragment.tag == "dialog_change_gender") {
            // Any value other than -2 is used as an index into Gender.values(); it only works
            // because onGenderClick listed the labels in that same order.
            if (which != -2) {
                viewModel.update { gender(Gender.values()[which]) }
            }
        }

        // Reached by every branch that does not return early, including dialogs with an unknown
        // tag.
        fragment.dismiss()
    }

    /**
     * The whole favoured sports list is replaced by the selection.
     */
    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        viewModel.update { favoredSports(selectedCategories) }
    }

    /**
     * The whole qualification list is replaced by the selection.
     */
    override fun onQualificationsSelected(qualifications: List<OutdoorQualification>) {
        viewModel.update { outdoorQualifications(qualifications) }
    }

    /**
     * Each key replaces one contact property and keeps the rest. The text is stored as given, so
     * an empty string is not turned into null. Keys without a branch are ignored.
     */
    override fun onFieldChanged(key: ContactField, text: String) {
        when (key) {
            ContactField.WEBSITE -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).homepage(text).build()) }
            ContactField.GOOGLE -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).google(text).build()) }
            ContactField.FACEBOOK -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).facebook(text).build()) }
            ContactField.TWITTER -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).twitter(text).build()) }
            ContactField.INSTAGRAM -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).instagram(text).build()) }
            ContactField.YOUTUBE -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).youtube(text).build()) }
            ContactField.XING -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).xing(text).build()) }
            ContactField.LINKED_IN -> viewModel.update { user -> contact((user.contact?.newBuilder() ?: Contact.builder()).linkedIn(text).build()) }
            else -> { /* cannot handle */
            }
        }

        // viewModel.user LiveData will bind user and trigger UI updates.
    }

    /**
     * The button shows the loaded titles at once, but the user is only updated when the loaded ids
     * differ from the stored ids as sets.
     */
    override fun onRegionsLoaded(
            fragment: FavoriteRegionsFragment,
            regions: List<OoiDetailed>
    ) {
        val selectedIds = CollectionUtils.asIdSet(viewModel.user.value?.regions ?: emptyList())

        // Display selected regions' titles
        favoritePlacesButton?.subText = UriBuilder.joinTokens(", ", regions, ::getDetailedTitle)

        // For example, stored {a, b} and loaded [b, a] give equal sets, so there is no update; a
        // load of [a] replaces the regions with [a], in loaded order.
        val loadedIds = CollectionUtils.asIdSet(regions)

        if (loadedIds != selectedIds) {
            viewModel.update {
                this.regions(regions.map { RelatedRegion.builder().id(it.id).title(it.title).build() })
            }
        }

        // Continues when viewmodel notifies via LiveData
    }

    // Not used here
    override fun onCoordinateSuggestionSelected(fragment: RegionPickerFragment, coordinateSuggestion: CoordinateSuggestion) {
    }

    /**
     * Pops the region picker off the back stack, then stores the suggestion's id and title as the
     * primary region.
     */
    override fun onOoiSuggestionSelected(fragment: RegionPickerFragment, regionSuggestion: OoiSuggestion) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        childFragmentManager.popBackStack()

        viewModel.update {
            primaryRegion(RelatedRegion.builder().id(regionSuggestion.id).title(regionSuggestion.title).build())
        }
    }

    // Not used here
    override fun onLocationSuggestionSelected(fragment: RegionPickerFragment, locationSuggestion: LocationSuggestion) {
    }

    /**
     * The picked timestamp is stored as an ISO 8601 string made by dateFormatter.
     */
    override fun onDateSelected(fragment: DatePickerDialog, timeStamp: Long) {
        viewModel.update {
            birthday(dateFormatter.format(timeStamp).toIso8601())
        }
    }

    /**
     * Returning true consumes the back press, so the screen stays open while a name is missing.
     */
    override fun onBackPressed(): Boolean {
        if (onAddClicked()) {
            return super.onBackPressed()
        }

        return true;
    }

    /**
     * Uses the same name check as onBackPressed: navigation only goes on when both names are
     * present.
     */
    override fun navigateBack() {
        if (onAddClicked()) {
            super.navigateBack()
        }
    }

    /**
     * The last name is checked first, so when both names are blank only the last-name message
     * shows and the last-name field gets focus. Whitespace-only text counts as blank.
     */
    private fun onAddClicked() : Boolean {
        if (lastNameField?.text.isNullOrBlank()) {
            lastNameField?.requestFocus()
            Toast.makeText(context, R.string.userprofile_edit_lastNameRequired, Toast.LENGTH_SHORT).show()
        } else if (firstNameField?.text.isNullOrBlank()) {
            firstNameField?.requestFocus()
            Toast.makeText(context, R.string.userprofile_edit_firstNameRequired, Toast.LENGTH_SHORT).show()
        } else {
            return true
        }

        return false
    }

    /**
     * The picked URI is uploaded through the view model. A successful upload is handed to
     * onImagesPicked with the same picker fragment, so its tag still decides the relation.
     */
    override fun onImageUriPicked(
            fragment: ImagePickerFragment,
            uri: Uri,
            location: Location?
    ): Boolean {
        // Read once before the upload starts; if no user is loaded at that moment, the uploaded
        // image is not applied.
        val user = viewModel.user.value

        val uriString = uri.toString()

        viewModel.uploadImage(uriString) { image ->
            if (image != null && user != null) {
                onImagesPicked(fragment, listOf(image))
            }
        }

        // Continues in the upload callback
        return true
    }

    /**
     * A null imageId is ignored. A null newImage means removal of the matching image among the
     * user's images, and any other value replaces the image through updateImage.
     */
    override fun onImageSelectionChanged(imageId: String?, newImage: Image?) {
        val user = viewModel.user.value ?: return

        if (imageId == null) {
            // No image selected
            return
        }

        if (newImage == null) {
            // Image was removed
            val oldImage = user.images?.firstOrNull { it.id == imageId } ?: return

            viewModel.removeImage(oldImage)
        } else {
            // Image was edited
            viewModel.updateImage(newImage)
        }
    }

    /**
     * Only the first image is used. Any picker tag other than the profile one adds the background
     * relation.
     */
    override fun onImagesPicked(fragment: ImagePickerFragment, images: List<Image>) {
        if (images.isEmpty()) {
            return
        }

        val whichImage = when {
            fragment.tag == "image_picker_profile_image" -> Relation.IS_PROFILE
            else -> Relation.IS_BACKGROUND
        }

        // The relation is added to a copy built from the picked image; the view model then adds
        // it, and the LiveData update rebinds the screen.
        val imageBuilder = images.first().newBuilder()
        val newImage = imageBuilder.addRelation(whichImage)
                .build()

        viewModel.addImage(newImage)

        // Continues when LiveData updated
    }

}
