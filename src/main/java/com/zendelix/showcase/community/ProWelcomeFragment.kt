/*
 * Shows a bottom-sheet welcome screen for a membership, which its single button dismisses. It
 * watches the current user. When ImageUtils.isProPlus accepts the user's membership, it swaps in
 * the Pro Plus background and the Pro Plus closing text.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

class ProWelcomeFragment : SheetDialogFragment() {

    companion object {

        @JvmStatic
        fun newInstance(): ProWelcomeFragment {

            val arguments = Bundle()
            // Only instances made through newInstance carry start_expanded set to true in their
            // arguments.
            arguments.putBoolean("start_expanded", true)

            return ProWelcomeFragment().apply { this.arguments = arguments }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_pro_welcome, container, false)

        view.findViewById<StandardButton>(R.id.button_lets_go).setOnClickListener { this.onLetsGoClicked(it) }

        // Observed with viewLifecycleOwner, so it is tied to this view and not to the fragment.
        // The style is applied again for each user value that arrives.
        CurrentUserProvider.forFragment(this).observe(viewLifecycleOwner) {
            applyProPlusStyle(view, this, it)
        }

        return view
    }

    private fun onLetsGoClicked(view: View) {

        dismiss()
    }

    private fun applyProPlusStyle(
        view: View,
        fragment: ProWelcomeFragment,
        currentUser: User?
    ) {

        val membership = currentUser?.membership
        // A null user, a null membership or a membership that is not Pro Plus leaves the default
        // layout. Nothing here switches the Pro Plus look back once it has been applied.
        if (currentUser != null && membership != null) {

            if (ImageUtils.isProPlus(membership)) {

                view.findViewById<ConstraintLayout>(R.id.content_container)
                    .setBackgroundResource(R.drawable.pro_plus)

                view.findViewById<TextView>(R.id.final_words)
                    .text = fragment.getString(com.zendelix.showcase.R.string.purchase_membership_finalWords_pro_plus)
            }
        }
    }
}
