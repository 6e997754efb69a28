/*
 * A user search screen. Each change of the search text cancels the running request and loads new
 * suggestions. These go to a UserPickerAdapter with one header at position 0. The adapter holds
 * the excluded ids, their message and the selection. Applying puts its selected ids into the
 * fragment result and goes back. The request field keeps only the latest request, so an older
 * search is cancelled before a newer one starts, and onDestroyView cancels the last one.
 */
package com.zendelix.showcase.buddybeacon.share

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Lets the user pick other users, found by name through the SDK, e.g. to follow the user's buddy
 * beacon or to be invited to a group. The ids given on creation cannot be picked (trying shows the
 * given message). Applying hands the picked ids to the fragment result
 * [RESULT_KEY] (under [KEY_SELECTED_USER_IDS]) and closes the picker.
 */
class BuddyPickerFragment : ModuleFragment() {

    private lateinit var adapter: UserPickerAdapter
    private var loadingStateView: LoadingStateView? = null
    private var request: BaseRequest<List<UserSuggestion>>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_buddy_picker, inflater, container)
        setupToolbar(binder.findView<Toolbar>(R.id.toolbar))

        adapter = UserPickerAdapter(this).apply {
            // Arguments are set by newInstance; without them the adapter gets null ids.
            setExcludedIds(arguments?.getStringArrayList(ARG_EXCLUDED_IDS))
            // getInt gives 0 for a missing key, and 0 is not a valid resource id, so 0 becomes
            // null, meaning no message.
            setErrorMessageResId(arguments?.getInt(ARG_EXCLUDED_MESSAGE)?.takeIf { it != 0 })
        }
        binder.findView<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@BuddyPickerFragment.adapter
            // The header decoration comes from the adapter, so it draws the headers passed to
            // setSuggestions.
            addItemDecoration(this@BuddyPickerFragment.adapter.createHeaderDecoration(requireContext()))
        }
        loadingStateView = binder.findView(R.id.loading_state)
        binder.findView<EditText>(R.id.search_text)?.addTextChangedListener(object : TextChangeListener() {
            // Every edit starts a new search; load cancels the one before it.
            override fun onTextChanged(editable: Editable) = load(editable.toString())
        })
        binder.findView<View>(R.id.button_assume)?.setOnClickListener { onAssumeClicked() }

        // A null query fills the list before the user types anything.
        load(null)
        return binder.root.also { onViewAttached(it) }
    }

    override fun onDestroyView() {
        // Cancelled here so the request's callback does not run against a view that is gone.
        request?.cancel()
        super.onDestroyView()
    }

    /** Loads the users whose name contains the query (all of them without one). */
    private fun load(query: String?) {
        request?.cancel()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
        request = OAX(requireContext()).buddyBeacon().loadUserSuggestions(query).also {
            it.async { suggestions ->
                if (suggestions == null) {
                    adapter.clear()
                    loadingStateView?.setState(LoadingStateView.State.ERRONEOUS_MESSAGE)
                    loadingStateView?.setMessage(getString(R.string.action_try_reload))
                    loadingStateView?.setOnReloadClickListener { load(query) }
                } else {
                    loadingStateView?.setState(LoadingStateView.State.IDLE)
                    adapter.setSuggestions(
                        suggestions,
                        if (suggestions.isEmpty()) emptyMap() else mapOf(0 to getString(R.string.buddy_picker_users))
                    )
                }
            }
        }
    }

    private fun onAssumeClicked() {
        // The result is set on the parent fragment manager, so the receiver must listen there
        // under RESULT_KEY. It is delivered once that receiver is started again after
        // navigateBack.
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle().apply {
            putStringArray(KEY_SELECTED_USER_IDS, adapter.getSelectedIds().toTypedArray())
        })
        navigateBack()
    }

    companion object {
        const val RESULT_KEY = "user_picker_fragment_selected_user_ids"
        const val KEY_SELECTED_USER_IDS = "selected_user_ids"

        private const val ARG_EXCLUDED_IDS = "excluded_ids"
        private const val ARG_EXCLUDED_MESSAGE = "excluded_message"

        /**
         * @param excludedIds users that cannot be picked (e.g. already invited)
         * @param excludedMessage what picking one of them shows
         */
        @JvmStatic
        fun newInstance(excludedIds: List<String>, @StringRes excludedMessage: Int): BuddyPickerFragment =
            BuddyPickerFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.buddy_picker_title)
                    putStringArrayList(ARG_EXCLUDED_IDS, ArrayList(excludedIds))
                    putInt(ARG_EXCLUDED_MESSAGE, excludedMessage)
                }
            }
    }
}
