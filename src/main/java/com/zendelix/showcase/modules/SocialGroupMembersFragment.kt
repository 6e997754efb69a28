/*
 * Builds a list screen of a social group's participants. onCreateView inflates the plain list
 * layout and attaches the adapter. onViewCreated then loads the group by id, filters its
 * participants and loads their snippets in a second asynchronous call, so each row can show a
 * title. Each row shows the snippet title or the participant id, plus a state line from stateOf.
 * The group id and owner flag come from the arguments set in newInstance.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.PlainItemsAdapter

/**
 * The members of a social group, loaded through the SDK with their names; its owner also sees who
 * is invited and who asks to join. A tap opens the member's profile.
 */
class SocialGroupMembersFragment : ModuleFragment() {

    /**
     * Pairs a participant with its snippet; the snippet stays null when none came back for that
     * id, and the row then shows the id.
     */
    private class Member(val participant: SocialGroupParticipant, val snippet: OoiSnippet?)

    /**
     * Label, state line, then tap handler; a participant whose id is null gets a row, but tapping
     * it does nothing.
     */
    private val adapter = PlainItemsAdapter<Member>({ it.snippet?.title ?: it.participant.id }, { stateOf(it.participant) }) { member ->
        member.participant.id?.let { navigationDelegate.navigateTo(UserProfileModule.newInstance(requireContext(), it), null) }
    }

    /**
     * Read from the arguments on each access; missing arguments or a missing flag count as not the
     * owner.
     */
    private val isOwner: Boolean
        get() = arguments?.getBoolean(ARG_IS_OWNER) == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        setupToolbar(root.findViewById<Toolbar>(R.id.toolbar))
        root.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@SocialGroupMembersFragment.adapter
        }
        onViewAttached(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a group id nothing is loaded, so the list stays empty and the message hidden.
        val groupId = arguments?.getString(ARG_GROUP_ID) ?: return
        oa().contents().loadOoi(groupId).async { detailed ->
            val group = detailed as? SocialGroup ?: return@async
            // The owner sees every participant, others only accepted ones: with 3 accepted and 1
            // invited, the owner gets 4 rows and others 3.
            val shown = group.participants.filter { isOwner || it.isAccepted }
            oa().contents().loadOoiSnippets(shown.mapNotNull { it.id }).async { snippets ->
                if (this.view == null) {
                    return@async
                }
                // associateBy keeps the last snippet for a repeated id; ids without a snippet map
                // to null.
                val byId = snippets.orEmpty().associateBy { it.id }
                adapter.setItems(shown.map { Member(it, byId[it.id]) })
                view.findViewById<TextView>(R.id.plain_list_message).apply {
                    // Counts accepted members only, so the owner's 4 rows above still read as 3
                    // members; the count is passed twice, once to pick the plural form and once as
                    // its format argument.
                    text = resources.getQuantityString(R.plurals.member_quantity, shown.count { it.isAccepted }, shown.count { it.isAccepted })
                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Accepted is tested first, so an accepted participant shows no state even if also flagged; a
     * requester flag wins over an invited one.
     */
    private fun stateOf(participant: SocialGroupParticipant): String? = when {
        participant.isAccepted -> null
        participant.isRequestor -> getString(R.string.social_group_member_requested)
        participant.isInvited -> getString(R.string.social_group_member_invited)
        else -> null
    }

    companion object {
        private const val ARG_GROUP_ID = "group_id"
        private const val ARG_IS_OWNER = "is_owner"

        @JvmStatic
        fun newInstance(groupId: String, isOwner: Boolean): SocialGroupMembersFragment = SocialGroupMembersFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.social_group_members)
                putString(ARG_GROUP_ID, groupId)
                putBoolean(ARG_IS_OWNER, isOwner)
            }
        }
    }
}
