/*
 * Shows avalanche reports for a list of region ids in one of two modes. Without an ooi id in the
 * arguments it lists every report the view model delivers, expands only the first one and titles
 * the screen with today's date. With an ooi id it shows one report, either the current one or a
 * history entry chosen by index, locked expanded and titled with that report's creation date.
 * Arguments are read in onCreate, views are looked up in onCreateView, and the view model's
 * LiveData is observed in onActivityCreated, which drives setLoadingState and showReports.
 * Clicking a report pushes a new instance of this fragment in single-report mode.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.details.AvalancheLegendFragment
import com.zendelix.showcase.content.verbose.views.AvalancheRegionView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.AvalancheReportViewModel
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

class AvalancheReportFragment : ModuleFragment(), AvalancheRegionView.AvalancheRegionListener {

    private lateinit var viewModel: AvalancheReportViewModel

    private lateinit var dateFormatter: DateFormatter

    private var rootLayout: CoordinatorLayout? = null
    private var contentContainer: LinearLayout? = null
    private var titleView: TextView? = null
    private var reportContainer: LinearLayout? = null
    /**
     * The full id list is kept even in single-report mode, because showReports searches all loaded
     * reports for ooiId and onReportClicked passes the list on.
     */
    private var regionIds: ArrayList<String>? = null
    private var ooiId: String? = null
    /**
     * -1 means the current report is shown rather than an entry from the report's history.
     */
    private var historyIndex: Int = -1
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var loadingState: LoadingStateView? = null

    companion object {
        private const val ARG_OOI_ID_LIST = "ooi_id_list"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_HISTORY_REPORT_INDEX_TO_DISPLAY = "history_report_index_to_display"

        @JvmStatic
        fun newInstance(
            avalancheReportRegionIds: ArrayList<String>,
            ooiId: String? = null,
            historyIndex: Int = -1
        ) =
            AvalancheReportFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", NavigationR.string.avalanche_report)
                    putStringArrayList(ARG_OOI_ID_LIST, avalancheReportRegionIds)
                    // The id is stored only when given, so getString returns null in onCreate and
                    // the fragment stays in list mode.
                    if (ooiId != null) {
                        putString(ARG_OOI_ID, ooiId)
                    }
                    putInt(ARG_HISTORY_REPORT_INDEX_TO_DISPLAY, historyIndex)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getStringArrayList(ARG_OOI_ID_LIST)?.also { list ->
            regionIds = list
        }
        arguments?.getString(ARG_OOI_ID)?.also { ooiId ->
            this.ooiId = ooiId
        }
        // The -1 default keeps the current-report behaviour when the argument is absent; the block
        // is skipped only when there are no arguments at all.
        arguments?.getInt(ARG_HISTORY_REPORT_INDEX_TO_DISPLAY, -1)?.also { index ->
            this.historyIndex = index
        }

        viewModel = ViewModelProvider(this).get(AvalancheReportViewModel::class.java)

        dateFormatter = OoiFormatter.create(requireContext()).dateFormatter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binder = ViewBinder.inflate(
            R.layout.fragment_avalanche_report_module,
            inflater,
            container
        )
        val rootView = binder.root

        // The cast requires the layout's root to be a CoordinatorLayout and throws
        // ClassCastException otherwise.
        rootLayout = rootView as CoordinatorLayout
        val toolbar = rootLayout!!.findViewById<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)

        rootLayout?.apply {
            swipeRefresh = findViewById(R.id.swipe_refresh_layout)
            loadingState = findViewById(R.id.loading_state)
            contentContainer = findViewById(R.id.content_container)
            titleView = findViewById(R.id.avalanche_report_title)
            reportContainer = findViewById(R.id.avalanche_content_container)
        }

        swipeRefresh?.let {
            it.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
            // The spinner stays on until the reload result reaches setLoadingState, which turns it
            // off.
            it.setOnRefreshListener {
                swipeRefresh?.setRefreshing(true)
                viewModel.reload()
            }
        }

        // The reload button shown after an error calls load, while pull-to-refresh calls reload.
        loadingState?.setOnReloadClickListener { _ ->
            setLoadingState(LoadingStateView.State.BUSY)
            viewModel.load()
        }

        onViewAttached(rootView)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without region ids nothing is observed and the loading view keeps its initial state.
        regionIds?.let { ids ->
            setLoadingState(LoadingStateView.State.BUSY)

            // The observer is bound to the view lifecycle so it is removed when the view is
            // destroyed; a null list is treated as a failed load.
            viewModel.reportsFor(ids).observe(viewLifecycleOwner) { reports ->
                if (reports != null) {
                    setLoadingState(LoadingStateView.State.IDLE)
                    showReports(reports)
                } else {
                    setLoadingState(LoadingStateView.State.ERRONEOUS)
                }
            }
        }
    }

    private fun setLoadingState(state: LoadingStateView.State) {
        loadingState?.setState(state)

        // In the busy and error states the whole swipe layout is hidden, so only the loading view
        // is visible.
        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                swipeRefresh?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> {
                swipeRefresh?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE -> {
                swipeRefresh?.visibility = View.GONE
            }
        }

        // The refresh spinner is cleared in every state, which also ends a pull-to-refresh started
        // in onCreateView.
        swipeRefresh?.setRefreshing(false)
    }

    private fun showReports(reports: List<AvalancheReport>) {
        // Old views are cleared first so that a repeated LiveData emission does not add the
        // reports twice.
        reportContainer?.removeAllViews()
        // An empty id is handled like a missing one, so list mode is used.
        if (ooiId.isNullOrEmpty()) {
            val dateText = dateFormatter.format(System.currentTimeMillis())

            titleView?.text = TextBuilder.from(requireContext(), NavigationR.string.avalanche_report_on)
                .append(dateText.format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY))
                .build()

            val multipleReportsText =
                rootLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)
            // For example, 3 reports show the multiple-reports hint and 1 report hides it.
            multipleReportsText?.visibility = if (reports.size > 1) View.VISIBLE else View.GONE

            reports.forEachIndexed { index, report ->
                addAvalancheReportView(report, index == 0)
            }
        } else {
            // If no report has this id, report is null, nothing is added below, and only the title
            // is set.
            val report = reports.find { it.id == ooiId }
            // With historyIndex 2 the third history entry is shown; getOrNull yields null for an
            // index out of range instead of throwing.
            val displayedReport =
                if (historyIndex != -1) report?.history?.getOrNull(historyIndex) else report?.report

            val reportDate = displayedReport?.valid?.createdAt

            val dateText = dateFormatter.format(reportDate)

            titleView?.text = TextBuilder.from(requireContext(), NavigationR.string.avalanche_report_on)
                .append(dateText.format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY))
                .build()

            val multipleReportsText =
                rootLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)
            multipleReportsText?.visibility = View.GONE

            addReportView(displayedReport, report?.title, report?.meta?.source)
        }
    }

    /**
     * If the report, title or source is missing, nothing is added and the container stays empty.
     */
    private fun addReportView(report: Report?, title: String?, source: Source?) {
        if (report == null || title == null || source == null) {
            return
        }

        val reportView = AvalancheRegionView(requireContext())
        reportView.bindReport(report, title, source)
        // Unlike the views in list mode, the single report is locked expanded.
        reportView.lockExpanded()
        reportView.addListener(this)

        reportContainer?.addView(reportView)
    }

    private fun addAvalancheReportView(report: AvalancheReport, expanded: Boolean) {
        val reportView = AvalancheRegionView(requireContext())
        reportView.setAvalancheReport(report)
        reportView.setExpanded(expanded)
        reportView.addListener(this)

        reportContainer?.addView(reportView)
    }

    /**
     * The new instance gets the same region ids, so it loads the full set again and then filters
     * by the clicked id and history index.
     */
    override fun onReportClicked(avalancheReportId: String, index: Int) {
        regionIds?.also { ids ->
            navigationHost.pushFragment(
                newInstance(
                    ids,
                    avalancheReportId,
                    index
                ), null
            )
        }
    }

    /**
     * The URL opens through an intent when IntentFactory returns one, otherwise inside the app in
     * a WebViewFragment.
     */
    override fun onSourceClicked(url: String) {
        val intent = IntentFactory.createUrlIntent(context, url)
        if (intent != null) {
            startActivity(intent)
        } else {
            navigationHost.pushFragment(WebViewFragment.newInstance(url), null)
        }
    }

    override fun onAddClicked() {
        showDialog(AvalancheLegendFragment.newInstance(), "legend_fragment")
    }
}
