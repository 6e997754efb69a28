/*
 * Shows a settings screen that lists the user's connected accounts, each with its consent switches
 * and a connect or disconnect button. A ConsentViewModel supplies both the user and the account
 * list through LiveData. The user observer stores the user and ends the loading state, and the
 * accounts observer rebuilds the whole preference screen. Consent switches are built from the
 * stored user, so the screen shows whichever user had arrived when the account list last emitted.
 * Toggling a switch sends a rebuilt user to the view model; disconnecting first asks for
 * confirmation in a dialog whose answer comes back through onButtonClick.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.showcase.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.ConsentViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.ConnectAccountWebFragment

class ConnectedAccountsFragment : BaseSettingsFragment(), Observer<User?>, AlertDialogFragment.ButtonClickListener {
    /**
     * Last non-null user received. It stays null until the first emission and is read by
     * populateAccounts and by the switch listeners.
     */
    private var user: User? = null
    private lateinit var viewModel: ConsentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and its data outlive configuration changes of
        // this fragment.
        viewModel = ViewModelProvider(this).get(ConsentViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The loading state stays on until updateUser receives a non-null user.
        this.isLoading = true

        (parentFragment as? BaseFragment)?.setFragmentResultListener("connect_account_module_fragment_refresh_connected_accounts") { _, result ->
            if (result.getBoolean("refresh_connected_accounts")) {
                // The listener is registered on the parent fragment, so a result under this key
                // that is delivered to the parent reloads the data. If the parent is not a
                // BaseFragment, no listener is registered.
                viewModel.refresh()
            }
        }


        // Both observers are bound to the view lifecycle, so they are removed when the view is
        // destroyed.
        viewModel.user.observe(viewLifecycleOwner, this)
        viewModel.connectedAccounts.observe(viewLifecycleOwner, {
            populateAccounts(it)
        })
    }

    override fun onChanged(user: User?) {
        updateUser(user)
    }

    /**
     * A null user keeps the previously stored user and shows an error state with a reload action
     * that refreshes the view model.
     */
    fun updateUser(ouser: User?) {
        if (ouser != null) {
            this.isLoading = false
            this.user = ouser
        } else {
            getLoadingStateView()?.state = LoadingStateView.State.ERRONEOUS
            getLoadingStateView()?.setMessage(getString(R.string.action_try_reload))
            getLoadingStateView()?.setOnReloadClickListener {
                viewModel.refresh()
            }
        }
    }

    private fun populateAccounts(accounts: List<ConnectedAccount>?) {
        // Clearing first means repeated emissions never stack duplicate entries. A null list
        // leaves the screen empty.
        preferenceScreen.removeAll()

        setDivider(null)

        if (accounts == null) {
            return
        }

        for (account in accounts) {
            val categoryPreference = context?.let {
                ImagePreference(it).apply {
                    isPersistent = false
                    layoutResource = com.zendelix.showcase.R.layout.preference_category_with_image
                    isSelectable = false
                    title = account.title as CharSequence?
                    setImageUrl(account.primaryImage.id)
                    summary = account.description
                }
            }
            preferenceScreen.addPreference(categoryPreference)

            // Consent sections appear only when the account names an attribute and the user has
            // one with that name. The first match wins.
            if (account.consentAttributesName != null) {
                val consentAttributesName = account.consentAttributesName
                val consentAttributes = user?.consentAttributes

                consentAttributes?.firstOrNull { it.name == consentAttributesName }?.let { consentAttribute ->
                    for (section in consentAttribute.sections) {
                        // An untitled section gets no header, but its options are still added.
                        if (section.title != null)
                        preferenceScreen.addPreference(createCategory(requireContext(), section.title, section.description))
                        for (option in section.options) {
                            val category = createCategory(requireContext(), option.title, null)
                            preferenceScreen.addPreference(category)
                            for (setting in option.settings) {
                                // The option's description becomes the title for settings that
                                // have none of their own.
                                addConsentSetting(requireContext(), setting, option.description, category)
                            }
                        }
                    }
                }
            }

            val preference = ButtonPreference(context).apply {
                isPersistent = false
                isSelectable = false
            }

            val activeSession = OAX(preference.context).community().user().activeSession
            val sessionToken = activeSession?.token

            var buttonUrl = Uri.parse(account.buttonUrl)

            // For example, a button URL with query a=1 and session token abc becomes
            // a=1&token=abc. A URL whose token is present and not blank is left unchanged.
            val token = buttonUrl.getQueryParameter("token")

            // Append the session token when the button URL does not carry one yet
            if (token.isNullOrBlank() && sessionToken != null) {
                buttonUrl = buttonUrl.buildUpon().appendQueryParameter("token", sessionToken).build()
            }
            // Connected accounts get a disconnect button that asks for confirmation first. Other
            // accounts get a connect button that navigates at once.
            if (account.isConnected) {
                preference.layoutResource = com.zendelix.showcase.R.layout.preference_disconnected_button_link
                preference.title = getString(R.string.connectedAccounts_disconnect) as CharSequence

                preference.setClickListener {
                    // The URL travels in the dialog's tags because the answer arrives later in
                    // onButtonClick, which reads it back. The dialog tag must match the one
                    // checked there.
                    AlertDialogFragment.builder()
                            .setTitle(getString(R.string.button_generic_confirm))
                            .setPositiveButton(getString(R.string.ok))
                            .setNegativeButton(getString(R.string.cancel))
                            .setBottomSheet(false)
                            .setTags(listOf(buttonUrl.toString()))
                            .build()
                            .show(childFragmentManager, "connection_disconnected_dialog")
                }
            } else {
                preference.layoutResource = com.zendelix.showcase.R.layout.preference_button_link
                preference.title = getString(R.string.connectedAccounts_connect) as CharSequence

                preference.setClickListener {
                    (parentFragment as? BaseFragment)?.navigationDelegate?.navigateTo(
                        ConnectAccountWebFragment.UrlResolver.resolve(buttonUrl.toString()),
                        null
                    )
                }
            }

            preferenceScreen.addPreference(preference)
        }
    }

    /**
     * Non-persistent switches take their state from the setting's value, not from stored
     * preferences.
     */
    private fun addConsentSetting(context: Context, setting: ConsentSetting, defaultTitle: String?, category: PreferenceCategory) {
        val pref = SwitchPreference(context).apply {
            isPersistent = false
        }
        category.addPreference(pref)

        pref.key = setting.key
        pref.title = (setting.title ?: defaultTitle) as CharSequence?
        pref.isIconSpaceReserved = false
        pref.isChecked = setting.value
        // Returning true lets the switch flip at once, even when no user is stored and nothing is
        // sent to the view model.
        pref.setOnPreferenceChangeListener { _, newValue ->
            val newUser = user?.newBuilder()
                ?.updateConsentSetting(setting.newBuilder().value(newValue as Boolean).build())
                ?.build()
            if (newUser != null) {
                viewModel.updateUser(newUser)
            }
            true
        }
    }

    /**
     * Builds a header using the layout with a summary line. A null summary is passed through
     * unchanged.
     */
    private fun createCategory(context: Context, title: String?, summary: String?): PreferenceCategory {
        val category = PreferenceCategory(context)
        category.layoutResource = com.zendelix.showcase.R.layout.preference_category_with_summary
        category.title = title as CharSequence?
        category.summary = summary
        return category
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Only the confirmation dialog is handled. It is always dismissed first, and without tags
        // nothing else happens.
        if (fragment.tag == "connection_disconnected_dialog") {
            fragment.dismiss()
            val tags = fragment.getTags()
            val url = tags?.firstOrNull() ?: return
            // Only the positive button navigates to the stored URL. Cancel just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (parentFragment as? BaseFragment)?.navigationDelegate?.navigateTo(
                    ConnectAccountWebFragment.UrlResolver.resolve(url),
                    null
                )
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ConnectedAccountsFragment {
            val args = Bundle()
            // The title resource travels in the arguments under the module_title_id key.
            args.putInt("module_title_id", com.zendelix.showcase.R.string.community_connectedAccounts)
            return ConnectedAccountsFragment().apply {
                arguments = args
            }
        }
    }
}
