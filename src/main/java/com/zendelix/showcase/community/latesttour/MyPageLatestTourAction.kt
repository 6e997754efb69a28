/*
 * Each constant stands for one step from My Page, and open carries it out. The first two open the
 * planner or the recorder whatever is passed. The other six act on the given tour or track and do
 * nothing when it is null. Starting navigation and using as a template go ahead only for tours and
 * tracks.
 */
package com.zendelix.showcase.community.latesttour

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OoiShareDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.EditTourFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.TrackEditFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorder

/**
 * What the user can do with My Page's latest tour or track.
 */
enum class MyPageLatestTourAction {
    NAVIGATE_TO_TOUR_PLANNER,
    NAVIGATE_TO_TRACK_RECORDER,
    OPEN_OOI,
    EDIT_TRACK,
    EDIT_TOUR,
    SHARE_OOI,
    START_NAVIGATION,
    USE_AS_TEMPLATE;

    /**
     * Opens the screen of the action on My Page's navigation; the actions on the tour do nothing
     * without it.
     */
    fun open(fragment: MyPageModule, detailed: OoiDetailed?) {
        // Without a navigation delegate nothing opens, not even the planner or the recorder.
        val navigator = fragment.navigationDelegate ?: return
        val context = fragment.requireContext()

        when (this) {
            NAVIGATE_TO_TOUR_PLANNER -> NavigationActions.openRoutePlanner(fragment)
            // A recorder already on the back stack is brought back instead of stacking a second
            // one. A new one is pushed only when popToTag answers false.
            NAVIGATE_TO_TRACK_RECORDER -> if (!navigator.popToTag("track_recorder")) {
                navigator.navigateTo(TrackRecorderModuleFragment.newInstance(context), null)
            }
            OPEN_OOI -> detailed?.let { navigator.navigateTo(OoiDetailFragment.newInstance(it.id, it.type), null) }
            EDIT_TRACK -> detailed?.let { navigator.navigateTo(TrackEditFragment.newInstance(it.id, TrackEditFragment.Origin.EDIT_TRACK), null) }
            EDIT_TOUR -> detailed?.let { navigator.navigateTo(EditTourFragment.newInstance(it.id, EditTourFragment.Origin.EDIT_TOUR), null) }
            // Sharing opens a dialog over My Page rather than a new screen.
            SHARE_OOI -> detailed?.let { fragment.showDialog(OoiShareDialogFragment.create(it.id, it.title), null) }
            // Objects of any other type do nothing for these two actions.
            START_NAVIGATION, USE_AS_TEMPLATE -> detailed?.takeIf { it.type == OoiType.TOUR || it.type == OoiType.TRACK }?.let {
                // Both actions open the recorder with the object's id as template; they differ
                // only in the mode passed.
                val mode = if (this == START_NAVIGATION) TrackRecorder.TemplateMode.NAVIGATION else TrackRecorder.TemplateMode.TEMPLATE
                navigator.navigateTo(TrackRecorderModuleFragment.newInstance(context, templateMode = mode, tempLateId = it.id), null)
            }
        }
    }
}
