/*
 * Shows the participants of a challenge as full-width ChallengeParticipantView rows, all of one
 * view type, on top of the shared selectable list base. Each bind connects the row to the
 * navigator for its own actions and to the listener for taps. It then draws the participant with
 * the adapter's OAX, its image loader and the base class's helper.
 */
package com.zendelix.showcase.content.challenge

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.challenges.ChallengeParticipantView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.framework.BaseFragment

/**
 * The rows of a challenge's leaderboard: one [ChallengeParticipantView] per participant. A tap on a
 * participant that has an author goes to the listener.
 */
class ChallengeParticipantListAdapter(fragment: BaseFragment) :
    SelectableListAdapter<ChallengeParticipant>(fragment, null) {

    interface Listener {
        fun onParticipantClick(item: ChallengeParticipant, author: Author)
    }

    /**
     * One image loader for the fragment, shared by all rows.
     */
    private val glideRequests: GlideRequests = OAGlide.with(fragment)
    private var listener: Listener? = null
    private var navigator: ActionListener? = null

    init {
        // The base class is given an OAX, which bind reads back as oax. requireContext throws
        // unless the fragment is attached, so the adapter must be built after attachment.
        setOax(OAX(fragment.requireContext()))
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setNavigator(navigator: ActionListener?) {
        this.navigator = navigator
    }

    /** The position of the participant with this id, or -1. */
    fun indexOf(id: String?): Int = if (id == null) -1 else indexOfId(id)

    /**
     * A single row type for all participants.
     */
    override fun getContentViewType(value: ChallengeParticipant): Int = 0

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ChallengeParticipantView(parent.context, null)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun bindContentViewHolder(value: ChallengeParticipant, holder: RecyclerView.ViewHolder) {
        val view = holder.itemView as ChallengeParticipantView
        // Set on each bind, because rows are recycled and the navigator may have changed since the
        // row was created.
        view.setChallengeListener(navigator)
        // The author is read when the tap happens. A participant without an author ignores the
        // tap, and nothing happens while no listener is set.
        view.setClickListener {
            val author = value.meta?.author
            if (author != null) {
                listener?.onParticipantClick(value, author)
            }
        }
        view.bind(oax, glideRequests, helper, value)
    }
}
