/*
 * Shows a list of full objects, each in a CommentView, chosen either as a fixed id list or as the
 * objects related to one id through a related-content query. The Builder writes the choice into
 * the fragment arguments. reload reads them, fetches related ids if needed, and loads every object
 * in full through loadDetails; show then hands the list to the inner Adapter at once. show also
 * toggles the empty message and reports the list to the injected CommentsListener, while row taps
 * go to the injected CommentsActionListener. Rows are tagged with their object id, so
 * getSharedElements can find the visible row for a transition.
 */
package com.zendelix.showcase.content.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.comment.CommentView
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.BaseFragment

/**
 * A list of comments (reviews, questions, answers, conditions, tasks ...), each shown by a
 * [CommentView]: the given objects, the answers to one object, or the content related to one
 * object, loaded through the SDK. It tells the [CommentsListener] what it loaded and the
 * [CommentsActionListener] what the user taps; without comments it shows the empty configuration.
 */
class CommentsFragment : BaseFragment() {

    /**
     * Told each time show runs. The shown objects arrive as a first page whose total is the count
     * the source reported, not the count shown.
     */
    interface CommentsListener {
        fun onCommentsLoaded(fragment: CommentsFragment, result: PagedResult<OoiDetailed>?)
    }

    /**
     * Row taps, each passed with the row's object; the fragment only forwards them.
     */
    interface CommentsActionListener {
        fun onAuthorClicked(fragment: CommentsFragment, item: OoiDetailed, author: Author)

        fun onImageClicked(fragment: CommentsFragment, item: OoiDetailed, index: Int)

        fun onCommentOrTaskClicked(fragment: CommentsFragment, item: OoiDetailed)

        fun onAnswerClicked(fragment: CommentsFragment, item: OoiDetailed)

        fun onShowAnswersOrComments(fragment: CommentsFragment, item: OoiDetailed)
    }

    /**
     * Collects the fragment arguments, which reload reads once the view exists. Setting ooiIds
     * wins over answersOf and query.
     */
    class Builder {
        private val arguments = Bundle()

        /**
         * A copy is stored, so later changes to ids do not reach the fragment. These ids are
         * loaded in this order, and any limit is ignored.
         */
        fun ooiIds(ids: List<String>): Builder = apply { arguments.putStringArrayList(ARG_IDS, ArrayList(ids)) }

        /** The answers to the object [ooiId], at most [limit]. */
        fun answersOf(ooiId: String, limit: Int): Builder = apply {
            arguments.putString(ARG_RELATED_ID, ooiId)
            // Stored as a single relation. reload falls back to it only when no relations list was
            // given.
            arguments.putString(ARG_RELATION, RelatedQuery.Type.COMMENTS.mRawValue)
            arguments.putInt(ARG_LIMIT, limit)
        }

        fun query(query: RelatedQuery): Builder = apply {
            // The related id, relation list and sort order are copied out of the query as strings.
            // reload rebuilds a query from them, keeping only relations that match a known type
            // and only the created-at sort.
            arguments.putString(ARG_RELATED_ID, query.getStringValue(RelatedQuery.RELATED))
            arguments.putStringArrayList(ARG_RELATIONS, ArrayList(query.getStringValues(RelatedQuery.RELATION)))
            arguments.putString(ARG_SORT_BY, query.getStringValue(RelatedQuery.SORT_BY))
        }

        /**
         * The page size asked of the related query; without it, reload asks for PAGE_SIZE (50).
         */
        fun limit(limit: Int): Builder = apply { arguments.putInt(ARG_LIMIT, limit) }

        /**
         * Shown as the message when the loaded list is empty; with none set, an empty list shows
         * nothing.
         */
        fun emptyViewConfiguration(configuration: EmptyViewConfiguration?): Builder =
            apply { arguments.putParcelable(ARG_EMPTY, configuration) }

        /**
         * Written under the show-answers key that each row passes to setShowAnswers; a missing key
         * counts as true.
         */
        fun showCreateButton(show: Boolean): Builder = apply { arguments.putBoolean(ARG_SHOW_ANSWERS, show) }

        /** The list scrolls inside its parent's scroll view instead of on its own. */
        fun nestedScrolling(enabled: Boolean): Builder = apply { arguments.putBoolean(ARG_NESTED_SCROLLING, enabled) }

        fun swipeToRefresh(enabled: Boolean): Builder = this

        fun showLoadingState(show: Boolean): Builder = this

        /** The list shows one page of [limit] objects, so there is no further page to turn off. */
        fun pagingEnabled(enabled: Boolean): Builder = this

        fun styledEmptyView(styled: Boolean): Builder = this

        fun showInput(show: Boolean): Builder = this

        fun showFilters(show: Boolean): Builder = this

        fun build(): CommentsFragment = CommentsFragment().also { it.arguments = arguments }
    }

    /**
     * Filled through the base fragment's injection. Each call to it is skipped while it is null.
     */
    @BaseFragment.Inject
    private var listener: CommentsListener? = null

    @BaseFragment.Inject
    private var actionListener: CommentsActionListener? = null

