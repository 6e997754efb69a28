/*
 * Shows the choice of login methods (email, Facebook, Google or Apple) plus register and
 * activation buttons, and forwards each click to a Listener without acting on it itself.
 * onCreateView wires each button the layout provides and hides some of them based on resource
 * flags and the arguments written by newInstance. Beyond those arguments, the fragment keeps no
 * state of its own.
 */
package com.zendelix.showcase.community.login

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.R

class SingleSignOnFragment : BaseFragment() {

    /**
     * Each social button reports its provider through onSingleSignOnLogin, while the email button
     * only asks the listener to move on to email login.
     */
    interface Listener {
        fun onEmailLogin(fragment: SingleSignOnFragment)
        fun onSingleSignOnLogin(fragment: SingleSignOnFragment, singleSignOnProvider: SingleSignOnProvider)
        fun onRegister(fragment: SingleSignOnFragment)
        fun onViewRangerActivate(fragment: SingleSignOnFragment, viewRangerIntent: Intent)
    }

    /**
     * All callbacks go through ?., so clicks are dropped while this is null.
     */
    @BaseFragment.Inject
    private var listener: Listener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_login_single_sign_on, inflater, container)

        // The ?. lets the layout omit any provider button; a missing button is simply not wired.
        binder.findView<Button>(R.id.button_login_with_email)?.apply {
            setOnClickListener(::onEmailClicked)
        }

        binder.findView<Button>(R.id.button_login_with_facebook)?.apply {
            setOnClickListener(::onFacebookClicked)
        }

        binder.findView<Button>(R.id.button_login_with_google)?.apply {
            setOnClickListener(::onGoogleClicked)
        }

        binder.findView<Button>(R.id.button_login_with_apple)?.apply {
            setOnClickListener(::onAppleClicked)
        }

        val registerButton = binder.findView<Button>(R.id.button_register).apply {
            setOnClickListener(::onRegisterClicked)
        }
        // When the dms flag is set, registration is not offered here.
        if (resources.getBoolean(com.zendelix.showcase.R.bool.dms__enabled)) {
            registerButton.visibility = View.GONE
        }

        binder.findView<Button>(R.id.button_vr_activate)?.apply {
            val intent = arguments?.getParcelable<Parcelable>("login_merge_viewranger_account_intent") as? Intent
                ?: IntentFactory.createViewRangerTokenIntent(requireContext())
            val mergeToken = arguments?.getString("viewranger_merge_token")
            // Unlike the email form, this check ignores the single sign-on flag: it needs only
            // merging enabled, a non-null intent and a null merge token.
            visibility = if (resources.getBoolean(com.zendelix.showcase.R.bool.viewranger_merge__enabled) && intent != null && mergeToken == null) View.VISIBLE else View.GONE
            setOnClickListener { onViewRangerActivateClicked(intent, it) }
        }

        return binder.root
    }

    private fun onEmailClicked(view: View) {
        listener?.onEmailLogin(this)
    }

    private fun onFacebookClicked(view: View) {
        listener?.onSingleSignOnLogin(this, SingleSignOnProvider.FACEBOOK)
    }

    private fun onGoogleClicked(view: View) {
        listener?.onSingleSignOnLogin(this, SingleSignOnProvider.GOOGLE)
    }

    private fun onAppleClicked(view: View) {
        listener?.onSingleSignOnLogin(this, SingleSignOnProvider.APPLE)
    }

    private fun onRegisterClicked(view: View) {
        listener?.onRegister(this)
    }

    /**
     * A null intent makes the click a no-op, skipping the analytics event as well.
     */
    private fun onViewRangerActivateClicked(viewRangerIntent: Intent?, view: View) {
        if (viewRangerIntent != null) {
            AnalyticsTracker.Analytics.trackEvent("activate_with_profile_clicked")
            listener?.onViewRangerActivate(this, viewRangerIntent)
        }
    }

    companion object {
        fun newInstance(
            viewRangerIntent: Intent?,
            mergeToken: String?
        ): SingleSignOnFragment {
            // Uses the same argument keys that onCreateView reads, so a key changed on one side
            // must be changed on the other.
            val arguments = Bundle().apply {
                putParcelable("login_merge_viewranger_account_intent", viewRangerIntent)
                putString("viewranger_merge_token", mergeToken)
            }
            return SingleSignOnFragment().apply {
                setArguments(arguments)
            }
        }
    }
}
