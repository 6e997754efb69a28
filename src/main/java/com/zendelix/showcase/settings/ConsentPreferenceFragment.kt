/*
 * Builds a preference screen of consent switches for one consent type of the observed user and
 * writes switch changes back through a ConsentViewModel. The view model is created in onCreate.
 * onActivityCreated then shows the loading state and starts observing the user, so each emission
 * reaches bindUser through onChanged. bindUser reads the consent type and summary flag from the
 * arguments, picks the matching consent attribute and rebuilds the screen from its sections,
 * options and settings. A null user switches to an error view whose reload asks the view model to
 * refresh. createCategory and createTextPreference are shared with subclasses that add their own
 * rows after the rebuild.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.ConsentViewModel
import com.zendelix.showcase.framework.views.LoadingStateView

open class ConsentPreferenceFragment : BaseSettingsFragment(), Observer<User?> {

    /**
     * Assigned in onCreate and must not be read before it.
     */
    private lateinit var viewModel: ConsentViewModel

    /**
     * Kept so onSettingChanged can build an updated copy. Only bindUser sets it, and only with a
     * non-null user.
     */
    protected var user: User? = null
        private set

    private var consentType: String? = null

    private var categoryWithSummary: Boolean? = false

    override fun onChanged(user: User?) {
        bindUser(user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ConsentViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoading(true)
        // Observing with the view lifecycle owner detaches the observer when the view is
        // destroyed. The loading state stays until the first non-null user arrives.
        viewModel.getUser().observe(viewLifecycleOwner, this)
    }

    open fun bindUser(user: User?) {
        if (user != null) {
            setLoading(false)

            this.user = user

            consentType = arguments?.getString("consent_preference_type")
            // getBoolean returns false for a missing key. Missing arguments give null, which the
            // call below treats as false.
            categoryWithSummary = arguments?.getBoolean("consent_preference_category_with_summary")

            populatePreferences(
                user.consentAttributes?.find { it.name == consentType },
                categoryWithSummary ?: false
            )
        } else {
            getLoadingStateView()?.state = LoadingStateView.State.ERRONEOUS
            getLoadingStateView()?.setMessage(getString(R.string.action_try_reload))
            getLoadingStateView()?.setOnReloadClickListener { onReloadClicked(it) }
        }
    }

    private fun onReloadClicked(view: View) {
        viewModel.refresh()
    }

    private fun populatePreferences(
        consentAttribute: ConsentAttribute?,
        addCategoryForSummaries: Boolean
    ) {
        if (consentAttribute == null) return

        // Clearing first makes every emission a full rebuild rather than an append.
        preferenceScreen.removeAll()
        setDivider(null)

        consentAttribute.description?.let {
            val descriptionPref = createTextPreference(requireContext(), it)
            preferenceScreen.addPreference(descriptionPref)
        }

        consentAttribute.sections.forEach { section ->
            section.title?.let { title ->
                preferenceScreen.addPreference(createCategory(requireContext(), title, section.description, false))
            }

            section.options.forEach { option ->
                val categoryDescription = when {
                    addCategoryForSummaries -> option.description
                    else -> null
                }

                val category = createCategory(
                    requireContext(),
                    option.title,
                    categoryDescription,
                    option.description != null && addCategoryForSummaries
                )
                preferenceScreen.addPreference(category)

                option.settings.forEach { setting ->
                    addSettingPreference(requireContext(), setting, option.description, category)
                }
            }
        }
    }

    protected fun createTextPreference(
        context: Context,
        text: String?
    ): Preference {
        return Preference(context).apply {
            summary = text
            isIconSpaceReserved = false
        }
    }

    protected fun createCategory(
        context: Context,
        title: String?,
        summary: String?,
        withSummary: Boolean
    ): PreferenceCategory {
        return PreferenceCategory(context).apply {
            if (withSummary) {
                // withSummary true selects the no-title summary layout; otherwise the layout with
                // both title and summary is used.
                layoutResource =
                    R.layout.preference_category_with_summary_no_title
            } else {
                layoutResource =
                    R.layout.preference_category_with_summary
            }
            this.title = title
            this.summary = summary
        }
    }

    private fun addSettingPreference(
        context: Context,
        setting: ConsentSetting,
        defaultSettingTitle: String?,
        category: PreferenceCategory
    ) {
        val preference = SwitchPreference(context).apply {
            isPersistent = false // we will handle persistence
        }
        // The switch is attached to the category before its key, title and checked state are set.
        category.addPreference(preference)
        preference.apply {
            key = setting.getKey()
            // A setting without its own title falls back to the option's description.
            title = setting.getTitle() ?: defaultSettingTitle
            isIconSpaceReserved = false
            isChecked = setting.getValue()
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    onSettingChanged(
                        setting,
                        preference,
                        newValue
                    )
                }
        }
    }

    private fun onSettingChanged(
        setting: ConsentSetting,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        // newValue is cast to Boolean, which is what a SwitchPreference delivers. If no user has
        // been bound, the chain yields null and no update is sent.
        val newUser = user?.newBuilder()
            ?.updateConsentSetting(setting.newBuilder()
                .value(newValue as Boolean)
                .build())
            ?.build()
        newUser?.let { viewModel.updateUser(it) }
        // Returning true lets the switch show its new state at once, without waiting for the view
        // model to confirm.
        return true
    }

    companion object {
        /**
         * Stores the two argument keys that bindUser reads on each emission.
         */
        fun newInstance(
            consentType: String,
            categoryWithSummary: Boolean
        ): ConsentPreferenceFragment {
            val fragment = ConsentPreferenceFragment()
            fragment.arguments = Bundle()
            fragment.arguments?.putString("consent_preference_type", consentType)
            fragment.arguments?.putBoolean(
                "consent_preference_category_with_summary",
                categoryWithSummary
            )
            return fragment
        }
    }
}
