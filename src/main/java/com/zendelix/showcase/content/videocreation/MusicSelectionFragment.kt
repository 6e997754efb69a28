/*
 * Lets the user pick a background track from the video-creation view model's music list and hear a
 * preview of it with a MediaPlayer. The activity-scoped view model supplies the list. A private
 * RecyclerView adapter shows it with an extra "None" entry at the end, and a tap stores the choice
 * in the view model and restarts the preview. The player is created in onCreate and prepared
 * asynchronously on each tap. It is paused and continued across the fragment's lifecycle through
 * the shared resumePreview flag, and released in onDestroy. A LoadingStateView takes the list's
 * place while the data is busy or has failed.
 */
package com.zendelix.showcase.content.videocreation

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.showcase.viewmodel.VideoCreationViewModel
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY
import com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY_MESSAGE
import com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS
import com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS_MESSAGE
import com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE
import com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE_MESSAGE

class MusicSelectionFragment : ModuleFragment(), MediaPlayer.OnPreparedListener {
    private var adapter: MusicAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var loadingStateView: LoadingStateView? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set when playback should start on the next onResume, either because onPause paused a playing
     * preview or because preparation finished while the fragment was not resumed; onResume clears
     * it before starting.
     */
    private var resumePreview = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtained with the activity as scope, so every fragment in the same activity that asks
        // for VideoCreationViewModel this way shares this instance and its selection.
        viewModel = ViewModelProvider(requireActivity()).get(VideoCreationViewModel::class.java)
        mediaPlayer = MediaPlayer()
        // prepareAsync in playMusic reports completion only through onPrepared, so this listener
        // has to be registered before the first tap.
        mediaPlayer?.setOnPreparedListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_flight_video_audio_selection, inflater, container)
            .apply {
                val toolbar: Toolbar = findView(com.zendelix.showcase.R.id.toolbar)
                setupToolbar(toolbar)
                toolbar.title = getString(com.zendelix.showcase.R.string.videocreation_music_heading)
                recyclerView = findView(com.zendelix.showcase.R.id.recycler_view)
                adapter = MusicAdapter()
                // Every tap, including the "None" entry, is stored through selectMusic; playMusic
                // then resets the player, and because "None" has an empty url, choosing it just
                // stops the current preview.
                adapter?.setOnMusicSelectedListener { music ->
                    music?.let {
                        viewModel.selectMusic(music.title, music.name)
                    }
                    playMusic(music)
                }
                recyclerView?.adapter = adapter
                recyclerView?.layoutManager = LinearLayoutManager(requireContext())
                loadingStateView = findView(com.zendelix.showcase.R.id.loading_state)
                onViewAttached(root)
            }.root
    }

    private fun playMusic(music: MediaValue?) {
        // reset returns the player to its idle state, which setDataSource requires, whether the
        // previous track was playing, paused or still preparing.
        mediaPlayer?.reset()
        if (music != null && !music.url.isNullOrEmpty()) {
            try {
                mediaPlayer?.setDataSource(music.url)
                mediaPlayer?.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(requireContext(), getString(com.zendelix.showcase.R.string.unknown_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateLoadingState(LoadingStateView.State.BUSY)
        // Observed with the view's lifecycle; every new emission, including one caused by
        // viewModel.retry, rebuilds the list or switches to the error state.
        viewModel.musicList.observe(viewLifecycleOwner) {
            if (it != null && it.isNotEmpty()) {
                // Extra entry for choosing no music
                val musicPlaceHolderValue = MediaValue.builder().title("None").url("").build()
                adapter?.updateMusic(it + musicPlaceHolderValue, arguments?.getString("text"))
                updateLoadingState(LoadingStateView.State.IDLE)
            } else {
                updateLoadingState(LoadingStateView.State.ERRONEOUS)
            }
        }
    }

    /**
     * Only the IDLE states show the list, and BUSY and ERRONEOUS hide it behind the indicator; the
     * error states also bind the reload button to viewModel.retry.
     */
    private fun updateLoadingState(state: LoadingStateView.State) {
        when (state) {
            IDLE, IDLE_MESSAGE -> {
                loadingStateView?.state = state
                recyclerView?.visibility = View.VISIBLE
            }
            BUSY, BUSY_MESSAGE -> {
                loadingStateView?.state = state
                recyclerView?.visibility = View.GONE
            }
            ERRONEOUS, ERRONEOUS_MESSAGE -> {
                loadingStateView?.state = state
                recyclerView?.visibility = View.GONE
                loadingStateView?.setOnReloadClickListener {
                    viewModel.retry()
                }
            }
            else -> {}
        }
    }

    override fun onPause() {
        super.onPause()
        // The preview is paused while this screen is not in front, and onResume continues it.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            resumePreview = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (resumePreview) {
            resumePreview = false
            mediaPlayer?.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    companion object {
        fun newInstance(musicTitle: String?): MusicSelectionFragment {
            val args = Bundle()
            // A null title becomes "None" so the placeholder entry added in onActivityCreated
            // starts out checked.
            args.putString("text", musicTitle ?: "None")
            val fragment = MusicSelectionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        // If preparation completes after the fragment has left the resumed state, playback is
        // deferred through resumePreview until onResume.
        if (isResumed) {
            mp?.start()
        } else {
            resumePreview = true
        }
    }

    private class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(com.zendelix.showcase.R.id.image)
        val titleView: TextView = itemView.findViewById(com.zendelix.showcase.R.id.text)
    }

    private class MusicAdapter :
        RecyclerView.Adapter<MusicViewHolder>() {
        /**
         * Set by the fragment; receives the tapped entry after the selection has been updated.
         */
        private var callback: ((music: MediaValue?) -> Unit)? = null
        private val items: MutableList<MediaValue> = mutableListOf()
        /**
         * Selection is matched by title, so entries that share a title are all shown checked.
         */
        private var selectedTitle: String? = null
        fun setOnMusicSelectedListener(callback: ((music: MediaValue?) -> Unit)) {
            this.callback = callback
        }

        /**
         * Replaces both the list and the selection and rebinds every row.
         */
        fun updateMusic(music: List<MediaValue>, selectedTitle: String?) {
            items.clear()
            items.addAll(music)
            this.selectedTitle = selectedTitle
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            return MusicViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    com.zendelix.showcase.R.layout.list_item_generic_items_module,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(
            holder: MusicViewHolder,
            position: Int
        ) {
            val music = items[position]
            holder.titleView.text = music.title
            holder.imageView.setImageResource(com.zendelix.showcase.R.drawable.ic_checkmark)
            if (selectedTitle == music.title) {
                holder.imageView.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the titles of checked and
                // unchecked rows line up.
                holder.imageView.visibility = View.INVISIBLE
            }
            // Moves the checkmark by redrawing all rows before telling the fragment, which then
            // stores the choice and plays the preview.
            holder.itemView.setOnClickListener {
                selectedTitle = music.title
                notifyDataSetChanged()
                callback?.invoke(music)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Assigned in onCreate; the view callbacks and observers that use it must not run before that.
     */
    private lateinit var viewModel: VideoCreationViewModel
}
