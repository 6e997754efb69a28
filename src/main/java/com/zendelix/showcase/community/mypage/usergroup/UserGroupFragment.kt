/*
 * Screen for choosing the user's active logon organization. When the current user is observed, it
 * builds a UserGroupAdapter from the user's organizations and preselects the stored active one.
 * Search text and voice results feed adapter.filterUserGroups. Choosing a group saves its id in
 * the repository setting, broadcasts a user-profile update, forces a profile sync and navigates
 * back. If no user is emitted, the screen pops itself off the back stack.
 */
package com.zendelix.showcase.community.mypage.usergroup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.RepositoryManager.StringSyncSetting
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.showcase.community.mypage.UserGroupAdapter
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.SearchToolbar

import com.zendelix.showcase.R

class UserGroupFragment : ModuleFragment(), UserGroupAdapter.OnUserGroupSelectedListener, SearchToolbar.SearchToolbarListener {

    private var searchToolbar: SearchToolbar? = null
    private var recyclerView: RecyclerView? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var adapter: UserGroupAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_user_group_module, inflater, container)
        searchToolbar = binder.findView(R.id.search_view) as SearchToolbar?
        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.setHint(resources.getString(com.zendelix.showcase.R.string.usergroup_search))
        recyclerView = binder.findView(com.zendelix.showcase.R.id.recycler_view) as RecyclerView?

        val root: View = binder.root
        onViewAttached(root)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Until a non-null user with organizations arrives, adapter stays null, so the search
        // callbacks do nothing.
        CurrentUserProvider.forFragment(this).observe(getLifecycleOwner(), Observer { it ->
            if (it == null) {
                navigationDelegate.popBackStack()
            } else {
                // The stored id may match none of this user's organizations. In that case the
                // first organization becomes the selection.
                val selectedOrgId = RepositoryManager.instance(context).get(StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
                // With no organizations, no adapter is created and the list stays empty.
                if (it.logonOrgs.isNotEmpty()) {
                    val selectedOrg = ImageUtils.getLogonOrganization(it, selectedOrgId) ?: it.logonOrgs[0]
                    // A fresh adapter is built on every emission, which drops any filter applied
                    // so far.
                    adapter = UserGroupAdapter(OAGlide.with(this), selectedOrg, it.logonOrgs)
                    adapter?.setListener(this@UserGroupFragment)
                    recyclerView?.setAdapter(adapter)
                    updateList()
                }
            }
        })
    }

    /**
     * Each emission calls this, so the old decoration is removed before the new one is added.
     * Otherwise the headers would be drawn once per emission.
     */
    private fun updateList() {
        // remove the old itemDecoration to update the tab names
        if (itemDecoration != null) {
            recyclerView?.removeItemDecoration(itemDecoration!!)
        }
        adapter?.createTabs(requireContext())?.let {
            itemDecoration = it
            recyclerView?.addItemDecoration(it)
        }
    }

    /**
     * The list filters on every keystroke, and submitting applies the same filter again.
     */
    override fun onTextChanged2(text: String) {
        adapter?.filterUserGroups(text)
    }

    override fun onAddClicked() {}
    override fun onCollapsedChanged(collapsed: Boolean) {}
    override fun onSearchSubmitted(text: String) {
        adapter?.filterUserGroups(text)
    }

    override fun onBackClicked() {
        navigateBack()
    }

    override fun onVoiceInput() {
        startVoiceSearch()
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return NavigationActions.handleMenuItem(this, menuItem)
    }

    override fun onSearchClosed() {}
    /**
     * Requests one free-form recognition result. The request code 13 must match the check in
     * onActivityResult.
     */
    private fun startVoiceSearch() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(com.zendelix.showcase.R.string.talk_now))
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        startActivityForResult(intent, 13)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, a cancelled recognizer or a missing intent are ignored.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK && data != null) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null) {
                val firstMatch = matches.firstOrNull()
                if (!firstMatch.isNullOrBlank()) {
                    // Only the first result is used, and only if it is not blank. It is written
                    // into the toolbar through a handler post rather than directly.
                    getHandler().post { searchToolbar?.setText(firstMatch, true) }
                }
            }
        }
    }

    /**
     * Called by the adapter after it has updated its own selection. The id is written before the
     * broadcast and the forced USER_PROFILE sync are sent, and then the screen closes.
     */
    override fun onUserGroupSelected(userGroup: LogonOrganization) {
        val manager = RepositoryManager.instance(context)

        //update active Organization
        manager[StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION] = userGroup.id

        //fire update for UserProfile
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Repository.Broadcast.createUpdateIntentFor(Repository.Type.USER_PROFILE, "*"))
        //request Sync for UserProfile
        manager.requestSync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE)

        //go back
        navigateBack()
    }

    companion object {

        @JvmStatic
        fun newInstance(): UserGroupFragment {
            // The screen title is passed as a string resource id under the "module_title_id" key.
            val arguments = Bundle()
            arguments.putInt("module_title_id", com.zendelix.showcase.R.string.usergroup_change)
            val fragment = UserGroupFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
