/*
 * Hosts the leaderboard of one challenge inside a container layout with a toolbar, and opens an
 * author's page when a participant is tapped. onCreate reads the challenge id from the arguments
 * that newInstance writes, and onCreateView embeds a ChallengeLeaderboardFragment for that id as a
 * child fragment.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

class ChallengeLeaderboardHostFragment : ModuleFragment(), ChallengeLeaderboardListener {

    private lateinit var challengeId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is required: without an "ooi_id" argument creation fails here, so instances
        // should come from newInstance.
        challengeId = arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))

        // The tag lookup keeps a recreated view from adding a second leaderboard when the child
        // fragment manager has already restored the existing one.
        if (FragmentUtils.isAttached(this) && childFragmentManager.findFragmentByTag("challenge_leaderboard_fragment") == null) {
            val fragment = ChallengeLeaderboardFragment().addAdView().setOoiId(challengeId).setShowPreview(false).build()
            childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, "challenge_leaderboard_fragment").commit()
        }

        onViewAttached(viewBinder.root)
        return viewBinder.root
    }

    override fun onParticipantClick(leaderboard: ChallengeLeaderboardFragment?, item: ChallengeParticipant, author: Author) {
        // When the leaderboard reference is null, no shared elements are passed for the
        // transition.
        NavigationActions.showAuthor(this, author, item.id, leaderboard?.getSharedElements(item))
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeLeaderboardHostFragment {
            val arguments = Bundle().apply {
                // The title string resource goes under "module_title_id", next to the id that
                // onCreate reads back.
                putInt("module_title_id", com.zendelix.showcase.R.string.challenge_leaderboard)
                putString("ooi_id", ooiId)
            }
            return ChallengeLeaderboardHostFragment().apply { this.arguments = arguments }
        }
    }
}
