/*
 * Lists a challenge's participants page by page. Each page request the pager builds calls loadOoi
 * again, turns the loaded challenge into a list sorted by leaderboard position, and cuts out the
 * window for that offset and count. isValid and createPager read the same ooi_id argument, so a
 * list without it gets no pager.
 */
package com.zendelix.showcase.data.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.PagedResultsResponse
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.viewmodel.PagedSource

/**
 * The leaderboard of the challenge named by the list's arguments (`ooi_id`): the challenge is
 * loaded through the SDK and its participants are listed in leaderboard order.
 */
class ChallengeLeaderboardViewModel(application: Application) : PagedSource<ChallengeParticipant>(application) {

    private val oax = OAX(application)

    override fun isValid(arguments: Bundle?): Boolean = arguments?.getString(ARG_OOI_ID) != null

    override fun createPager(arguments: Bundle?): Pager<ChallengeParticipant>? {
        val id = arguments?.getString(ARG_OOI_ID) ?: return null
        return Pager({ offset, count ->
            object : TransformOptionalRequest<OoiDetailed, PagedResultsResponse<ChallengeParticipant>>(
                oax.contents().loadOoi(id)
            ) {
                override fun to(detailed: OoiDetailed?): PagedResultsResponse<ChallengeParticipant>? {
                    // A null result or an object that is not a Challenge gives a null response,
                    // not an empty page.
                    if (detailed !is Challenge) {
                        return null
                    }
                    val all = listOfNotNull(detailed.challengeParticipant).sortedBy { it.leaderboardPosition }
                    // With offset 100 and count 50, drop and take keep entries 100 to 149 where
                    // they exist, so a list of 120 gives only its last 20.
                    val page = all.drop(offset).take(count)
                    return object : PagedResultsResponse<ChallengeParticipant>() {
                        override fun getResults(): List<ChallengeParticipant> = page
                        // The total is the size of the whole sorted list, not of the page.
                        override fun getTotal(): Int = all.size
                    }
                }
            }
        }, PAGE_SIZE)
    }

    private companion object {
        const val ARG_OOI_ID = "ooi_id"
        const val PAGE_SIZE = 50
    }
}