    /**
     * Created with the fragment and kept when the view is re-created, so its items remain until
     * the next show.
     */
    private val adapter = Adapter()
    private var message: TextView? = null
    private var list: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        // The plain-list layout has a toolbar, which is hidden here.
        root.findViewById<View>(R.id.toolbar).visibility = View.GONE
        message = root.findViewById(R.id.plain_list_message)
        list = root.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommentsFragment.adapter
            // Missing arguments and a missing key both give true, because only an explicit false
            // turns nested scrolling off.
            isNestedScrollingEnabled = arguments?.getBoolean(ARG_NESTED_SCROLLING, true) != false
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only once the view exists, since show discards results while there is no
        // view.
        reload()
    }

    /** Loads the comments again. */
    fun reload() {
        // Without arguments nothing is loaded and the list stays empty.
        val args = arguments ?: return
        val ids = args.getStringArrayList(ARG_IDS)
        // A fixed id list takes precedence, and its reported total is its size.
        if (ids != null) {
            loadDetails(ids, ids.size)
            return
        }
        // Without ids or a related id there is nothing to query.
        val relatedId = args.getString(ARG_RELATED_ID) ?: return
        val query = RelatedQuery.builder()
            .id(relatedId)
            .apply {
                // Uses the relations list first, else the single relation from answersOf, else an
                // empty list. With an empty list, no type is added to the query.
                val relations = args.getStringArrayList(ARG_RELATIONS)
                    ?: listOfNotNull(args.getString(ARG_RELATION))
                // Types are added in the enum's order, not the stored order, and strings matching
                // no type are dropped.
                RelatedQuery.Type.values().filter { relations.contains(it.mRawValue) }.forEach { type(it) }
                // Only created-at is carried over; any other stored sort leaves the query's
                // default.
                if (args.getString(ARG_SORT_BY) == RelatedQuery.SortBy.CREATED_AT.mRawValue) {
                    sortBy(RelatedQuery.SortBy.CREATED_AT)
                }
            }
            .build()
        // One request from offset 0. The results are snippets, so their ids go through loadDetails
        // to get the full objects.
        oa().contents().related(query, 0, args.getInt(ARG_LIMIT, PAGE_SIZE)).async { page ->
            val snippets = page?.results.orEmpty()
            // A null page gives an empty id list and a total of 0. Otherwise the server total is
            // kept: 120 related objects with a limit of 50 give 50 ids and a total of 120.
            loadDetails(snippets.map { it.id }, page?.total ?: snippets.size)
        }
    }

    /** Loads each object in full, in order, and shows those that could be loaded. */
    private fun loadDetails(ids: List<String>, total: Int) {
        // With no ids no request is made, so show runs at once with the given total.
        if (ids.isEmpty()) {
            show(emptyList(), total)
            return
        }
        // One slot per id, filled by index, so the shown order follows ids whatever order the
        // answers come in.
        val loaded = arrayOfNulls<OoiDetailed>(ids.size)
        var answered = 0
        ids.forEachIndexed { index, id ->
            oa().contents().loadOoi(id).async { detailed ->
                loaded[index] = detailed
                // Counts answers, failed ones included, so the list is shown once every request
                // has answered.
                answered++
                if (answered == ids.size) {
                    // Null slots are objects that could not be loaded, and they are dropped. For
                    // ids a, b and c with b failing, rows a and c show while the total stays 3.
                    show(loaded.filterNotNull(), total)
                }
            }
        }
    }

    private fun show(items: List<OoiDetailed>, total: Int) {
        // Answers may arrive after the view is destroyed; then nothing is touched or reported.
        if (view == null) {
            return
        }
        adapter.setItems(items)
        val empty = arguments?.getParcelable<EmptyViewConfiguration>(ARG_EMPTY)
        // The message shows only when the list is empty and a configuration was given.
        message?.visibility = if (items.isEmpty() && empty != null) View.VISIBLE else View.GONE
        // Puts the text and the hint on separate lines, leaving out whichever is null.
        message?.text = listOfNotNull(empty?.text, empty?.hint).joinToString("\n")
        listener?.onCommentsLoaded(this, PagedResult.first(items, null, total))
    }

    /** The shared elements of the row that shows [item]; empty while it is not shown. */
    fun getSharedElements(item: OoiDetailed): List<Pair<View, String>> {
        // Before the view exists there are no rows.
        val list = list ?: return emptyList()
        // Only rows currently attached are searched, so an object scrolled out of view gives an
        // empty list.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i) as? CommentView ?: continue
            // The tag holds the object id, set in onBindViewHolder.
            if (row.tag == item.id) {
                return row.getSharedElements(item)
            }
        }
        return emptyList()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<OoiDetailed> = emptyList()

        fun setItems(items: List<OoiDetailed>) {
            this.items = items
            // The whole list is redrawn, since show always replaces every item.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = CommentView(parent.context, null)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView as CommentView
            // getSharedElements matches against this id tag.
            view.tag = item.id
            view.setShowAnswers(arguments?.getBoolean(ARG_SHOW_ANSWERS, true) != false)
            view.bind(oa(), OAGlide.with(this@CommentsFragment), OoiFormatter.create(view.context), item)
            // Listeners are set on every bind, because a recycled view may have shown another
            // object.
            view.setOnAuthorClickListener { author -> actionListener?.onAuthorClicked(this@CommentsFragment, item, author) }
            view.setOnImageClickListener { index -> actionListener?.onImageClicked(this@CommentsFragment, item, index) }
            view.setOnAnswerClickListener { actionListener?.onAnswerClicked(this@CommentsFragment, item) }
            view.setOnShowAnswersClickListener { actionListener?.onShowAnswersOrComments(this@CommentsFragment, item) }
            view.setOnClickListener { actionListener?.onCommentOrTaskClicked(this@CommentsFragment, item) }
        }
    }

    companion object {
        /**
         * The default request size for related content.
         */
        private const val PAGE_SIZE = 50
        private const val ARG_IDS = "ooi_ids"
        private const val ARG_RELATED_ID = "related_id"
        private const val ARG_RELATION = "relation"
        private const val ARG_RELATIONS = "relations"
        private const val ARG_SORT_BY = "sort_by"
        private const val ARG_LIMIT = "limit"
        private const val ARG_EMPTY = "empty_view_configuration"
        private const val ARG_SHOW_ANSWERS = "show_answers"
        private const val ARG_NESTED_SCROLLING = "nested_scrolling"

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
