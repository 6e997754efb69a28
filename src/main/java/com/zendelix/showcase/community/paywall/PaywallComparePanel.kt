/*
 * Builds a fixed comparison table for the paywall carousel: a header row with a title cell and two
 * icon columns (PRO and PRO-PLUS), then one row per feature with a check mark under each column
 * that includes it. All the work happens in init. It inflates the layout, loads the background
 * image, and fills the header and body TableLayouts through addHeaderRow and addComparisonRows. It
 * then pushes the top container below the toolbar. bind ignores the page it gets, so the content
 * never changes after construction, and applyBottomPlaceholder is the only later layout change.
 */
package com.zendelix.showcase.community.paywall

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.showcase.R

/**
 * Uses toolBarPlaceholderHeight and bottomPlaceholderHeight inherited from PaywallPanelBase to
 * keep its content clear of the toolbar at the top and of the space reserved at the bottom.
 */
internal class PaywallComparePanel(context: Context, attrs: AttributeSet?) : PaywallPanelBase(context, attrs) {

    /**
     * Nullable like the other view fields because findViewById returns null when the inflated
     * layout lacks the id, and every later use goes through a safe call.
     */
    private var backgroundView: ImageView? = null

    private var topContainer: LinearLayout? = null
    /**
     * Spacer at the bottom of the layout whose height applyBottomPlaceholder sets.
     */
    private var placeholderView: View? = null
    private var headerTable: TableLayout? = null
    private var bodyTable: TableLayout? = null

    init {
        // Passing this as the root attaches the inflated layout to the panel and returns the panel
        // itself, so the lookups below search the panel's own children.
        val view = inflate(context, R.layout.list_item_paywall_carousel_compare, this)
        this.backgroundView = view.findViewById(R.id.background)
        backgroundView?.let {
            OAGlide.with(context).load(R.drawable.pro_banner_image_background).into(it)
        }

        this.topContainer = view.findViewById(R.id.topView_container)
        this.placeholderView = view.findViewById(R.id.placeholder)

        // Making column 0 shrinkable lets long titles wrap while the two fixed 64dp icon columns
        // keep their width; the body table gets the same setting so its columns line up with the
        // header.
        this.headerTable = view.findViewById<TableLayout?>(R.id.table_header)?.also {
            it.setColumnShrinkable(0, true)
            addHeaderRow(it)
        }

        // Rows appear in this order. The third argument is proPlusOnly: the first seven features
        // show a check in both columns, and the last five show one only in the PRO-PLUS column.
        val features = arrayOf(
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_ofline_maps,
                R.drawable.ic_download_24dp,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_topo_maps,
                R.drawable.ic_map,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_skyline,
                R.drawable.ic_skyline_24dp,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_buddybeacon,
                R.drawable.ic_buddybeacon_24dp,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_coordinates,
                R.drawable.ic_coordinates,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_discounts,
                R.drawable.ic_star_outline_32dp,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_3dvideo,
                R.drawable.ic_3d,
                false
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_3dvideo_proplus,
                R.drawable.ic_flight_video_creation,
                true
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_extra_maps,
                R.drawable.ic_menu_layers_24dp,
                true
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_curated_routes,
                R.drawable.ic_tour_planner_32dp,
                true
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_weather_map,
                R.drawable.ic_weather,
                true
            ),
            ComparisonFeature(
                com.zendelix.showcase.R.string.paywall_comparison_3d_preview,
                R.drawable.ic_video_white_16dp,
                true
            )
        )

        this.bodyTable = view.findViewById<TableLayout?>(R.id.table_body)?.also {
            it.setColumnShrinkable(0, true)
            addComparisonRows(features, it)
        }

        // Make room for the toolbar
        val layoutParams = topContainer?.layoutParams as FrameLayout.LayoutParams
        // The cast just above requires topContainer to exist and to sit in a FrameLayout;
        // otherwise it throws before any margin is applied.
        layoutParams.topMargin = toolBarPlaceholderHeight
        // Assigning the params again, not just mutating them, makes the view request a new layout
        // so the margin takes effect.
        topContainer?.setLayoutParams(layoutParams)

        // Replaces any params the panel had with full width and content height, for a LinearLayout
        // parent.
        this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The table content is fixed, so the page data is not used.
     */
    override fun bind(panel: KnowledgePage) {
        // do nothing
    }

    /**
     * Sizes the bottom spacer to the inherited bottomPlaceholderHeight; nothing happens if the
     * layout has no placeholder view.
     */
    override fun applyBottomPlaceholder() {
        val layoutParams = placeholderView?.layoutParams
        layoutParams?.height = bottomPlaceholderHeight
        placeholderView?.setLayoutParams(layoutParams)
    }

