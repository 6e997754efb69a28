/*
 * Binds a social group snippet: the title, the number of accepted members and a join button. The
 * button's visibility, label, enabled state and click action come from the first matching branch
 * of an ordered when chain over permission checks and group state. When the social-groups boolean
 * resource is false, the button is hidden and no label or action is chosen. A click forwards the
 * snippet and the chosen action to the listener stored by onAction.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.text.TextBuilder
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.showcase.content.snippet.ItemSelectionListener
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.geo.SocialGroupPermissions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R
import android.widget.TextView

class SocialGroupSnippetView(contentView: ConstraintLayout) : OoiSnippetView2(contentView) {
    private val title: TextView = contentView.findViewById(R.id.snippet_title)
    private val joinButton: StandardButton = contentView.findViewById(R.id.join_button)
    private val membersText: TextView = contentView.findViewById(R.id.text_members)

    private var listener: ItemSelectionListener? = null

    override fun handle(socialGroupSnippet: SocialGroupSnippet) {
        renderSocialGroup(socialGroupSnippet)
    }

    private fun renderSocialGroup(socialGroupSnippet: SocialGroupSnippet) {
        title.text = socialGroupSnippet.title

        // Only accepted participants count. For example, 5 participants of whom 3 are accepted
        // give the plural text for 3.
        val count = socialGroupSnippet.participants.count { it.isAccepted }
        membersText.text = TextBuilder.plural(context, com.zendelix.showcase.R.plurals.member_quantity, count).build()

        val socialGroupsEnabled =
            context.resources.getBoolean(com.zendelix.showcase.R.bool.social_groups__enabled)

        // The button text is only overwritten when a branch picks a label.
        var buttonText: String? = null
        // Stays null when the button has no click action
        var action: SnippetListFragment.SnippetAction? = null

        if (!socialGroupsEnabled) {
            joinButton.visibility = View.GONE
        } else {
            // The button is re-enabled on every bind because the pending-request branch disables
            // it; without this, a disabled state from an earlier bind would persist.
            joinButton.isEnabled = true
            // Order decides the outcome: the first true branch wins. Owners are excluded from the
            // accept and pending branches, so an owner reaches the member branch, where the button
            // is hidden.
            when {
                SocialGroupPermissions.canAccept(socialGroupSnippet, context) && !SocialGroupPermissions.isOwner(socialGroupSnippet, context) -> {
                    joinButton.visibility = View.VISIBLE
                    buttonText = context.getString(com.zendelix.showcase.R.string.socialGroup_accept)
                    action = SnippetListFragment.SnippetAction.SOCIAL_GROUP_ACCEPT
                }

                // A pending request shows a disabled label and sets no action.
                SocialGroupPermissions.hasPendingRequest(socialGroupSnippet, context) && !SocialGroupPermissions.isOwner(socialGroupSnippet, context) -> {
                    joinButton.visibility = View.VISIBLE
                    buttonText = context.getString(com.zendelix.showcase.R.string.socialGroup_participationState_pendingRequest_short)
                    joinButton.isEnabled = false
                }

                SocialGroupPermissions.isMember(socialGroupSnippet, context) -> {
                    // Owners do not leave their own group.
                    joinButton.visibility = if (SocialGroupPermissions.isOwner(socialGroupSnippet, context)) View.GONE else View.VISIBLE
                    buttonText = context.getString(com.zendelix.showcase.R.string.socialGroup_quit)
                    action = SnippetListFragment.SnippetAction.SOCIAL_GROUP_LEAVE
                }

                // Restricted is tested before the group state, so a restricted viewer sees no
                // button even on a public group.
                SocialGroupPermissions.isRestricted(socialGroupSnippet, context) -> {
                    joinButton.visibility = View.GONE
                }

                socialGroupSnippet.groupState == GroupState.PUBLIC -> {
                    joinButton.visibility = View.VISIBLE
                    buttonText = context.getString(com.zendelix.showcase.R.string.socialGroup_join)
                    action = SnippetListFragment.SnippetAction.SOCIAL_GROUP_JOIN
                }

                socialGroupSnippet.groupState == GroupState.PRIVATE -> {
                    joinButton.visibility = View.VISIBLE
                    buttonText = context.getString(com.zendelix.showcase.R.string.request)
                    action = SnippetListFragment.SnippetAction.SOCIAL_GROUP_REQUEST
                }

                // Hidden groups and any other state show no button and choose no label or action.
                socialGroupSnippet.groupState == GroupState.HIDDEN -> {
                    joinButton.visibility = View.GONE
                }

                else -> {
                    joinButton.visibility = View.GONE
                }
            }
        }

        buttonText?.let {
            joinButton.text = it
        }

        // A click listener is attached only when an action was chosen; branches without one leave
        // the listener untouched.
        action?.let {
            joinButton.setOnClickListener { view ->
                handleJoinClick(socialGroupSnippet, it, view)
            }
        }
    }

    private fun handleJoinClick(
        socialGroupSnippet: SocialGroupSnippet,
        action: SnippetListFragment.SnippetAction,
        view: View?
    ) {
        // If no listener has been registered, the click does nothing.
        listener?.onItemAction(socialGroupSnippet, action)
    }

    /**
     * The listener is stored here and read only when the join button is clicked.
     */
    override fun onAction(listener: ItemSelectionListener?) {
        this.listener = listener
    }
}
