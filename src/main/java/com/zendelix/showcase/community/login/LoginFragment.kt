/*
 * Hosts the login bottom sheet inside its own layout and reacts to how that sheet ends. The sheet
 * is added to fragment_container once. A successful LoginResult reported through onLoginResult
 * hides the keyboard, then either opens the community module or pops back. A dismissed dialog only
 * pops back, and pressing back closes the whole activity instead of leaving the screen.
 */
package com.zendelix.showcase.community.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.R

/** Screen that forces the user to log in. */
class LoginFragment : BaseFragment(), LoginFragment2.LoginCallbacks, BaseDialogFragment.DialogDismissListener {

    companion object {

        @JvmStatic
        fun newInstance(): LoginFragment {

            return LoginFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binder = ViewBinder.inflate(R.layout.fragment_force_login_module, inflater, container)

        // The child fragment manager restores its fragments after recreation, so this check keeps
        // a second sheet from being stacked on top. The sheet is also not added while
        // FragmentUtils reports the fragment as not attached.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && FragmentUtils.isAttached(this)) {
            // Add the login sheet only if it is not shown yet.
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, LoginBottomSheetFragment.create())
                .commit()
        }

        return binder.root
    }

    override fun onBackPressed(): Boolean {

        activity?.finish()
        // Returning true marks the back press as handled once the activity is finishing.
        return true
    }

    override fun onDialogDismissed(dialog: BaseDialogFragment?) {

        navigationDelegate.popBackStack()
    }

    override fun onLoginResult(fragment: LoginFragment2, loginResult: LoginResult?) {

        // A null or failed result changes nothing here.
        if (loginResult?.isSuccess == true) {
            // Login was successful, so hide the keyboard
            val inputMethodManager = (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

            // community__enabled is a resource bool. When it is false, or a fragment tagged
            // community already exists, the login screen just pops itself off the back stack.
            if (resources.getBoolean(com.zendelix.showcase.R.bool.community__enabled) && !navigationDelegate.hasFragment("community")) {
                // Open the community module if it is enabled and not active yet
                navigationDelegate.navigateToTag("community")
            } else {
                navigationDelegate.popBackStack()
            }
        }
    }
}
