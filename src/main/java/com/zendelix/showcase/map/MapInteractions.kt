package com.zendelix.showcase.map

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Shows the detailed object; with [autoCamera] the camera moves to it first and [callback] runs
 * when it arrives (or the move is cancelled), else [callback] runs at once.
 */
fun MapBoxFragment.MapInteraction.showDetailedMarkerWithCallback(
    detailed: OoiDetailed,
    autoCamera: Boolean,
    callback: (MapBoxFragment.MapInteraction, Boolean) -> Unit,
) {
    if (autoCamera) {
        // The cancelled flag of the camera move is passed on, so the caller can tell an arrival
        // from an interrupted move.
        showDetailed(detailed, true) { mapInteraction, cancelled -> callback(mapInteraction, cancelled) }
    } else {
        // Runs before this function returns, with cancelled false.
        callback(this, false)
    }
}

/**
 * Shows the snippet; with [animateCamera] the camera moves to it first and [callback] runs when it
 * arrives (or the move is cancelled), else [callback] runs at once.
 */
fun MapBoxFragment.MapInteraction.showSnippetMarkerWithCallback(
    snippet: OoiSnippet,
    animateCamera: Boolean,
    callback: (MapBoxFragment.MapInteraction, Boolean) -> Unit,
) {
    if (animateCamera) {
        showSnippet(snippet, true) { mapInteraction, cancelled -> callback(mapInteraction, cancelled) }
    } else {
        callback(this, false)
    }
}
