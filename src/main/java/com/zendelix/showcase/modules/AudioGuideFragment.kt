/*
 * Runs the audio guide screen: a switch starts or stops the foreground AudioGuideService, and a
 * child fragment lists nearby items supplied by AudioGuideViewModel. The fragment binds to the
 * service between onStart and onStop and registers itself as a listener, so playback-state
 * callbacks keep the switch checked state in step with the service. Picking a nearby item queues
 * it on the player controller if playback is already running. Otherwise the item is held as
 * pending, playback is enabled, and the item is played on the next playback-state callback.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.Player
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.viewmodel.AudioGuideViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.audioguide.NearbyAudioGuideFragment
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayerController
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.content.audioguide.ui.AudioControllerView
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

/**
 * Acts as the listener for the switch, the nearby list, service playback state and snippet clicks,
 * so every interaction is routed back through this one instance.
 */
class AudioGuideFragment : ModuleFragment(), CompoundButton.OnCheckedChangeListener,
        NearbyAudioGuideFragment.Listener, AudioGuidePlayerController.AudioGuidePlayerListener,
        SnippetListFragment.ItemClickListener {
    private var switchActive: SwitchCompat? = null
    private var contentLayout: ConstraintLayout? = null
    private var contentView: AudioControllerView? = null
    private var titleView: TextView? = null
    private lateinit var viewModel: AudioGuideViewModel
    private var audioGuideService: AudioGuideService? = null

    private var player: AudioGuidePlayerController? = null
    // played as soon as the playback has been started
    private var pendingItem: OoiDetailed? = null

    /**
     * Expects the service's binder to be AudioGuideService.ServiceBinder, and subscribes to
     * playback events as soon as the connection is made.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            audioGuideService = (service as AudioGuideService.ServiceBinder).service
            audioGuideService?.addListener(this@AudioGuideFragment)
        }

        // Android calls this when the service connection is lost, not on a normal unbind. Clearing
        // the reference makes setPlaybackEnabled treat the service as not playing.
        override fun onServiceDisconnected(className: ComponentName) {
            if (null != audioGuideService) {
                audioGuideService?.removeListener(this@AudioGuideFragment)
            }
            audioGuideService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AudioGuideViewModel::class.java)
        // The controller is created once per fragment instance, so it outlives view recreation,
        // unlike the view fields.
        player = AudioGuidePlayerController.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        AnalyticsTracker.trackScreen(null, this)
        val binder = ViewBinder.inflate(R.layout.fragment_audio_guide, inflater, container)
        val toolbar = binder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(getString(R.string.audio_guide))

        switchActive = binder.findView(R.id.switch_active)
        // The initial state is set before the listener is attached, so restoring the switch does
        // not itself start or stop the service.
        switchActive?.isChecked = AudioGuidePlayer2(requireContext()).isEnabled()
        switchActive?.setOnCheckedChangeListener(this)

        titleView = binder.findView(R.id.current_playing_title)

        contentLayout = binder.findView(R.id.audio_guide_content)
        // The controller view is built only when the content layout exists in the inflated layout.
        contentLayout?.let {
            contentView = AudioControllerView(requireContext(), it, AudioControllerView.PlayerType.REMOTE_ONLY)
        }

        onViewAttached(binder.findView(R.id.fragment_container))

        return binder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed. Each
        // emission rebuilds the nearby list.
        viewModel.nearbyItems.observe(viewLifecycleOwner, Observer { items -> showNearbyList(items) })
    }

    private fun showNearbyList(items: List<String>?) {
        val context = context
        // get location only if items are empty
        val location = if (items != null && items.isEmpty()) LocationUtils.getLastKnownLocation(context) else null
        val showNotInRegionMessage = location != null && BoundingBoxUtils.isOutsideProjectRegion(context,
                LocationConverter.toApiLocation(location))

        // For example, an empty list with a last location outside the region gives
        // alert_not_in_project_region. An empty list with no known location gives
        // audio_guide_nearby_empty_message.
        val messageRes: Int = if (showNotInRegionMessage) R.string.alert_not_in_project_region
            else R.string.audio_guide_nearby_empty_message
        val emptyViewConfiguration = EmptyViewConfiguration.builder()
                .setImageRes(R.drawable.lists_empty)
                .setText(requireContext().getString(R.string.nothing_found_title))
                .setHint(requireContext().getString(messageRes))
                .build()

        val nearbyFragment = NearbyAudioGuideFragment.Builder()
                .setItems(items)
                .setEmptyViewConfiguration(emptyViewConfiguration)
                .build()
        nearbyFragment.setListener(this)
        // Replacing under a fixed tag swaps out the previous nearby fragment on each update
        // instead of stacking a new one.
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, nearbyFragment, "item_snippets_nearby_fragment")
                .commit()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setPlaybackEnabled(isChecked)
    }

    override fun onStart() {
        super.onStart()
        bindAudioGuideService()
    }

    override fun onStop() {
        unbindAudioGuideService()
        super.onStop()
    }

    private fun bindAudioGuideService() {
        if (activity != null) {
            val serviceIntent = Intent(activity, AudioGuideService::class.java)
            activity?.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindAudioGuideService() {
        if (activity != null) {
            activity?.unbindService(serviceConnection)
            // unbindService does not trigger onServiceDisconnected, so the listener is removed and
            // the reference cleared here explicitly.
            audioGuideService?.removeListener(this)
            audioGuideService = null
        }
    }

    private fun setPlaybackEnabled(enabled: Boolean) {
        if (activity == null) {
            return
        }
        // When the service is not bound, isPlaying is null and never equals enabled, so the
        // request goes through. For example, a bound service that is playing plus enabled=true
        // returns early.
        val isServiceWorkingProperly = audioGuideService?.isPlaying == enabled
        if (isServiceWorkingProperly) {
            return
        }
        if (!enabled) {
            AppLogger.log("service stopped by user")
            val stopIntent = Intent(activity, AudioGuideService::class.java)
            stopIntent.action = "action_audio_guide_stop"
            // The stop request is sent as a start command carrying the stop action, and the
            // service reacts to that action.
            ContextCompat.startForegroundService(requireActivity(), stopIntent)
        } else {
            // Without location permission or with location turned off, no start intent is sent
            // from here.
            if (LocationUtils.hasLocationPermission(this) && LocationUtils
                            .isLocationEnabled(requireContext())) {
                startAudioGuideService()
            }
        }
    }

    private fun startAudioGuideService() {
        if (activity == null) {
            return
        }
        AppLogger.log("service started by user")
        val startServiceIntent = Intent(requireActivity(), AudioGuideService::class.java)
        startServiceIntent.action = "action_audio_guide_start"
        ContextCompat.startForegroundService(requireActivity(), startServiceIntent)
    }

    /**
     * No-op: loading state is not shown on this screen.
     */
    override fun onLoadingChanged(loading: Boolean) {

    }

    override fun onPlaybackStateChanged(playing: Boolean) {
        // Setting isChecked fires onCheckedChanged, so setPlaybackEnabled runs again. It returns
        // early only when the bound service's isPlaying already equals the new value.
        switchActive?.isChecked = playing
        if (playing) {
            AnalyticsTracker.enableTracking()
        } else {
            AnalyticsTracker.disableTracking()
        }
        // The pending item is consumed on the first state callback after it was stored, whatever
        // the value of playing, and then cleared so it plays once.
        pendingItem?.let{
            player?.play(it)
            pendingItem = null
        }
    }

    /**
     * No-op: prepared items need no handling here.
     */
    override fun onItemPrepared(player: Player?, detailed: OoiDetailed?) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Starts the service only if the permission result is accepted and location is on.
        // Otherwise unchecking the switch also runs the stop path through onCheckedChanged.
        if (LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions, grantResults) && LocationUtils.isLocationEnabled(requireContext())) {
            startAudioGuideService()
        } else {
            switchActive?.isChecked = false
        }
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    override fun onItemSelected(fragment: NearbyAudioGuideFragment, item: OoiDetailed) {
        // A null controller counts as not playing, so the item becomes pending instead.
        if (player?.isPlaying == true) {
            player?.addItem(item)
        } else {
            pendingItem = item
            setPlaybackEnabled(true)
        }

    }

    companion object {
        @JvmStatic
        fun create(): AudioGuideFragment {
            return AudioGuideFragment()
        }
    }
}
