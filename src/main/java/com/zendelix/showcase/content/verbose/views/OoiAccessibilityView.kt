/*
 * Builds the accessibility section of a detailed object page as a ConstraintLayout whose inner
 * container is filled in code. bind clears that container and passes this view to the detailed
 * object's apply as an OoiDetailedAction, and only the AccessibilityReport handler adds content.
 * That handler makes the view visible and appends, in order, certificate rows with tappable icons,
 * one collapsible section per non-null impairment, and, for certified reports with a named source,
 * a prepared-by line, a validity range and a divider. Each impairment section has a header row
 * that shows or hides a detail block, rotates its arrow and swaps which divider shows.
 */
package com.zendelix.showcase.content.verbose.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.showcase.R as NavigationR
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Impairment
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.getAccessibilityIcons
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

/**
 * Starts hidden and becomes visible only once an accessibility report is handled; the only view
 * taken from the inflated layout is the content container, and every other child is created in
 * code.
 */
class OoiAccessibilityView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    OoiDetailedAction,
    OoiDetailedView {
    /**
     * Assigned in initView, which the init block runs, so it is set before any bind or handle
     * call; rows are appended to it in the order they are built.
     */
    private lateinit var contentContainer: LinearLayout

    private var listener: ActionListener? = null

    init {
        initView(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // Clearing first keeps a rebind from stacking a second copy of every row on top of the
        // previous report's views.
        contentContainer.removeAllViews()

        // The rows are built by whichever handle overload this call reaches; for every type except
        // AccessibilityReport the handler is empty, so the container stays cleared.
        detailed.apply(this)
    }

    private fun initView(context: Context) {
        // With this view as root, inflate attaches the layout's views to this ConstraintLayout, so
        // findViewById on the result searches the inflated children.
        val view = inflate(context, R.layout.ooi_detailed_module_accessibility_view, this)

        contentContainer = view.findViewById(R.id.accessibility_content_container)

        // hidden until an accessibility report is handled
        visibility = View.GONE
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // The section becomes visible as soon as a report arrives, even one with no certificates,
        // impairments or certification.
        this.visibility = View.VISIBLE
        // A null certified object or a null certificate list skips the certificate rows entirely.
        accessibilityReport.certified?.certificates?.let { certificates ->
            if (certificates.isNotEmpty()) {
                // Each certificate adds two children: a bold 20sp heading with the accessibility
                // string, then a centred row with icon and title, so three certificates give three
                // headings and three rows.
                certificates.forEach { certificate ->
                    val distance = DisplayUtils.dpToPx(context, 22f)
                    val titleTextView = TextView(context).apply {
                        setText(NavigationR.string.accessibility)
                        textSize = 20f
                        setTypeface(null, Typeface.BOLD)
                        setPadding(0, 0, 0, distance)
                    }
                    contentContainer.addView(
                        titleTextView,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    // LayoutTransition animates children being added or changed in this row, and
                    // CENTER gravity centres icon and title within it.
                    val iconTitleLayout = LinearLayout(context).apply {
                        layoutTransition = LayoutTransition()
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                    }

                    // add the imageView
                    ImageView(context).apply {
                        // Glide loads the icon from the certificate URL asynchronously into an
                        // ImageView 32dp wide that wraps its height.
                        OAGlide.with(this).load(certificate.iconUrl).into(this)
                        setOnClickListener { openTagLink(this, certificate, it) }
                        // parent being the "LinearLayout", params being the imageView params
                        iconTitleLayout.addView(this, DisplayUtils.dpToPx(context, 32f), LinearLayout.LayoutParams.WRAP_CONTENT)
                    }

                    // add the TextView
                    TextView(context).apply {
                        text = certificate.title
                        setTypeface(null, Typeface.BOLD)
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(distance, 0, 0, 0)
                        // parent being the "LinearLayout", params being the textView params
                        iconTitleLayout.addView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    }

                    // add to the main container
                    contentContainer.addView(iconTitleLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
            }
        }

        // add the other blocks (walking/hearing/visual/cognitive disability)
        addImpairmentSection(
            accessibilityReport.walkingDisability,
            NavigationR.string.accessibilityReport_walkingDisability,
            ImpairmentType.WALKINGDISABILITY
        )
        // Sections are added in a fixed order: walking, hearing, visual, cognitive. A null
        // impairment adds nothing, so a missing category leaves no gap.
        addImpairmentSection(
            accessibilityReport.hearingImpairment,
            NavigationR.string.accessibilityReport_hearingImpairment,
            ImpairmentType.HEARINGIMPAIRMENT
        )
        addImpairmentSection(
            accessibilityReport.visualImpairment,
            NavigationR.string.accessibilityReport_visualImpairment,
            ImpairmentType.VISUALIMPAIRMENT
        )
        addImpairmentSection(
            accessibilityReport.cognitiveDisability,
            NavigationR.string.accessibilityReport_cognitiveDisability,
            ImpairmentType.COGNITIVDISABILITY
        )

        // This closing block needs both a certified object and a non-empty source name; without a
        // name there is no prepared-by line, no date range and no closing divider.
        accessibilityReport.certified?.let {
            if (!accessibilityReport.meta?.source?.name.isNullOrEmpty()) {
                // 11dp spacing sits above both text lines and below the date line.
                val distance = DisplayUtils.dpToPx(context, 11f)
                // "prepaired by" textview
                TextView(context).apply {
                    // These !! dereferences rely on the check above, which passes only when meta,
                    // source and name are all non-null.
                    val preparedBy = TextBuilder.from(
                        context,
                        NavigationR.string.accessibilityReport_prepairedBy
                    ).append(accessibilityReport.meta!!.source!!.name).build()
                    text = preparedBy
                    setPadding(0, distance, 0, 0)
                    contentContainer.addView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }

                val dateFormatter = OoiFormatter.create(context).dateFormatter
                // from and to go through the same dateFormatter call and the same format argument,
                // so both dates come out in the same form.
                val from = dateFormatter.format(it.from).format(131092)
                val to = dateFormatter.format(it.to).format(131092)
                // "certificate from/to" textview
                TextView(context).apply {
                    // The two formatted dates are appended after the resource text, from first and
                    // then to.
                    text = TextBuilder.from(
                        context,
                        NavigationR.string.accessibility_certification_fromToText
                    ).append(from).append(to).build()
                    setPadding(0, distance, 0, distance)
                    contentContainer.addView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }

                // divider view
                val dividerView = View(context).apply {
                    setBackgroundResource(R.color.oa_gray_divider)
                }
                val dividerHeight = DisplayUtils.dpToPx(context, 1f)
                // LinearLayout converts these params into its own type, keeping full width and the
                // 1dp height.
                contentContainer.addView(dividerView, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dividerHeight))
            }
        }
    }

    /**
     * Builds a URL intent from the certificate tag's name and starts it with the image view's
     * context and no options.
     */
    private fun openTagLink(imageView: ImageView, imageTag: Tag, view: View) {
        val intent = IntentFactory.createUrlIntent(imageView.context, imageTag.name)
        ContextCompat.startActivity(imageView.context, intent, null)
    }

    /**
     * Appends one impairment section in this order: an icon row, a header row with title and
     * arrow, a divider shown while collapsed, and a detail block that starts GONE. With a null
     * impairment it adds nothing and returns null. The click listener is attached last and
     * captures the detail block, the collapsed divider and the arrow.
     */
    private fun addImpairmentSection(
        impairment: Impairment?,
        titleTextRes: Int,
        type: ImpairmentType
    ) = impairment?.let {
        // init needed variables
        val smallMargin = DisplayUtils.dpToPx(context, 11f)
        val largeMargin = DisplayUtils.dpToPx(context, 22f)
        // A negative start padding of 14dp shifts the icons in this row left of the container's
        // content edge.
        val negativeMargin = -DisplayUtils.dpToPx(context, 14f)
        // The icon ids depend on both the classification and the section type; an empty list
        // leaves an empty row that still takes up its 22dp bottom padding.
        val icons = it.classification.getAccessibilityIcons(type)

        //////// icon row ////////
        // add the icon (or icons)
        val mainIconTitleLayout = LinearLayout(context).apply {
            // use layout transitions to animate changes
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
            setPadding(negativeMargin, 0, 0, largeMargin)
        }
        // add the main row for the main icon(s)
        contentContainer.addView(mainIconTitleLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // add all icons to the row
        icons.forEachIndexed { index, iconId ->
            ImageView(context).apply {
                // adjustViewBounds with a maximum width and height of 32dp lets each icon scale
                // down into a 32dp box and keep its aspect ratio; index equals the current child
                // count, so icons keep list order.
                adjustViewBounds = true
                maxWidth = DisplayUtils.dpToPx(context, 32f)
                maxHeight = DisplayUtils.dpToPx(context, 32f)
                setImageResource(iconId)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // parent being the "LinearLayout", params being the imageView params
                mainIconTitleLayout.addView(this, index, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }

        //////// Title AND Arrowhead row ////////
        // create the row for the title and the arrowhead
        val collapseIconTitleLayout = LinearLayout(context).apply {
            // use layout transitions to animate changes
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            // The title weight of 8.5 and the arrow weight of 1.5 add up to this sum, so with zero
            // widths the title gets 85% and the arrow 15%; in a 400px row that is 340px and 60px.
            weightSum = 10f
            setPadding(0, 0, 0, smallMargin)
        }
        // add the row for the title and the arrowhead
        contentContainer.addView(collapseIconTitleLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // add the titletext (of the impairment) (weight)
        TextView(context).apply {
            setText(titleTextRes)
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            collapseIconTitleLayout.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.5f))
        }

        // create the ImageView for the arrowhead
        val collapseArrowImage = ImageView(context).apply {
            // Points down while collapsed; toggleImpairmentView turns it to -180 degrees when the
            // section opens.
            setImageResource(R.drawable.ic_arrowhead_down_16dp)
        }
        // add the arrowImageView
        val imageSize = DisplayUtils.dpToPx(context, 32f)
        // The height is fixed at 32dp, while the width comes from the 1.5 weight.
        collapseIconTitleLayout.addView(collapseArrowImage, LinearLayout.LayoutParams(0, imageSize, 1.5f))

        // add the divider
        // when the collapsable view is hidden this divider is displayed
        val collapseViewDivider = View(context).apply {
            // This divider and the one at the bottom of the detail block are swapped by
            // toggleImpairmentView, so exactly one shows under each section.
            setBackgroundResource(R.color.oa_gray_divider)
        }
        val dividerHeight = DisplayUtils.dpToPx(context, 1f)
        contentContainer.addView(collapseViewDivider, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dividerHeight))

        //////// colllaspeable view ////////
        // create the new Linear layout for the acutal report data view
        // this view will be hidden initially
        val collapsableImpairmentReportView = LinearLayout(context)
        collapsableImpairmentReportView.orientation = LinearLayout.VERTICAL
        // toggleImpairmentView checks for exactly GONE, so starting INVISIBLE would make the first
        // tap collapse instead of expand.
        collapsableImpairmentReportView.visibility = View.GONE // initially hidden
        contentContainer.addView(collapsableImpairmentReportView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // add the checkmark, further impairment information
        it.properties.forEach { impairmentProperty ->
            TextView(context).apply {
                text = impairmentProperty.title
                gravity = Gravity.CENTER_VERTICAL
                setTypeface(null, Typeface.BOLD)
                val icon = R.drawable.ic_checkmark
                // The relative variant draws the checkmark on the start side, which is the right
                // side in right-to-left layouts.
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = DisplayUtils.dpToPx(context, 12f)
                setPadding(0, 0, 0, smallMargin)
                collapsableImpairmentReportView.addView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
        }

        // add a description
        TextView(context).apply {
            TextViewUtils.setFormattedText(this, it.text)
            // The description always follows the property lines, and its 22dp top padding
            // separates it from them.
            setPadding(0, largeMargin, 0, smallMargin)
            collapsableImpairmentReportView.addView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        // add a "read more" if url present
        if (!it.reportUrl.isNullOrEmpty()) {
            TextView(context).apply {
                // The link reads as the view-full-report string followed by this section's own
                // title, and it is drawn in the link colour.
                val viewFullReport = TextBuilder.from(
                    context,
                    NavigationR.string.accessibilityReport_viewFullReport
                ).appendRes(titleTextRes).build()
                text = viewFullReport
                val color = ContextCompat.getColor(context, NavigationR.color.customer_colors__link)
                setTextColor(color)
                setPadding(0, 0, 0, largeMargin)
                // Inside this listener, this is the link TextView and it is still the impairment
                // from the outer let, so the section's own report URL is opened.
                setOnClickListener { view -> openReportUrl(this, it, view) }
                collapsableImpairmentReportView.addView(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
        }

        // add the divider at the section bottom
        // this divider is at the bottom of the impairment-section. (means when the collapsable view is visible)
        val divider = View(context).apply {
            setBackgroundResource(R.color.oa_gray_divider)
        }
        val dividerHeight1 = DisplayUtils.dpToPx(context, 1f)
        // This bottom divider sits inside the detail block, so it shows and hides with it.
        collapsableImpairmentReportView.addView(divider, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dividerHeight1))

        // Here it is the clicked header row, passed on as the view argument; the whole row, title
        // included, is the tap target.
        collapseIconTitleLayout.setOnClickListener { toggleImpairmentView(collapsableImpairmentReportView, collapseViewDivider, collapseArrowImage, it) }
    }

    private fun openReportUrl(reportView: TextView, impairment: Impairment, view: View) {
        // This listener only exists when reportUrl was non-empty at the time the section was
        // built.
        val intent = IntentFactory.createUrlIntent(reportView.context, impairment.reportUrl)
        ContextCompat.startActivity(reportView.context, intent, null)
    }

    /**
     * A GONE detail block is shown, the header divider hidden and the arrow turned to -180
     * degrees. Any other state collapses it, restores the divider and sets the angle to 0.
     */
    private fun toggleImpairmentView(impairmentView: LinearLayout, divider: View, collapseArrowImage: ImageView, view: View) {
        val animatedToAngle: Float
        if (impairmentView.visibility == View.GONE) {
            // show
            impairmentView.visibility = View.VISIBLE
            divider.visibility = View.GONE
            // rotation animates to an absolute angle, so repeated taps alternate between -180 and
            // 0 instead of adding turns.
            animatedToAngle = -180f
        } else {
            // hide
            divider.visibility = View.VISIBLE
            impairmentView.visibility = View.GONE
            animatedToAngle = 0f
        }
        // animate the arrowImage
        collapseArrowImage.animate()
            .rotation(animatedToAngle)
            .setInterpolator(LinearInterpolator())
            .start()
    }

    /*
         ****************
         *  TRASH METHODS
         ****************
         */
    override fun handle(avalancheReport: AvalancheReport?) {}

    /**
     * This and the following handlers for other object types do nothing, so binding those types
     * leaves only the cleared container.
     */
    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(tour: Tour) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    /**
     * Passed with an impairment's classification to getAccessibilityIcons to choose that section's
     * icons; each of the four addImpairmentSection calls uses a different value.
     */
    enum class ImpairmentType {
        WALKINGDISABILITY,
        HEARINGIMPAIRMENT,
        VISUALIMPAIRMENT,
        COGNITIVDISABILITY
    }
}
