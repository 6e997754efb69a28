/*
 * Shows an editable list of documents, with a trailing "add" row, and reports user choices to an
 * OnDocumentActionListener. Documents arrive only through setDocuments, and the inner adapter
 * diffs them into text rows. Tapping a document opens an AlertDialogFragment whose choice returns
 * through onButtonClick as VIEW or REMOVE. Tapping the add row checks login and starts a PDF
 * picker; its result arrives in onActivityResult and goes to onDocumentPicked. The fragment never
 * adds or removes documents itself, saves them without the placeholder in onSaveInstanceState, and
 * restores them in onCreate.
 */
package com.zendelix.showcase.content.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.text.TextBuilder
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.header.ScrollRequest
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

class DocumentsFragment : BaseFragment(), TransitionNames.SharedElementProvider, AlertDialogFragment.ButtonClickListener {

    private lateinit var adapter: DocumentAdapter

    /**
     * Null until onCreateView runs; getSharedElements returns an empty list while it is null.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Every callback uses a safe call, so without a listener, picked files and dialog choices are
     * dropped silently.
     */
    @BaseFragment.Inject
    private var listener: OnDocumentActionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only requires that some Bundle exists, as newInstance supplies; the header title inside
        // may still be null.
        if (arguments == null) {
            throw IllegalArgumentException("Can not be started without images parameter")
        }

        // Created here rather than in onCreateView so documents can be set before the view exists
        // and survive view recreation.
        adapter = DocumentAdapter()

