/*
 * Shows a paged, selectable list of challenge participants, loaded through a ViewModel that acts
 * as the list's paged source. The adapter forwards participant taps to the injected listener. It
 * also receives the navigator, which handles the header's show-all tap. When the "show_preview"
 * argument is true, the list is wrapped in a column under a title row and a divider.
 * getSharedElements finds a visible participant row by id, so screen transitions can animate from
 * it, and the nested Builder packs the arguments this fragment reads back.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import com.zendelix.text.TextBuilder
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.PagerListFragment
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.challenges.ChallengeParticipantView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.data.viewmodel.ChallengeLeaderboardViewModel
import com.zendelix.showcase.viewmodel.PagedSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.header.ScrollRequest

class ChallengeLeaderboardFragment : PagerListFragment<ChallengeParticipant, SelectableListAdapter<ChallengeParticipant>>(), TransitionNames.SharedElementProvider {

    /**
     * Receives the header's show-all action and is handed to the adapter in addEmptyView; while
     * null, those taps do nothing.
     */
    private var navigator: ActionListener? = null

    /**
     * Receives participant taps from the adapter; when it is null, taps are dropped.
     */
    @BaseFragment.Inject
    private var actionListener: ChallengeLeaderboardListener? = null

    override fun createLoader(): PagedSource<ChallengeParticipant> {
        // Scoping the provider to this fragment returns the same ViewModel across configuration
        // changes, so loaded pages are not fetched again.
        return ViewModelProvider(this)[ChallengeLeaderboardViewModel::class.java]
    }

    override fun createAdapter(): SelectableListAdapter<ChallengeParticipant> {
        return addEmptyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class builds the list view; in preview mode it is replaced below by a column
        // that contains it.
        var view = super.onCreateView(inflater, container, savedInstanceState)

        // A missing arguments bundle or a missing key counts as false, giving the plain list with
        // no header.
        if (arguments?.getBoolean("show_preview", false) == true) {
            // The header and divider stand above the list, in a column that is this fragment's view.
            val column = LinearLayout(requireContext())
            column.orientation = LinearLayout.VERTICAL
            column.addView(
                createHeaderLayout(),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = DisplayUtils.dpToPx(requireContext(), 16f)
                    rightMargin = DisplayUtils.dpToPx(requireContext(), 16f)
                    bottomMargin = DisplayUtils.dpToPx(requireContext(), 10f)
                }
            )
            column.addView(
                DividerView(
                    requireContext(),
                    false,
                    false
                ),
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // A height of zero with weight 1 lets the list take all height left after the header
            // and divider.
            column.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            view = column
        }

        // The decoration draws dividers with a 32 px inset and one above the first row.
        val dividerConfig = DividerConfig
            .builder()
            .setInsetPx(32)
            .setShowTop(true)
            .build(requireContext())
        recyclerView.addItemDecoration(ScrollRequest(dividerConfig))

        val padding = DisplayUtils.dpToPx(requireContext(), 16f)
        // Padding is applied only to the top and bottom, so rows keep the full width.
        recyclerView.setPadding(0, padding, 0, padding)
        return view
    }

    /**
     * Builds a horizontal row with the title on one side and the show-all action on the other.
     */
    private fun createHeaderLayout(): LinearLayout {
        val headerLayout = LinearLayout(context)
        headerLayout.orientation = LinearLayout.HORIZONTAL
        headerLayout.setVerticalGravity(Gravity.CENTER_VERTICAL)

        val headerText = TextView(context)
        headerText.text = headerText.resources.getString(R.string.challenge_leaderboard)
        headerText.textSize = 16F
        ViewUtils.applyTextStyle(headerText)
        // Both children have weight 1, so the spare width is split evenly between them.
        headerLayout.addView(
            headerText,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        val overallAction = TextView(context)
        overallAction.text = TextBuilder.from(overallAction.context, R.string.showAll).build()
        // End gravity pushes the action text to the far edge of its half of the row.
        overallAction.gravity = Gravity.END
        overallAction.textSize = 16f
        overallAction.setTextColor(
            ContextCompat.getColor(overallAction.context, com.zendelix.showcase.R.color.progress_button_color_one)
        )

        overallAction.isClickable = true
        overallAction.setOnClickListener {
            // The navigator is read when the tap happens, so a navigator set later still receives
            // it.
            navigator?.onAction(VerboseDetailAction.OPEN_CHALLENGES_LEADERBOARD)
        }

        headerLayout.addView(
            overallAction,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        return headerLayout
    }

    /**
     * Creates the adapter that createAdapter returns; the listener wraps each tap with this
     * fragment as its first argument.
     */
    protected fun addEmptyView(): ChallengeParticipantListAdapter {
        val adapter = ChallengeParticipantListAdapter(this)
        adapter.setListener(object : ChallengeParticipantListAdapter.Listener {
            override fun onParticipantClick(item: ChallengeParticipant, author: Author) {
                actionListener?.onParticipantClick(
                    this@ChallengeLeaderboardFragment,
                    item,
                    author
                )
            }
        })
        adapter.setNavigator(navigator)
        return adapter
    }

    fun setNavigator(navigator: ActionListener?) {
        this.navigator = navigator
    }

    /**
     * Only a call with exactly one extra that is a ChallengeParticipant can match; any other call
     * returns an empty list.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val sharedViews: MutableList<Pair<View, String>> = ArrayList()
        val recyclerView = recyclerView
        if (recyclerView != null &&
            extras.size == 1 && extras[0] is ChallengeParticipant
        ) {
            val participant = extras[0] as ChallengeParticipant
            val id = participant.id
            // The cast holds because createAdapter always returns this adapter type; indexOf gives
            // -1 when the id is not in the loaded list.
            val position = (adapter as ChallengeParticipantListAdapter).indexOf(id)
            if (position != -1) {
                val layoutManager = recyclerView.layoutManager

                // The layout manager gives null for rows that are not laid out, so a participant
                // scrolled off screen yields no shared views. For example, a participant at
                // position 3 that is visible returns its row's elements, but gives an empty list
                // once it is scrolled away.
                val child = layoutManager?.findViewByPosition(position)
                if (child is ChallengeParticipantView) {
                    sharedViews.addAll(child.getSharedElements(participant))
                }
            }
        }
        return sharedViews
    }

    /**
     * This list never shows ads.
     */
    override fun showsAds(): Boolean = false

    /**
     * Collects fragment arguments under the keys "ooi_id", "show_preview" and "participant_count".
     */
    class Builder {
        private var ooiId: String? = null
        private var showPreview = false
        private var participantCount = 0
        fun setOoiId(ooiId: String?): Builder {
            this.ooiId = ooiId
            return this
        }

        fun setShowPreview(showPreview: Boolean): Builder {
            this.showPreview = showPreview
            return this
        }

        fun toArguments(): Bundle {
            return Bundle().apply {
                putString("ooi_id", ooiId)
                putBoolean("show_preview", showPreview)
                putInt("participant_count", participantCount)
            }
        }

        fun build(): ChallengeLeaderboardFragment {
            // Arguments are set before the fragment is attached, so they survive when the system
            // recreates it.
            return ChallengeLeaderboardFragment().apply { arguments = toArguments() }
        }
    }

    fun addAdView(): Builder {
        return Builder()
    }

    fun removeLastView() {
        // A refresh is skipped while the fragment is detached or after its state is saved, so no
        // reload starts on a fragment that is not showing.
        if (isDetached || isStateSaved) {
            return
        }
        loader.refresh()
    }

    companion object
}
