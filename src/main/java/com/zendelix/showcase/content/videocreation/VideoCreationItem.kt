/*
 * Shows the paywall dialog for the video-creation feature by handing PaywallDialogFragment a fixed
 * PaywallConfig. The config sets the required feature tier, the header drawable, the title and
 * benefit strings for both tiers, and two analytics events. The class adds no behavior of its own,
 * so everything it shows comes from this config as the base class uses it.
 */
package com.zendelix.showcase.content.videocreation

import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.community.PaywallDialogFragment

class VideoCreationItem : PaywallDialogFragment(
    PaywallDialogFragment.PaywallConfig(
        featureType = PaywallDialogFragment.FeatureType.PRO_AND_PRO_PLUS,
        code = com.zendelix.showcase.R.drawable.flight_3d_video_creation,
        titleRes = com.zendelix.showcase.R.string.videocreation_quickly_create_video,
        proPlusBenefitsRes = listOf(com.zendelix.showcase.R.string.videocreation_publish_youtube_label),
        proPlusTitleRes = com.zendelix.showcase.R.string.videocreation_create_share_heading,
        benefitsRes = arrayListOf(
            com.zendelix.showcase.R.string.videocreation_share_to_social_media_paywall_text,
            com.zendelix.showcase.R.string.videocreation_HD_paywall_text,
            com.zendelix.showcase.R.string.videocreation_photos_music_paywall_text
        ),
        analytics = arrayListOf(
            AnalyticsTracker.AnalyticsEvent.FLIGHT_VIDEO_PRO_PLUS,
            AnalyticsTracker.AnalyticsEvent.FLIGHT_VIDEO_PRO_AND_PRO_PLUS
        ),
    )
) {
    companion object {
        @JvmStatic
        fun create(): VideoCreationItem {
            return VideoCreationItem()
        }
    }
}
