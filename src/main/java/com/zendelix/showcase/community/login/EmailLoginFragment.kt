/*
 * Shows the email-and-password login form and forwards every user action to a Listener, so the
 * fragment itself performs no login, registration or account merge. onCreateView binds the views,
 * pre-fills the email field, and decides which buttons show from resource flags and the arguments
 * written by newInstance. The show/hide password flag lives in passwordVisible. It is restored in
 * onCreate, saved in onSaveInstanceState, and applied to the field and icon by
 * updatePasswordVisibility.
 */
package com.zendelix.showcase.community.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.R

class EmailLoginFragment : BaseFragment() {

    /**
     * Receives every action from the form; the fragment only reads the two text fields and passes
     * their contents, possibly null, without any validation.
     */
    interface Listener {
        fun onLogin(fragment: EmailLoginFragment, userName: String?, password: String?)
        fun onRegister(fragment: EmailLoginFragment)
        fun onForgotPassword(fragment: EmailLoginFragment)
        fun onViewRangerActivate(fragment: EmailLoginFragment, viewRangerIntent: Intent)
    }

    /**
     * Every callback is reached through ?., so while this is null, clicks and editor actions do
     * nothing.
     */
    @BaseFragment.Inject
    private var listener: Listener? = null

    private var emailField: EditText? = null
    private var passwordField: EditText? = null
    private var passwordVisibilityIcon: ImageView? = null
    /**
     * True means the password is shown as plain text; it survives recreation under the key
     * state_password_visible.
     */
    private var passwordVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onCreateView, so the restored flag is in place when updatePasswordVisibility
        // first applies it; a fresh start without a bundle keeps the password hidden.
        passwordVisible = savedInstanceState != null &&
                savedInstanceState.getBoolean("state_password_visible")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_login_email, inflater, container)

        emailField = binder.findView<EditText>(R.id.edit_text_email)
        // Must follow the assignment of emailField, since prefillUserName writes into that field
        // and would otherwise do nothing.
        prefillUserName()

        passwordField = binder.findView<EditText>(R.id.edit_text_password)?.apply {
            // The Send key on the soft keyboard is routed to onEditorAction and treated as a login
            // request.
            imeOptions = EditorInfo.IME_ACTION_SEND
            setOnEditorActionListener(::onEditorAction)
        }

        passwordVisibilityIcon = binder.findView<ImageView>(R.id.button_show_password)?.apply {
            setOnClickListener(::onShowPasswordClicked)
        }

        binder.findView<Button>(R.id.button_login).apply {
            setOnClickListener(::onLoginClicked)
        }

        val regButton = binder.findView<Button>(R.id.button_register).apply {
            setOnClickListener(::onRegisterClicked)
        }

        val forgotButton = binder.findView<Button>(R.id.button_forgot_password).apply {
            setOnClickListener(::onForgotPasswordClicked)
        }

        binder.findView<Button>(R.id.button_vr_activate)?.apply {
            // Prefers the intent passed to newInstance and otherwise asks IntentFactory for one;
            // the later null check allows for that fallback giving none.
            val intent = arguments?.getParcelable<Parcelable>("login_merge_viewranger_account_intent") as? Intent
                ?: IntentFactory.createViewRangerTokenIntent(requireContext())
            val mergeToken = arguments?.getString("viewranger_merge_token")
            // The button shows only when merging is enabled, single sign-on is disabled, an intent
            // exists and no merge token was passed; for example, newInstance(intent, "t") hides it
            // because mergeToken is non-null.
            visibility = if (resources.getBoolean(com.zendelix.showcase.R.bool.viewranger_merge__enabled)
                && !resources.getBoolean(com.zendelix.showcase.R.bool.community__single_sign_on__enabled)
                && intent != null
                && mergeToken == null
            ) View.VISIBLE else View.GONE
            setOnClickListener { onViewRangerActivateClicked(intent, it) }
        }

        // When the dms flag is set, registration and password reset are not offered from this
        // form.
        if (resources.getBoolean(com.zendelix.showcase.R.bool.dms__enabled)) {
            regButton.visibility = View.GONE
            forgotButton.visibility = View.GONE
        }
        // Applies the restored visibility flag to the freshly bound field and icon.
        updatePasswordVisibility()
        return binder.root
    }

    /**
     * Treats both the unspecified action id, which is 0, and Send as a login. It returns true only
     * after calling onLogin and hiding the keyboard. It returns false, leaving the event to the
     * system, for any other action or when the input method service is unavailable.
     */
    private fun onEditorAction(textView: TextView, i: Int, event: KeyEvent?): Boolean {
        if (when (i) {
                EditorInfo.IME_ACTION_UNSPECIFIED,
                EditorInfo.IME_ACTION_SEND -> true
                else -> false
            }
        ) {
            val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (inputMethodManager != null) {
                listener?.onLogin(this, emailField?.text?.toString(), passwordField?.text?.toString())
                view?.let {
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                }
                return true
            }
        }
        return false
    }

    private fun onShowPasswordClicked(view: View) {
        togglePasswordVisibility()
    }

    private fun onLoginClicked(view: View) {
        listener?.onLogin(this, emailField?.text?.toString(), passwordField?.text?.toString())
    }

    private fun onRegisterClicked(view: View) {
        listener?.onRegister(this)
    }

    private fun onForgotPasswordClicked(view: View) {
        listener?.onForgotPassword(this)
    }

    /**
     * A null intent ignores the click, so neither the analytics event nor the callback fires.
     */
    private fun onViewRangerActivateClicked(viewRangerIntent: Intent?, view: View) {
        if (viewRangerIntent != null) {
            AnalyticsTracker.Analytics.trackEvent("activate_with_profile_clicked")
            listener?.onViewRangerActivate(this, viewRangerIntent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("state_password_visible", passwordVisible)
        super.onSaveInstanceState(outState)
    }

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        updatePasswordVisibility()
    }

    /**
     * Each branch swaps the icon and the transformation method together; calling this before the
     * views exist does nothing, because all access is null-safe.
     */
    private fun updatePasswordVisibility() {
        if (passwordVisible) {
            passwordVisibilityIcon?.setImageResource(R.drawable.ic_visibility_off_24dp)
            passwordField?.transformationMethod = ShowPasswordTransformation()
        } else {
            passwordVisibilityIcon?.setImageResource(R.drawable.ic_visibility_24dp)
            passwordField?.transformationMethod = PasswordTransformationMethod()
        }

        // Changing the transformation method resets the cursor, so restore it
        passwordField?.let {
            it.setSelection(it.selectionStart)
        }
    }

    /**
     * Leaves the email field untouched when no stored user name is returned.
     */
    private fun prefillUserName() {
        OAX(requireContext()).communityX().user().getUserName()?.let {
            emailField?.setText(it)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            viewRangerIntent: Intent?,
            mergeToken: String?
        ): EmailLoginFragment {
            // Both values may be null: onCreateView then falls back to IntentFactory for the
            // intent, and a null token lets the activate button show.
            val arguments = Bundle().apply {
                putParcelable("login_merge_viewranger_account_intent", viewRangerIntent)
                putString("viewranger_merge_token", mergeToken)
            }
            return EmailLoginFragment().apply {
                setArguments(arguments)
            }
        }
    }
}
