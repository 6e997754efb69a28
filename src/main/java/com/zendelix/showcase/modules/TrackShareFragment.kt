/*
 * Lets the user share an item's images or start a 3D flight video for it, using an item and its
 * images that newInstance stores in the arguments. onCreateView wires the share button and, when a
 * resource flag allows flight video, shows the 3D flight views and observes the user so the
 * button's icon and click handler follow membership. A click on that button checks connectivity,
 * then membership, then a settings flag, and then offers the video creation item, opens an
 * onboarding knowledge page or navigates to VideoCreationFragment. The knowledge page reports back
 * through the Listener callbacks, which set the flag or continue to the same navigation.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.NetworkUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.content.videocreation.VideoCreationItem
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.KnowledgePageSliderFragment
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.geo.MembershipUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

class TrackShareFragment : ModuleFragment(), KnowledgePageSliderFragment.Listener {
    /**
     * These view references are set in onCreateView and are null before it runs;
     * updateProButtonIcon reads the button through safe calls.
     */
    private var create3dFlightButton: StandardButton? = null
    private var flightLabel: TextView? = null
    private var flightImage: ImageView? = null
    private var shareButton: StandardButton? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsTracker.trackScreen(null, this)
        val viewBinder = ViewBinder.inflate(R.layout.fragment_end_track_share, inflater, container)
        val toolbar: Toolbar = viewBinder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(getString(NavigationR.string.track_saveDialog_title))
        flightLabel = viewBinder.findView(R.id.text_3d_flight)
        flightImage = viewBinder.findView(R.id.image_3d_flight)
        create3dFlightButton = viewBinder.findView(R.id.button_create_3d_flight)
        // When the flag is false, the three 3D flight views are hidden and no user observer is
        // registered, so the button never receives a click listener.
        if (!resources.getBoolean(NavigationR.bool.flight_video__enabled)) {
            create3dFlightButton?.setVisibility(View.GONE)
            flightImage?.setVisibility(View.GONE)
            flightLabel?.setVisibility(View.GONE)
        } else {
            create3dFlightButton?.setVisibility(View.VISIBLE)
            flightImage?.setVisibility(View.VISIBLE)
            flightLabel?.setVisibility(View.VISIBLE)
            // The 3D flight button gets its click listener only inside updateProButtonIcon, so it
            // does nothing until this observer first calls back.
            FragmentLauncher.observeUser(this) { user -> updateProButtonIcon(user) }
        }
        shareButton = viewBinder.findView(R.id.button_share)
        shareButton?.setOnClickListener(View.OnClickListener { v -> shareOoi(v) })
        onViewAttached(viewBinder.getRoot())
        return viewBinder.getRoot()
    }

    private fun shareOoi(view: View) {
        val context: Context? = getContext()
        if (!NetworkUtils.isOnline(context)) {
            Toast.makeText(context, NavigationR.string.alert_sharing_online, Toast.LENGTH_SHORT).show()
        }
        if (getArguments() != null) {
            val ooi: OoiSnippet? = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
            val images: List<Image>? = BundleUtils.getImages(arguments, "images")
            // Both arguments must be read back successfully; if either is missing, the method
            // returns without navigating.
            if (ooi == null || images == null) return
            NavigationActions.showSnippetImages(this, ooi, images)
        }
    }

    private fun updateProButtonIcon(user: User?) {
        // A null user or membership yields false, because each safe-call chain then compares null
        // with true.
        val isProUser: Boolean = user?.membership?.isProUser == true || user?.membership?.let { MembershipUtils.hasValidMembership(it) } == true
        if (isProUser) {
            create3dFlightButton?.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_checked_white_24dp),
                    null, null, null)
        } else {
            create3dFlightButton?.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_white_24dp),
                    null, null, null)
        }
        // Each callback replaces the previous listener, so a click always uses the user from the
        // latest callback.
        create3dFlightButton?.setOnClickListener(View.OnClickListener { onCreate3dFlightClicked(it, user) })
    }

    override fun onDialogClosed(fragment: KnowledgePageSliderFragment) {
        if ("dialog_onboarding" == fragment.tag)
            // Once this flag is stored, later clicks skip the onboarding page and go straight to
            // onAddClicked.
            SettingsStore(requireContext()).setFlag("flight_3d_video_creation")
    }

    override fun onFeatureRequested(fragment: KnowledgePageSliderFragment) {
        if ("dialog_onboarding" == fragment.tag) {
            // Requesting the feature from the onboarding page continues to the same navigation as
            // a user who has already seen onboarding.
            onAddClicked()
        }
    }

    private fun onCreate3dFlightClicked(view: View, user: User?) {
        val context: Context = requireContext()
        val hasInternet: Boolean = NetworkUtils.isOnline(context)
        if (!hasInternet) {
            Toast.makeText(context, NavigationR.string.alert_offline_text, Toast.LENGTH_SHORT).show()
            return
        }
        // This is true only for a non-null membership whose pro flag is false and which
        // MembershipUtils rejects. With a null user, both sides compare null with a Boolean and
        // give false, so the code falls through to onboarding or navigation.
        val isProFeature: Boolean = user?.membership?.isProUser == false && user?.membership?.let { !MembershipUtils.hasValidMembership(it) } == true
        if (isProFeature) {
            showDialog(VideoCreationItem(), null)
            return

        }
        // Without arguments the click does nothing after the connectivity and membership checks.
        getArguments()?.let {
            // The onboarding knowledge page opens only while this flag reads false. onDialogClosed
            // sets it when that page, tagged "dialog_onboarding", is closed.
            val isFeatureTool: Boolean = SettingsStore(requireContext()).getBoolean("flight_3d_video_creation")
            if (!isFeatureTool) {
                NavigationActions.showKnowledgePage(this,
                        KnowledgePageFragment.Config(NavigationActions.HelpPage.FLIGHT_3D_VIDEOS, KnowledgePageFragment.PageAction.OPEN_FEATURE),
                        "dialog_onboarding")
            } else {
                onAddClicked()
            }
        }
    }

    private fun onAddClicked() {
        // The id, type and title passed on come from the snippet stored by newInstance; the method
        // returns quietly if none can be read.
        val ooi: OoiSnippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet") ?: return
        navigationDelegate.navigateTo(VideoCreationFragment.newInstance(ooi.id, ooi.type, ooi.title), null)
    }

    companion object {
        fun newInstance(ooiDetailed: OoiDetailed): TrackShareFragment {
            val args = Bundle()
            // The detailed item is stored under the snippet key that shareOoi and onAddClicked
            // read with getOoiSnippet, and its images go under a separate key.
            BundleUtils.put(args, "ooi_snippet", ooiDetailed)
            BundleUtils.put(args, "images", ooiDetailed.images)
            val fragment = TrackShareFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