        if (savedInstanceState != null) {
            setDocuments(BundleUtils.getDocuments(savedInstanceState, KEY_DOCS))
        }
    }

    /**
     * The adapter is lateinit and created in onCreate, so calling this earlier throws
     * UninitializedPropertyAccessException.
     */
    fun setDocuments(documents: List<Document>) {
        adapter.setDocuments(documents)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_documents, inflater, container)

        val textView = binder.findView<TextView>(R.id.text_title)
        TextViewUtils.setTextOrHide(textView, arguments?.getString(KEY_HEADER_TITLE))

        recyclerView = binder.findView(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(
            ScrollRequest(
                DividerConfig.builder()
                    .setInsetPx(1)
                    .setShowTop(true)
                    .build(requireContext())
            )
        )

        adapter.notifyDataSetChanged()

        return binder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The null placeholder is stripped so the bundle holds only real documents; setDocuments
        // appends it again on restore.
        BundleUtils.putDocuments(outState, KEY_DOCS, adapter.getDocumentsWithoutPlaceholder())
    }

    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        when (fragment.tag) {
            TAG_UPDATE_DIALOG -> {
                // The document id travels as the dialog's first tag; if no tag is present, the
                // click is ignored.
                val id = fragment.getTags()?.getOrNull(0) ?: return
                // Indices follow the order of buttonLabels in onBindViewHolder: 0 is view and 1 is
                // delete; any other index does nothing.
                when (button) {
                    0 -> {
                        listener?.onDocumentAction(this, id, DocumentAction.VIEW)
                    }
                    1 -> {
                        listener?.onDocumentAction(this, id, DocumentAction.REMOVE)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_PICK_DOCUMENT -> {
                // Cancelled picks and results without a Uri end silently.
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                val uri = data?.data ?: return
                listener?.onDocumentPicked(this, uri)
            }
        }
    }

    override fun getSharedElements(vararg viewHolderData: Any?): List<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()

        // Only rows currently laid out are checked. With no rows, both positions are NO_POSITION
        // (-1), findViewByPosition returns null, and nothing is added.
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return emptyList()

        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        for (i in firstVisible..lastVisible) {
            val view = layoutManager.findViewByPosition(i) ?: continue
            // Rows count only if a transition name was set on their view; the adapter here sets
            // none.
            ViewCompat.getTransitionName(view)?.let {
                sharedElements.add(Pair.create(view, it))
            }
        }

        return sharedElements
    }

    interface OnDocumentActionListener {

        /**
         * called if a document was selected to add
         */
        fun onDocumentPicked(fragment: DocumentsFragment, uri: Uri)

        /**
         * called if a document was selected to view or delete
         */
        fun onDocumentAction(fragment: DocumentsFragment, id: String, action: DocumentAction)

    }

    enum class DocumentAction {
        VIEW,
        REMOVE
    }

    private inner class DocumentAdapter : RecyclerView.Adapter<DocumentViewHolder>() {

        private var selectedBackground: Int? = null
        /**
         * Always ends with exactly one null placeholder that renders the add row, so an empty
         * fragment shows only that row.
         */
        private val documents = mutableListOf<Document?>(null)

        fun getDocumentsWithoutPlaceholder(): List<Document> {
            return documents.filterNotNull()
        }

        fun setDocuments(documents: List<Document>) {
            // A copy is needed because the callback compares against this snapshot after the live
            // list is cleared.
            val oldDocuments = this.documents.toList()

            this.documents.clear()
            this.documents.addAll(documents)
            // append a null object that acts as the action "add document"
            this.documents.add(null)

            // A size of 1 means only the placeholder remains.
            if (this.documents.size == 1) {
                // special case: no documents left, so we do not need to animate a transition
                notifyDataSetChanged()
            } else {
                DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = oldDocuments.size

                    override fun getNewListSize(): Int = this@DocumentAdapter.documents.size

                    // The two placeholders both have a null id, so they match as the same item.
                    // For example, old [A, null] and new [A, B, null] keep A, insert B and keep
                    // the add row.
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldDocuments[oldItemPosition]?.id == this@DocumentAdapter.documents[newItemPosition]?.id

                    // Relies on Document equality to decide whether an unchanged row must rebind.
                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldDocuments[oldItemPosition] == this@DocumentAdapter.documents[newItemPosition]
                }).dispatchUpdatesTo(this)
            }
        }

        /**
         * viewType is ignored because every row, including the placeholder, is a bare TextView
         * with 16sp text and 16dp padding.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
            val button = TextView(parent.context)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val params = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            val padding = DisplayUtils.dpToPx(requireContext(), 16f)
            button.setPaddingRelative(padding, padding, padding, padding)
            button.layoutParams = params
            return DocumentViewHolder(button)
        }

        override fun getItemCount(): Int {
            return documents.size
        }

        override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
            // The selectableItemBackground resource id is resolved once from the theme and cached;
            // a null cache falls back to 0, which clears the background.
            if (selectedBackground == null) {
                val typedValue = TypedValue()
                holder.textView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                selectedBackground = typedValue.resourceId
            }
            holder.textView.setBackgroundResource(selectedBackground ?: 0)

            val document = documents[position]
            // Text, color, gravity and listener are set in both branches because a holder can move
            // between the placeholder and document rows.
            if (document == null) {
                holder.textView.setText(R.string.add_document)
                holder.textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__link))
                holder.textView.gravity = Gravity.CENTER_HORIZONTAL
                holder.textView.setOnClickListener {
                    // If login is refused, the community screen opens with the login tag and no
                    // picker starts.
                    FragmentLauncher.requireLogin(this@DocumentsFragment) { login ->
                        if (!login) {
                            NavigationActions.showCommunity(this@DocumentsFragment, tag = TAG_LOGIN_DIALOG)
                            return@requireLogin
                        }
                        // Requests only application/pdf; the result comes back to onActivityResult
                        // under REQUEST_PICK_DOCUMENT.
                        val intent = IntentFactory.createContentPickerIntent("", "application/pdf")
                        startActivityForResult(intent, REQUEST_PICK_DOCUMENT)
                    }
                }
            } else {
                // A document without a title shows the document_value string followed by its id.
                val title = if (document.title != null) {
                    document.title!!
                } else {
                    TextBuilder.from(requireContext(), R.string.document_value).append(document.id).build()
                }
                holder.textView.text = title
                holder.textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
                holder.textView.gravity = Gravity.START
                holder.textView.setOnClickListener {
                    // The order of these labels defines the indices that onButtonClick matches.
                    val buttonLabels = ArrayList<String>()
                    buttonLabels.add(getString(R.string.view))
                    buttonLabels.add(getString(R.string.delete))

                    val builder = AlertDialogFragment.builder()
                        .setTitle(getString(R.string.image_choose))
                        .setNegativeButton(getString(R.string.cancel))
                        .setItems(buttonLabels)

                    // The dialog tag routes the result to onButtonClick, and the wrapped document
                    // id tells it which document was chosen.
                    showDialog(builder.setTags(CollectionUtils.wrap(document.id)).setCancelableOnTouchOutside(true).setCancelable2(true).build(), TAG_UPDATE_DIALOG)
                }
            }
        }
    }

    private class DocumentViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    companion object {

        /**
         * Matched in onActivityResult to recognise the picker's result.
         */
        private const val REQUEST_PICK_DOCUMENT = 1

        private const val KEY_HEADER_TITLE = "header_title"
        private const val KEY_DOCS = "documents"

        private const val TAG_UPDATE_DIALOG = "update_document_dialog"
        private const val TAG_LOGIN_DIALOG = "login_dialog"

        /**
         * Supplies the arguments Bundle that onCreate requires, even when headerTitle is null.
         */
        @JvmStatic
        fun newInstance(headerTitle: String?): DocumentsFragment {
            val args = Bundle()
            args.putString(KEY_HEADER_TITLE, headerTitle)

            val fragment = DocumentsFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
