/*
 * Edits an image's license, author and source, and reports each choice to a host listener rather
 * than saving it itself. The starting values come from the arguments built by newInstance, or from
 * saved state under the same keys. onCreateView wires the author and source radio pairs.
 * onActivityCreated then fills the text fields from the observed user and builds one radio row per
 * license from the view model. The current* fields and the two *NoneSelected flags are the shared
 * state that the radio clicks, the text watchers and the license rows read and write.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.community.userprofile.views.LicenseListItemView
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.viewmodel.ImageLicenseViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Module for editing the license, author and source of an image.
 */
class EditImageLicenseFragment : ModuleFragment() {

    /**
     * Supplies the license list as observable data and retries loading through reload().
     */
    private lateinit var viewModel: ImageLicenseViewModel

    /**
     * Falls back to an empty string when the argument is missing, and is passed as the first
     * argument of every listener callback.
     */
    private lateinit var imageId: String

    private var loadingStateView: LoadingStateView? = null

    private var authorEditText: EditText? = null

    private var sourceEditText: EditText? = null

    private var authorFreeTextButton: RadioButton? = null

    private var noAuthorButton: RadioButton? = null

    private var sourceFreeTextButton: RadioButton? = null

    private var noSourceButton: RadioButton? = null

    private var licenseLayout: LinearLayout? = null

    /**
     * Null means "no license" and matches the null tag of the extra row that showLicenses adds
     * first.
     */
    private var currentLicenseId: String? = null

    /**
     * True means the "no author" radio button is checked; onCreateView sets it to whether
     * currentAuthorText is null.
     */
    private var authorNoneSelected = false

    private var currentAuthorText: String? = null

    private var sourceNoneSelected = false

    private var currentSourceText: String? = null

