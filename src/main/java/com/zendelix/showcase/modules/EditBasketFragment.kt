/*
 * Provides the edit screen for a basket, building on the shared gastronomy edit base, which
 * supplies the view model, the title field, the delete button and the listener registration
 * helpers. onCreateView wires the long-text field and the publish switch so that user edits go
 * back into the view model, and bindOoi fills those widgets from each basket the base hands over.
 * bindOoi also attaches, once, a child gallery listing the basket's entries. The gallery's action
 * button then calls onActionRequested, which pushes a separate list module where the entries can
 * be edited.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.viewmodel.BasketViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.R

class EditBasketFragment : BaseGastronomyFragment<Basket, Basket.Builder>(), OoiSnippetsGalleryFragment.GalleryActionListener {

    private var publishSwitch: Switch? = null
    private var descriptionEditText: EditText? = null

    override fun getLayoutResId(): Int {
        return R.layout.layout_edit_basket
    }

    override fun createViewModel(): OoiEditViewModel<Basket, Basket.Builder> {
        return ViewModelProvider(this).get(BasketViewModel::class.java)
    }

    override fun onSearchClosed(): Boolean {
        val itemId = arguments?.getString("ooi_id")
        val basketId = BasketsRepository.BasketId.asBasketId(itemId)
        // Returns true only when neither the "ooi_id" argument nor the id of the loaded object
        // converts to a BasketId, so both lookups must come back null.
        if (basketId == null && BasketsRepository.BasketId.asBasketId(viewModel.detailed.value?.id) == null) {
            return true
        }
        return false
    }

    override fun isDeleteAllowed(): Boolean {
        val itemId = arguments?.getString("ooi_id")
        val basketId = BasketsRepository.BasketId.asBasketId(itemId)
        // Same test as onSearchClosed. A fragment made by newInstance() without an id, whose view
        // model has not yet loaded an object with a convertible id, ends up here.
        if (basketId == null && BasketsRepository.BasketId.asBasketId(viewModel.detailed.value?.id) == null) {
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class inflates the layout from getLayoutResId, and the binder only wraps that
        // view to look up the widgets.
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        descriptionEditText = binder.findView(R.id.edit_text_long)
        registerTextWatcher(descriptionEditText, object : TextChangeListener() {
            override fun onTextChanged(s: Editable) {
                // Each edit updates the long text and keeps the other text fields of the basket.
                viewModel.updateOoi { builder, ooi ->
                    builder.texts((ooi.texts?.newBuilder() ?: Texts.builder()).longText(s.toString()).build())
                }
            }
        })

        publishSwitch = binder.findView(R.id.switch_publish)
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        // When the community flag is off, both the switch and its header are removed from the
        // layout, not just disabled.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            binder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return binder.root
    }

    override fun bindOoi(basket: Basket?) {
        // A null basket leaves every widget as it is.
        basket?.let {
            setupTitleField()
            updateDeleteButton()

            val text = it.texts

            TextViewUtils.setText(descriptionEditText, text?.long)

            // The switch shows on only for the PUBLISHED workflow state. A basket with no meta
            // reads as off.
            publishSwitch?.isChecked = it.meta?.workflow == Meta.WorkflowState.PUBLISHED
            // Publishing is restricted only when DMS is enabled and the basket is not the user's
            // own content. In that case a missing meta or permission set counts as no PUBLISH
            // permission, so the switch is disabled.
            if (resources.getBoolean(R.bool.dms__enabled) &&
                !RepositoryManager.instance(requireContext()).utils().isOwnedContent(it)
            ) {
                val canPublish = it.meta?.permissions?.contains(Permission.PUBLISH) ?: false
                publishSwitch?.isEnabled = canPublish
            }

            // bindOoi runs on every update, so the tag lookup keeps the gallery from being added
            // twice. The attached check keeps a transaction from running on a detached fragment.
            if ((childFragmentManager.findFragmentByTag(ITEM_SNIPPETS_FRAGMENT_TAG) == null) &&
                FragmentUtils.isAttached(this)
            ) {
                val listBuilder = SnippetListFragment.newBuilder()
                    .setMode(5)
                    .setSearchQuery(it.id)
                    .setBackgroundColor(R.color.oa_white)
                    .setNestedScrollingEnabled(false)
                    .setOrientation(LinearLayout.HORIZONTAL)
                    .setEmptyViewConfiguration(
                        EmptyViewConfiguration.builder()
                            .setText(getString(R.string.list_empty_title))
                            .setHint(getString(R.string.list_empty_text))
                            .build()
                    )
                    .setActionMenus(R.menu.delete_menu)

                val galleryFragment = OoiSnippetsGalleryFragment.newBuilder()
                    .setTitle(getString(R.string.list_entries))
                    .setShowButton(true)
                    .setAutoHideIfEmpty(true)
                    .setArgumentsFactory(listBuilder)
                    .build()
                childFragmentManager.beginTransaction()
                    .add(R.id.edit_basket_items_fragment_container, galleryFragment, ITEM_SNIPPETS_FRAGMENT_TAG)
                    .commit()
            }
        }
    }

    override fun onActionRequested(fragment: OoiSnippetsGalleryFragment) {
        // Nothing is pushed until a detailed object is loaded, because the list is queried by its
        // id.
        val ooiId = viewModel.detailed.value?.id ?: return

        val listFragment = OoiListModuleFragment.newInstance(
            getString(R.string.edit),
            SnippetListFragment.newBuilder()
                .setMode(2)
                .setSearchQuery(ooiId)
                .setBackgroundColor(R.color.oa_white)
                .setEmptyViewConfiguration(
                    EmptyViewConfiguration.builder()
                        .setText(getString(R.string.list_empty_title))
                        .setHint(getString(R.string.list_empty_text))
                        .build()
                )
                .setActionMenus(R.menu.delete_menu)
        )
        navigationHost.pushModule(listFragment, null)
    }

    override fun openGeometryEditor() {
        // Nothing to do
    }

    override fun onAddClicked(): Boolean {
        return false
    }

    companion object {

        private const val ITEM_SNIPPETS_FRAGMENT_TAG = "item_snippets_fragment"

        @JvmStatic
        fun newInstance(id: String? = null): EditBasketFragment {
            // The module title is always set. "ooi_id" is stored only for a non-null id, so for a
            // new basket the argument lookups above read null.
            val fragment = EditBasketFragment()
            val args = Bundle()
            args.putInt("module_title_id", R.string.newList)
            if (id != null) {
                args.putString("ooi_id", id)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
