package com.zendelix.showcase.content.audioguide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.framework.BaseFragment

/**
 * The audio guide items near the user (their ids come from the audio guide's view model), loaded
 * through the SDK, each as a snippet with a play button; a tap on the button hands the item to the
 * [Listener]. Without items it shows the empty configuration's text and hint.
 */
class NearbyAudioGuideFragment : BaseFragment() {

    interface Listener {
        fun onItemSelected(fragment: NearbyAudioGuideFragment, item: OoiDetailed)
    }

    class Builder {
        private var items: List<String>? = null
        private var emptyViewConfiguration: EmptyViewConfiguration? = null

        fun setItems(items: List<String>?): Builder = apply { this.items = items }

        fun setEmptyViewConfiguration(configuration: EmptyViewConfiguration?): Builder =
            apply { emptyViewConfiguration = configuration }

        fun build(): NearbyAudioGuideFragment = NearbyAudioGuideFragment().apply {
            arguments = Bundle().apply {
                // The bundle stores only an ArrayList, hence the copy; null items stay null and
                // show the empty text.
                putStringArrayList(ARG_ITEMS, items?.let { ArrayList(it) })
                // The configuration must be Parcelable; null is stored as null.
                putParcelable(ARG_EMPTY, emptyViewConfiguration)
            }
        }
    }

    private var listener: Listener? = null

    /**
     * Made on first use in onCreateView, so oa() is only called once the view is being created.
     */
    private val adapter by lazy {
        AudioGuideAdapter(this).apply {
            setOax(oa())
            // A tap on an item's play button hands it to the listener; a tap on the item opens it.
            setContentComparator(object : AudioGuideAdapter.OnItemClickListener {
                override fun onItemClick(ooiDetailed: OoiDetailed) {
                    listener?.onItemSelected(this@NearbyAudioGuideFragment, ooiDetailed)
                }
            })
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        root.findViewById<View>(R.id.toolbar).visibility = View.GONE
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // Missing arguments count as no items.
        val ids = arguments?.getStringArrayList(ARG_ITEMS).orEmpty()
        if (ids.isEmpty()) {
            val empty = arguments?.getParcelable<EmptyViewConfiguration>(ARG_EMPTY)
            root.findViewById<TextView>(R.id.plain_list_message).apply {
                visibility = View.VISIBLE
                // Only the parts present are joined, one per line; with neither, the message is
                // visible but empty.
                text = listOfNotNull(empty?.text, empty?.hint).joinToString("\n")
            }
        } else {
            load(ids)
        }
        return root
    }

    /**
     * Loads every id at once and shows the list only after the last answer.
     */
    private fun load(ids: List<String>) {
        // Results keep the order of the ids, whatever order the answers arrive in.
        val loaded = arrayOfNulls<OoiDetailed>(ids.size)
        var answered = 0
        ids.forEachIndexed { index, id ->
            oa().contents().loadOoi(id).async { detailed ->
                loaded[index] = detailed
                // Every answer counts, a null one too, so the list still appears when some fail;
                // failed items are dropped.
                answered++
                if (answered == ids.size && view != null) {
                    adapter.setItems(loaded.filterNotNull())
                }
            }
        }
    }

    companion object {
        private const val ARG_ITEMS = "items"
        private const val ARG_EMPTY = "empty_view_configuration"
    }
}
