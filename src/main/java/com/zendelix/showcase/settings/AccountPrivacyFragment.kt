/*
 * Extends the consent preference screen with a privacy-zones section. Each time the observed user
 * is bound, the parent class first builds the consent switches, and then addPrivacySection appends
 * a category with a zone-count row and a link button. Both the row and the button open the
 * private-zones screen through the parent fragment's navigation delegate, so this fragment depends
 * on being hosted inside a BaseFragment. newInstance writes the same two argument keys that the
 * parent reads in bindUser.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.privatezone.PrivateZonesFragment

class AccountPrivacyFragment : ConsentPreferenceFragment() {

    override fun onChanged(user: User?) {
        bindUser(user)
    }

    /**
     * The parent runs first so its rebuild of the screen happens before the privacy category is
     * appended. A null user reaches the parent's error state and adds nothing here, because
     * addPrivacySection returns early.
     */
    override fun bindUser(user: User?) {
        super.bindUser(user)

        addPrivacySection(user?.accountSettings)
    }

    private fun addPrivacySection(accountSettings: AccountSettings?) {
        // Without account settings no privacy section is added at all, not even an empty one.
        accountSettings ?: return

        val context = requireContext()

        val privateZonesTitle = getString(R.string.title_privacy_privacyZones)
        val privateZonesSummary = getString(R.string.privacy_privacyZones)
        val category = createCategory(
            context,
            privateZonesTitle,
            privateZonesSummary,
            false
        )
        preferenceScreen.addPreference(category)

        // Zone summary row

        val zoneCountPreference = Preference(context).apply {
            isPersistent = false
            // A null zone list counts as zero, so the title ends in " 0". With three zones it ends
            // in " 3".
            title = getString(R.string.privacy_definedZones) + " " + (accountSettings.getPrivateZones()?.size
                ?: 0)
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onPrivacyZonesClicked(it)
            }
        }
        category.addPreference(zoneCountPreference)

        val showPreference = ButtonPreference(context).apply {
            isPersistent = false
            layoutResource = R.layout.preference_button_link
            isSelectable = false
            title = getString(R.string.privacyZones_show)
            clickListener = View.OnClickListener { onShowZonesClicked(it) }
        }
        category.addPreference(showPreference)
    }

    private fun onPrivacyZonesClicked(preference: Preference): Boolean {
        // The cast throws if the parent is not a BaseFragment. A null delegate silently skips
        // navigation, and returning true marks the click as handled.
        val navigator = (parentFragment as BaseFragment).navigationDelegate
        navigator?.navigateTo(PrivateZonesFragment.newInstance() as ModuleFragment?, null)
        return true
    }

    private fun onShowZonesClicked(view: View) {
        val navigator = (parentFragment as BaseFragment).navigationDelegate
        navigator?.navigateTo(PrivateZonesFragment.newInstance() as ModuleFragment?, null)
    }

    companion object {
        fun newInstance(
            consentType: String,
            categoryWithSummary: Boolean
        ): AccountPrivacyFragment {
            val fragment = AccountPrivacyFragment()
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
