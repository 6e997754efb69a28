/*
 * Checks the user in at challenge points of interest as location updates arrive, and posts a
 * notification when a check-in succeeds. The first location update loads challenges, keeps those
 * that are not completed and still have uncollected points, and builds a ChallengeTracker from
 * those points. Later updates reuse that tracker and the cached challenges list until a repository
 * broadcast calls release, so the next update reloads. The receiver is registered in
 * onStartTracking and unregistered in onStopTracking. A non-null check-in result triggers a
 * repository sync, then the notification.
 */
package com.zendelix.showcase.content.challenges.tracking

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.framework.util.SingletonHolderBase
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.chain
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.geo.RepositoryUtils
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

/**
 * A controller for tracking active [Challenge]s.
 */
class ChallengeTrackingController(context: Context) :
    DataCollector.CollectorListener, ChallengeTracker.ChallengeTrackerListener {

    /**
     * A local broadcast receiver for Repository [Challenge] creations/updates/deletions
     */
    val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any challenge create, update or delete broadcast with an action drops the tracker, so
        // the next location update rebuilds it from fresh data.
        override fun onReceive(context: Context, intent: Intent) {
            intent.action ?: return
            release()
        }
    }
    private val context: Context
    private val updateFilters: Array<IntentFilter>

    /**
     * Refilled on every reload and reused for check-ins while the tracker exists.
     */
    private var challenges: MutableList<Challenge> = ArrayList()
    /**
     * Null means nothing is loaded yet or the data was released; loadChallenges2 uses this to pick
     * its path.
     */
    private var tracker: ChallengeTracker? = null

    /**
     * Clear the current [ChallengeTracker] set of [Challenge] POIs.
     */
    fun release() {
        tracker?.also {
            it.stop()

        }

        tracker = null
    }

    /**
     * Load the not yet completed challenges from the repository and initialize the
     * [ChallengeTracker]. If other ongoing challenges are already tracked,
     * it tries to check-in in those challenges with the given apiLocation.
     */
    fun loadChallenges2(apiLocation: ApiLocation): BaseRequest<Challenge> {
        // Fast path: with an existing tracker, only the nearby ids are computed and checked in,
        // with no repository load.
        return tracker?.let { tracker ->
            checkInPois(
                tracker.nearbyChallengeIds(apiLocation),
                challenges,
                apiLocation
            )
        } ?: run {
            val helper = ChallengeGoalFormatter(context)
            val manager = RepositoryManager.instance(context)
            val request = manager.challenges.loadChallenges(
                ChallengesRepositoryQuery.builder().build()
            )

            request.chain { ooiList ->
                val pois: MutableList<OoiSnippet> = ArrayList()
                // Cleared before refilling, so challenges that are no longer eligible are not
                // reused for check-ins.
                challenges.clear()
                ooiList.forEach { challenge ->
                    if (!helper.isCompleted(challenge)) {
                        challenge.challengeParticipant?.goal?.collectingPois?.let { goal ->
                            if (goal.isNotEmpty()) {
                                // Points already collected according to progress are removed.
                                // Example: goal points a, b, c with a collected leaves b and c,
                                // and the challenge is kept.
                                val existing = helper.collectedIds(challenge.challengeParticipant.progress)
                                val newPois = challenge.challengeParticipant.goal.collectingPois
                                    .filter { poi -> !existing.contains(poi.id) }

                                if (newPois.isNotEmpty()) {
                                    challenges.add(challenge)
                                    pois.addAll(newPois)
                                }
                            }
                        }
                    }
                }

                // With no uncollected points no tracker is created, so tracker stays null and
                // every later location update reloads the challenges.
                if (pois.isNotEmpty()) {
                    ChallengeTracker.create(context).also {
                        tracker = it
                        it.addListener(this@ChallengeTrackingController)
                        it.setPois(pois)
                    }
                    ResultRequest(tracker?.nearbyChallengeIds(apiLocation))
                } else ResultRequest(emptyList())

            }.chain { ids ->
                checkInPois(ids, challenges, apiLocation)
            }
        }
    }

    /**
     * Check-in the given challenge POIs.
     */
    fun checkInPois(
        ids: List<String>?,
        challenges: List<Challenge>,
        apiLocation: ApiLocation
    ): BaseRequest<Challenge> {
        // A null or empty id list yields a null result, which refreshChallenge ignores.
        if (ids.isNullOrEmpty()) {
            return ResultRequest<Challenge>(null)
        }

        val pairs: MutableList<Pair<Challenge, List<OoiSnippet>?>> = ArrayList()
        // Each challenge is paired with its goal points whose ids are in ids. Example: points x, y
        // with ids [y] gives the pair (challenge, [y]); challenges with no match are left out.
        challenges.forEach { challenge ->
            val pois = challenge.goal.collectingPois?.filter { poi ->
                ids.contains(poi.id)
            }
            if (!pois.isNullOrEmpty()) {
                pairs.add(Pair(challenge, pois))
            }
        }

        val manager = RepositoryManager.instance(context)
        return manager.challenges.tryPoiCheckin(pairs, apiLocation)
    }

    private fun showNotification(challenge: Challenge) {
        // Tapping the notification opens the challenge's view; auto-cancel removes it after the
        // tap.
        val builder = NotificationCompat.Builder(context, context.getString(com.zendelix.showcase.R.string.notification_channel_other_id))
                .setSmallIcon(R.drawable.ic_challenges_24dp)
                .setContentTitle(TextBuilder.from(context, com.zendelix.showcase.R.string.challenges_notification_poi_title).replace("{title}", challenge.title).build())
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        0,
                        IntentFactory.createOoiViewIntent(context, challenge.id),
                        PendingIntent.FLAG_UPDATE_CURRENT
                ))
                .setContentText(TextBuilder.from(context, com.zendelix.showcase.R.string.challenges_notification_poi_body)
                        .replace("{progress}", ChallengeGoalFormatter(context).formatChallenge(challenge))
                        .replace("{challenge_title}", challenge.title)
                        .build())
                .setAutoCancel(true)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(67581, builder.build())
    }

    // CollectorListener

    override fun onDataUpdated(data: DataCollectorBundle) {
        // no impl
    }

    override fun onStateChanged(previous: DataCollector.CollectorState, current: DataCollector.CollectorState) {
        // no impl
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Only the first location of the batch is used; an empty batch does nothing.
        val location: Location = locations.firstOrNull() ?: return
        val apiLocation = LocationConverter.toApiLocation(location)

        // The check-in runs asynchronously; its resulting challenge is passed to refreshChallenge.
        loadChallenges2(apiLocation).async { challenge ->
            refreshChallenge(this, challenge)
        }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // no impl
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // no impl
    }

    /**
     * The same receiver is registered once per filter, covering challenge updates, creations and
     * deletions.
     */
    override fun onStartTracking() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        for (updateFilter in updateFilters) {
            broadcastManager.registerReceiver(updateReceiver, updateFilter)
        }
    }

    override fun onStopTracking() {
        // One unregister call removes the receiver from all three filters.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver)
    }

    /**
     * The companion supplies the shared instance, built through the Context constructor.
     */
    companion object : SingletonHolderBase<ChallengeTrackingController, Context>(::ChallengeTrackingController) {
        /**
         * Syncs the challenges repository and shows a notification for [challenge]
         * when the sync completes without error.
         */
        private fun refreshChallenge(controller: ChallengeTrackingController, challenge: Challenge?) {
            if (challenge == null) {
                return
            }

            // The sync uses the controller's own context, not the one from the broadcast or the
            // caller.
            val manager = RepositoryManager.instance(controller.context)

            // A notification is shown only when the sync reports no error.
            RepositoryUtils.sync(manager, null, Repository.Type.CHALLENGES) { error ->
                if (error == null) {
                    controller.showNotification(challenge)
                }
            }
        }
    }

    init {
        this.context = context
        val filters = ArrayList<IntentFilter>()
        // Three filters for the challenges repository, one each for update, create and delete
        // broadcasts, each built with "*" as its second argument.
        filters.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"))
        filters.add(Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"))
        filters.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"))

        updateFilters = filters.toTypedArray()
    }
}