    /**
     * Receives the three change callbacks; each use is null-safe, so changes go unreported if no
     * listener is attached.
     */
    @BaseFragment.Listener
    private var listener: LicenseSelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ImageLicenseViewModel::class.java)

        imageId = arguments?.getString(ARG_OOI_ID, "") ?: ""
        // Saved state wins over the arguments; because of the elvis operator, a null saved value
        // also falls back to the argument value.
        currentLicenseId = savedInstanceState?.getString(STATE_CURRENT_LICENSE_ID)
            ?: arguments?.getString(STATE_CURRENT_LICENSE_ID)

        currentAuthorText = savedInstanceState?.getString(STATE_CURRENT_AUTHOR_TEXT)
            ?: arguments?.getString(STATE_CURRENT_AUTHOR_TEXT)
        currentSourceText = savedInstanceState?.getString(STATE_CURRENT_SOURCE_TEXT)
            ?: arguments?.getString(STATE_CURRENT_SOURCE_TEXT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_image_license_module, inflater, container)

        setupToolbar(binder.findView(R.id.toolbar))

        loadingStateView = binder.findView(R.id.loading_state)
        licenseLayout = binder.findView(R.id.license_layout)

        // A null author from the image starts the screen on "no author"; any string, even an empty
        // one, starts it on free text.
        authorNoneSelected = currentAuthorText == null

        authorEditText = binder.findView(R.id.author)

        authorFreeTextButton = binder.findView(R.id.checkbox_author_free_text)
        noAuthorButton = binder.findView(R.id.checkbox_no_author)

        authorFreeTextButton?.setOnClickListener {
            authorNoneSelected = false
            updateAuthorSelection()
        }

        noAuthorButton?.setOnClickListener {
            authorNoneSelected = true
            updateAuthorSelection()
        }

        // Passing false syncs the radio buttons without reporting, so opening the screen sends no
        // callback.
        updateAuthorSelection(false)

        sourceNoneSelected = currentSourceText == null

        sourceEditText = binder.findView(R.id.source)

        sourceFreeTextButton = binder.findView(R.id.checkbox_source_free_text)
        noSourceButton = binder.findView(R.id.checkbox_no_source)

        sourceFreeTextButton?.setOnClickListener {
            sourceNoneSelected = false
            updateSourceSelection()
        }

        noSourceButton?.setOnClickListener {
            sourceNoneSelected = true
            updateSourceSelection()
        }

        updateSourceSelection(false)

        return binder.root.also { onViewAttached(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The user's profile author and source names become field hints, and a blank field reports
        // that hint (see updateAuthorSelection).
        FragmentLauncher.observeUser(this) { user ->
            val authorName = user?.meta?.author?.name ?: ""
            authorEditText?.hint = authorName
            // When the image's author equals the profile name, the field stays empty and shows
            // that name as a hint. For example, author "X" with profile "X" leaves the field
            // blank, and a later report sends the hint "X".
            if (currentAuthorText != authorName) {
                authorEditText?.setText(currentAuthorText)
            }
            // The watcher is attached after setText, so filling the field in code does not fire
            // it. Any later edit switches to free text and reports the new value.
            authorEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    currentAuthorText = s?.toString()
                    authorNoneSelected = false
                    updateAuthorSelection()
                }
            })

            val sourceName = user?.meta?.source?.name ?: ""
            sourceEditText?.hint = sourceName
            if (currentSourceText != sourceName) {
                sourceEditText?.setText(currentSourceText)
            }
            sourceEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    currentSourceText = s?.toString()
                    sourceNoneSelected = false
                    updateSourceSelection()
                }
            })
        }

        // Shows the busy state until the first license list arrives in showLicenses.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        viewModel.licenses().observe(viewLifecycleOwner) { licenses ->
            showLicenses(licenses)
        }
    }

    /**
     * A null list is treated as a load failure; a non-null list adds the "no license" row first,
     * then one row per license, to licenseLayout.
     */
    private fun showLicenses(licenses: List<PlatformDataObject>?) {
        if (licenses != null) {
            loadingStateView?.setState(LoadingStateView.State.IDLE)

            licenseLayout?.let { layout ->
                // Add 'No license' selection
                val noLicenseView = LicenseListItemView(requireContext())
                noLicenseView.setText(getString(NavigationR.string.placeholder_multiFileExtended_imageLicense))
                // Checked when no license id came from the saved state or the arguments.
                noLicenseView.setRadioButton(currentLicenseId == null)
                noLicenseView.tag = null
                noLicenseView.setOnClickListener { _ ->
                    currentLicenseId = null
                    // Sets currentLicenseId first so that onAddClicked moves the check mark before
                    // the listener is told.
                    onAddClicked()
                    listener?.onImageLicenseChanged(imageId, null)
                }

                layout.addView(noLicenseView)
            }

            for (license in licenses) {
                licenseLayout?.let { layout ->
                    val itemView = LicenseListItemView(requireContext())
                    itemView.setText(license.title)
                    // The tag holds the license id, which onAddClicked compares with
                    // currentLicenseId.
                    itemView.tag = license.id
                    itemView.setRadioButton(license.id == currentLicenseId)
                    itemView.setOnClickListener {
                        currentLicenseId = license.id
                        onAddClicked()
                        // Reports a License built only from the row's id and title, used as the
                        // short title.
                        listener?.onImageLicenseChanged(
                            imageId,
                            License.builder()
                                .id(license.id)
                                .shortTitle(license.title)
                                .build(),
                        )
                    }

                    layout.addView(itemView)
                }
            }

            // Mark the item matching the current license id as selected
            onAddClicked()
        } else {
            loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
            // After a failed load, the reload button asks the view model to load again, and the
            // observer above calls showLicenses once more.
            loadingStateView?.setOnReloadClickListener { viewModel.reload() }
        }
    }

    /**
     * Checks exactly one of the two author radio buttons to match authorNoneSelected and, when
     * notify is true, reports the author. The "no author" case reports null and drops focus from
     * the field.
     */
    private fun updateAuthorSelection(notify: Boolean = true) {
        if (authorNoneSelected) {
            authorEditText?.clearFocus()
            authorFreeTextButton?.isChecked = false
            noAuthorButton?.isChecked = true
            if (notify) {
                listener?.onAuthorTextChanged(imageId, null)
            }
        } else {
            authorFreeTextButton?.isChecked = true
            noAuthorButton?.isChecked = false
            if (notify) {
                // Blank text falls back to the hint, so the profile name is reported. For example,
                // text "  " with hint "X" reports "X", and text "Y" reports "Y".
                val text = if (currentAuthorText.isNullOrBlank()) {
                    authorEditText?.hint?.toString()
                } else {
                    currentAuthorText
                }
                listener?.onAuthorTextChanged(imageId, text)
            }
        }
    }

    /**
     * Works like updateAuthorSelection for the source radio pair and field, calling
     * onSourceTextChanged.
     */
    private fun updateSourceSelection(notify: Boolean = true) {
        if (sourceNoneSelected) {
            sourceEditText?.clearFocus()
            sourceFreeTextButton?.isChecked = false
            noSourceButton?.isChecked = true
            if (notify) {
                listener?.onSourceTextChanged(imageId, null)
            }
        } else {
            sourceFreeTextButton?.isChecked = true
            noSourceButton?.isChecked = false
            if (notify) {
                val text = if (currentSourceText.isNullOrBlank()) {
                    sourceEditText?.hint?.toString()
                } else {
                    currentSourceText
                }
                listener?.onSourceTextChanged(imageId, text)
            }
        }
    }

    /**
     * Walks the license rows and checks only the one whose tag equals currentLicenseId, so at most
     * one row is checked after each change.
     */
    private fun onAddClicked() {
        licenseLayout?.let { layout ->
            ViewUtils.children(layout)?.forEach {
                if (it is LicenseListItemView) {
                    // The "no license" row has a null tag, so it matches when currentLicenseId is
                    // null.
                    val licenseId = it.tag as? String
                    it.setRadioButton(licenseId == currentLicenseId)
                }
            }
        }
    }

    interface LicenseSelectionListener {

        fun onImageLicenseChanged(imageId: String, license: License?)

        fun onAuthorTextChanged(imageId: String, text: String?)

        fun onSourceTextChanged(imageId: String, text: String?)
    }

    companion object {

        private const val ARG_OOI_ID = "ooi_id"

        private const val STATE_CURRENT_LICENSE_ID = "current_license_id"

        private const val STATE_CURRENT_AUTHOR_TEXT = "current_author_text"

        private const val STATE_CURRENT_SOURCE_TEXT = "current_source_text"

        @JvmStatic
        fun newInstance(image: Image): EditImageLicenseFragment {
            val arguments = Bundle()
            // Stored under a literal key rather than a constant here, presumably read by
            // ModuleFragment.
            arguments.putInt("module_title_id", NavigationR.string.license_information)
            arguments.putString(ARG_OOI_ID, image.id)
            arguments.putString(STATE_CURRENT_LICENSE_ID, image.meta?.license?.id)
            arguments.putString(STATE_CURRENT_AUTHOR_TEXT, image.meta?.author?.name)
            arguments.putString(STATE_CURRENT_SOURCE_TEXT, image.meta?.source?.name)
            return EditImageLicenseFragment().apply {
                this.arguments = arguments
            }
        }
    }
}