    /**
     * Builds a vertical cell with the drawable centred and an optional label under it. The
     * drawable is set as is, with no tint applied here. When iconSizePx is null, the image gets
     * the LinearLayout's default params instead of a fixed square.
     */
    private fun createIconCell(@DrawableRes imageTintRes: Int, @StringRes iconTextRes: Int?, iconSizePx: Int?): View {
        val padding = DisplayUtils.dpToPx(context, 16f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, 0, 0)
            gravity = Gravity.CENTER

            ImageView(context).apply {
                if (iconSizePx != null) {
                    layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
                }
                setImageDrawable(ContextCompat.getDrawable(context, imageTintRes))
            }.also {
                addView(it)
            }

            if (iconTextRes != null) {
                TextView(context).apply {
                    text = resources.getString(iconTextRes)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setTextColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
                    // The dimension is read as pixels, so COMPLEX_UNIT_PX keeps it from being
                    // scaled a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_small).toFloat())
                    setPadding(0, DisplayUtils.dpToPx(context, 4f), 0, 0)
                }.also {
                    addView(it)
                }
            }
        }
    }

    /**
     * Adds a single row: a bold title cell that takes the spare width (weight 1), then the two
     * tier badges in fixed 64dp cells.
     */
    private fun addHeaderRow(tableLayout: TableLayout) {
        val headerRow = TableRow(context).apply {
            gravity = Gravity.CENTER
            layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        }

        // The badges are drawn at 44dp inside 64x64dp cells, leaving room for the label
        // underneath.
        val iconSizeInPx = DisplayUtils.dpToPx(context, 44f)
        val firstColParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        val iconWonColParams = TableRow.LayoutParams(DisplayUtils.dpToPx(context, 64f), DisplayUtils.dpToPx(context, 64f))

        // First column: title of the feature column
        headerRow.addView(
            buildFeatureView(
                com.zendelix.showcase.R.string.paywal_comparison_title,
                null,
                true
            ), firstColParams
        )

        // Icons for each pro level
        headerRow.addView(createIconCell(R.drawable.ic_pro_white_24dp, com.zendelix.showcase.R.string.landingpage_pro_box2_title, iconSizeInPx), iconWonColParams)
        // The order of these calls fixes the column order, PRO then PRO-PLUS, and
        // addComparisonRows adds its check cells in the same order.
        headerRow.addView(createIconCell(R.drawable.ic_pro_plus_white_24dp, com.zendelix.showcase.R.string.landingpage_pro_box3_title, iconSizeInPx), iconWonColParams)

        tableLayout.addView(headerRow)
    }

    /**
     * Appends one TableRow per feature, in array order; an empty array leaves the body table
     * empty.
     */
    private fun addComparisonRows(features: Array<ComparisonFeature>, tableLayout: TableLayout) {

        features.forEach { feature ->
            val row = TableRow(context).apply {
                gravity = Gravity.CENTER
                layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT).apply {
                    // A 2dp margin above and below each row spaces the check marks apart.
                    setMargins(0, DisplayUtils.dpToPx(context, 2f), 0, DisplayUtils.dpToPx(context, 2f))
                }
            }
            val firstColParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f)
            val iconHeight = DisplayUtils.dpToPx(context, 48f)
            val iconWidth = DisplayUtils.dpToPx(context, 64f)
            // The 64dp width matches the header icon columns so the checks sit under the badges;
            // the rows are 48dp tall instead of the header's 64dp.
            val iconWonColParams = TableRow.LayoutParams(iconWidth, iconHeight)

            // First column: titles of features
            row.addView(createFeatureCell(feature), firstColParams)

            // Check-Marks for each pro level
            row.addView(
                // PRO
                createIconCell(R.drawable.ic_checked_round, null, null).apply {
                    // Hide PRO-PLUS features as they're not available for PRO
                    visibility = if (feature.proPlusOnly) View.INVISIBLE else View.VISIBLE
                }, iconWonColParams
            )
            // For proPlusOnly features the PRO cell above is INVISIBLE rather than GONE, so it
            // still fills column 1 and this always-visible PRO-PLUS check stays in column 2.
            row.addView(
                // PRO-PLUS
                createIconCell(R.drawable.ic_checked_round, null, null), iconWonColParams
            )
            tableLayout.addView(row)
        }
    }

    /**
     * Body cells always show the feature's icon and use non-bold text.
     */
    private fun createFeatureCell(feature: ComparisonFeature): View {
        return buildFeatureView(feature.nameRes, feature.iconRes, false)
    }

    /**
     * Builds a horizontal cell with an optional 24dp icon followed by the text. Both cases use the
     * text_subtext size; small only switches the text to bold sans-serif, and the header is the
     * one caller that passes true.
     */
    private fun buildFeatureView(@StringRes stringRes: Int, @DrawableRes iconRes: Int?, small: Boolean): View {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            orientation = LinearLayout.HORIZONTAL

            val paddingRight = DisplayUtils.dpToPx(context, 16f)
            // The 16dp right padding keeps the text away from the first icon column.
            setPadding(0, 0, paddingRight, 0)

            if (iconRes != null) {
                val iconSize = DisplayUtils.dpToPx(context, 24f)
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                        rightMargin = DisplayUtils.dpToPx(context, 16f)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    setImageDrawable(ContextCompat.getDrawable(context, iconRes))
                    // The icon is tinted white whatever colours the drawable itself has.
                    imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
                }.also {
                    addView(it)
                }
            }

            val textSize = resources.getDimensionPixelSize(R.dimen.text_subtext).toFloat()

            TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
                if (small) {
                    setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD))
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                text = resources.getString(stringRes)
                gravity = Gravity.CENTER_VERTICAL
            }.also {
                addView(it)
            }
        }
    }

    /**
     * Holds the string and drawable resource ids of one table row and whether only the PRO-PLUS
     * column gets a check.
     */
    class ComparisonFeature(
        @StringRes val nameRes: Int,
        @DrawableRes val iconRes: Int,
        val proPlusOnly: Boolean
    )
}
