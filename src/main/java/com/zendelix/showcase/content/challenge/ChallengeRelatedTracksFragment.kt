/*
 * Shows the tracks a participant added to a challenge and the tracks that were rejected, as two
 * nested galleries. The challenge id comes from the "ooi_id" argument that newInstance sets.
 * onCreate reads it, and onActivityCreated starts observing the view model's challenge for that
 * id. Each emission goes through onChanged and setChallenge to bindTracks, which replaces both
 * galleries in one child transaction and toggles the divider. Snippet clicks and the rejected
 * gallery's button are routed back here through the listener interfaces.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ChallengesViewModel
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

/**
 * Lists the added and rejected tracks of a challenge.
 */
class ChallengeRelatedTracksFragment : ModuleFragment(), Observer<Challenge?>, SnippetListFragment.ItemClickListener, OoiSnippetsGalleryFragment.GalleryActionListener {

    /**
     * Set in onCreate from the "ooi_id" argument and used later in onActivityCreated, so onCreate
     * must run first.
     */
    private lateinit var challengeId: String
    private lateinit var viewModel: ChallengesViewModel
    private lateinit var imageCache: OoiFormatter
    private lateinit var challengeHelper: ChallengeGoalFormatter
    /**
     * Nullable because it only exists between onCreateView and view destruction; bindTracks
     * reaches it with a safe call.
     */
    private var dividerView: DividerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast with an IllegalArgumentException if the fragment was created without
        // newInstance or without the id.
        challengeId = requireNotNull(arguments?.getString("ooi_id")) {
            "Must not be started without ooiId argument"
        }

        // Scoped to this fragment, so the view model survives configuration changes together with
        // it.
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)

        imageCache = OoiFormatter.create(requireContext())
        challengeHelper = ChallengeGoalFormatter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_challenge_related_tracks_module, inflater, container)

        setupToolbar(viewBinder.findView<Toolbar>(R.id.toolbar))

        val layout: LinearLayout = viewBinder.findView(R.id.challenge_track_content_container)
        dividerView = viewBinder.findView(R.id.divider)

        val root = viewBinder.root
        onViewAttached(layout)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to the view lifecycle, so the observer detaches when the view is destroyed and is
        // attached again for a new view.
        viewModel.getChallenge(challengeId).observe(viewLifecycleOwner, this)
    }

    override fun onChanged(challenge: Challenge?) {
        setChallenge(challenge)
    }

    private fun bindTracks(challenge: Challenge?) {
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()

        // Replace, rather than add, so each new challenge emission swaps out the previous gallery
        // instead of stacking another one in the container.
        transaction.replace(
                R.id.challenge_qualified_tracks_container,
                OoiSnippetsGalleryFragment.newBuilder()
                        .setAutoHideIfEmpty(true)
                        .setUseLargeHeaderPadding(true)
                        .setArgumentsFactory(
                                buildSnippetList(
                                        CollectionUtils.asIdList(
                                                challenge?.challengeParticipant?.addedTracks?.toList()
                                        )
                                )
                        )
                        .build(),
                "qualified_tracks_fragment"
        )

        // Only touched when invalidTracks is non-null; a null list leaves the divider at its
        // previous visibility.
        challenge?.challengeParticipant?.invalidTracks?.let {
            dividerView?.visibility = if (it.size > 0) View.VISIBLE else View.GONE
        }

        // This gallery shows a button; its action reaches onActionRequested, which opens the
        // disqualified-tracks help page.
        transaction.replace(
                R.id.my_challenges_disqualified_tracks_container,
                OoiSnippetsGalleryFragment.newBuilder()
                        .setTitle(getString(com.zendelix.showcase.R.string.challenges_otherRejectedTracks))
                        .setShowAllButtonTextResId(com.zendelix.showcase.R.string.help_title)
                        .setShowButton(true)
                        .setAutoHideIfEmpty(true)
                        .setUseLargeHeaderPadding(true)
                        .setArgumentsFactory(
                                buildSnippetList(
                                        CollectionUtils.asIdList(
                                                challenge?.challengeParticipant?.invalidTracks?.toList()
                                        )
                                )
                        )
                        .build(),
                "disqualified_tracks_fragment"
        )

        // When the fragment is detached the transaction is never committed and is simply dropped.
        // Allowing state loss avoids an exception if the state was already saved, but the change
        // may then be lost on restore.
        if (FragmentUtils.isAttached(this)) {
            transaction.commitAllowingStateLoss()
        }
    }

    private fun buildSnippetList(ids: List<String>): SnippetListFragment.Builder {

        return SnippetListFragment.builder()
                .setSnippetIds(ids)
                .setShowTitles(false)
                .setShowCopyrights(false)
                .setFlags(true, false)
                .setAutoHideIfEmpty(false)
                .setOrientation(LinearLayoutManager.VERTICAL)
    }

    /**
     * Public entry point that rebinds both galleries immediately; the observer also calls it.
     */
    fun setChallenge(challenge: Challenge?) {
        bindTracks(challenge)
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    override fun onActionRequested(gallery: OoiSnippetsGalleryFragment) {
        NavigationActions.showKnowledgePage(
                this,
                KnowledgePageFragment.Config(NavigationActions.HelpPage.CHALLENGES_DISQUALIFIED_TRACKS, KnowledgePageFragment.PageAction.CLOSE)
        )
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeRelatedTracksFragment {
            val arguments = Bundle()
            // The module title resource is stored next to the id, under its own key.
            arguments.putInt("module_title_id", com.zendelix.showcase.R.string.challenges_tracks)
            arguments.putString("ooi_id", ooiId)

            val fragment = ChallengeRelatedTracksFragment()
            fragment.arguments = arguments

            return fragment
        }
    }

}
