/*
 * Shows a purchase prompt for a bound tour or literature item whose premium metadata denies the
 * user access, and keeps itself hidden in every other case. The owner must call provide() before
 * bind(). bind() stores the item and calls updateVisibility(), which picks the rows to show and
 * then calls updateButton() to set up the purchase button. For literature, two tappable switch
 * layouts toggle between an online mode and a print mode, and each tap reruns the same path.
 * Online mode observes a product state from the view state and sets the button per availability.
 * Print mode wires the button to a shop-URL action.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.text.TextBuilder
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.billing.ActivityAwareView
import com.zendelix.showcase.billing.ActivityViewState
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

class PremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    ActivityAwareView, OoiDetailedView {

    private var premiumSwitchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null
    private var tourText: TextView? = null
    private var switchOneLayout: LinearLayout? = null
    private var switchTwoLayout: LinearLayout? = null
    private var checkmarkOne: ImageView? = null
    private var checkmarkTwo: ImageView? = null
    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var bulletPoint4: TextView? = null
    private var unlockedText: TextView? = null
    private var printText: TextView? = null

    private var listener: ActionListener? = null
    private var fragment: BaseFragment? = null
    private var viewModel: ActivityViewState? = null

    /**
     * Starts true and is flipped only by the two switch taps. Only literature reads it: tours
     * always take the online path in updateButton because isLiterature is false for them.
     */
    private var onlineSelected = true

    /**
     * Stays null until bind() runs; while null, updateVisibility() leaves the whole view GONE.
     */
    private var detailed: OoiDetailed? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_premium, this)

        // The module starts hidden and becomes visible only when updateVisibility() finds a
        // qualifying item.
        visibility = View.GONE

        premiumSwitchLayout = findViewById(R.id.premium_switch_layout)
        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        bulletPoint4 = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)

        checkmarkOne = findViewById(R.id.checkmark1)
        checkmarkTwo = findViewById(R.id.checkmark2)

        // A single oval drawable is shared as the background of both checkmarks, so they get the
        // same color and size. Its intrinsic height and width both come from checkmarkOne's max
        // dimensions.
        val drawable = ShapeDrawable(OvalShape()).also {
            checkmarkOne?.apply {
                it.intrinsicHeight = this.maxHeight
            }
            checkmarkOne?.apply {
                it.intrinsicWidth = this.maxWidth
            }
            it.paint.color = ContextCompat.getColor(
                context,
                R.color.customer_colors__group_b
            )
        }
        checkmarkOne?.background = drawable
        checkmarkTwo?.background = drawable

        checkmarkOne?.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.customer_colors__group_b_text
            )
        )
        checkmarkTwo?.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.customer_colors__group_b_text
            )
        )

        // Switch one selects online mode and switch two selects print mode; each rerenders
        // immediately through updateVisibility().
        switchOneLayout = findViewById(R.id.premium_switch_1)
        switchOneLayout?.setOnClickListener {
            selectOnline()
        }
        switchTwoLayout = findViewById(R.id.premium_switch_2)
        switchTwoLayout?.setOnClickListener {
            selectPrint()
        }
    }

    private fun selectPrint() {
        onlineSelected = false
        updateVisibility()
    }

    private fun selectOnline() {
        onlineSelected = true
        updateVisibility()
    }

    /**
     * Must run before bind(). The fragment supplies the lifecycle owner and the navigation target,
     * and the view state supplies product states and the purchase call.
     */
    override fun provide(fragment: BaseFragment, viewModel: ActivityViewState) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        detailed: OoiDetailed
    ) {
        // Fails fast when provide() was skipped, because updateButton needs both references.
        if (viewModel == null || fragment == null) {
            throw IllegalStateException("BillingView#provide() not called. Should be called directly after the view is created")
        }
        this.detailed = detailed
        updateVisibility()
    }

    /**
     * Resets to GONE on every call so a previously shown prompt does not linger. Each early return
     * then keeps the view hidden: no bound item, in-app purchases disabled by the boolean
     * resource, a tour without premium metadata or with user access, or literature lacking the
     * PREMIUM label, lacking premium metadata or already accessible.
     */
    private fun updateVisibility() {
        if (viewModel == null || fragment == null) {
            throw IllegalStateException("BillingView#provide() not called. Should be called directly after the view is created")
        }
        visibility = View.GONE

        val newDetailed = this.detailed ?: return

        if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) return

        // Tours hide the online/print switch and bullets 0 and 4, and keep the other layout rows
        // as inflated.
        if (newDetailed is Tour) {
            val premiumMeta = newDetailed.meta?.premium
            if (premiumMeta != null && premiumMeta.isUserAccess.not()) {

                visibility = View.VISIBLE

                premiumSwitchLayout?.visibility = View.GONE
                bulletPoint0?.visibility = View.GONE
                bulletPoint4?.visibility = View.GONE

                updateButton(newDetailed)
            }
        } else if (newDetailed is Literature && newDetailed.hasLabel(Label.PREMIUM)) {
            // For literature the tour text is hidden, and the bullets, checkmarks and print text
            // follow the selected tab.
            val premiumMeta = newDetailed.meta?.premium
            if (premiumMeta == null || premiumMeta.isUserAccess) return

            visibility = View.VISIBLE
            tourText?.visibility = View.GONE
            // setup based on selected online/print tab
            if (onlineSelected) {
                // Bullet 0 reads as the resource text followed by the number of contained items,
                // for example 12 when oois holds 12 entries.
                bulletPoint0?.text =
                    TextBuilder.from(context, R.string.purchase_online_tourAmount)
                        .append(newDetailed.oois.size.toString())
                        .build()
                bulletPoint0?.visibility = View.VISIBLE
                bulletPoint1?.visibility = View.VISIBLE
                bulletPoint2?.visibility = View.VISIBLE
                bulletPoint3?.visibility = View.VISIBLE
                val premium = newDetailed.meta?.premium?.price
                val sub = newDetailed.priceInfo?.price
                if (premium != null && sub != null) {
                    // Gives the percentage the premium price saves against the item's own price.
                    // For example, a premium price of 30 and a price of 40 give (1 − 0.75) × 100 =
                    // 25. toInt() truncates, so 29.9 shows as 29. Bullet 4 is hidden when either
                    // price is missing.
                    val saving = ((1.0 - (premium.toDouble() / sub)) * 100).toInt()
                    bulletPoint4?.text =
                        TextBuilder.from(context, R.string.purchase_online_saving)
                            .append(saving.toString())
                            .build()
                    bulletPoint4?.visibility = View.VISIBLE
                } else {
                    bulletPoint4?.visibility = View.GONE
                }

                // The visible checkmark marks the active tab: the first for online, the second for
                // print.
                checkmarkOne?.visibility = View.VISIBLE
                checkmarkTwo?.visibility = View.INVISIBLE

                printText?.visibility = View.GONE
            } else {
                bulletPoint0?.visibility = View.GONE
                bulletPoint1?.visibility = View.GONE
                bulletPoint2?.visibility = View.GONE
                bulletPoint3?.visibility = View.GONE
                bulletPoint4?.visibility = View.GONE

                checkmarkOne?.visibility = View.INVISIBLE
                checkmarkTwo?.visibility = View.VISIBLE

                // The ISBN line is set and shown only when the item has an ISBN.
                val isbn = newDetailed.getIsbn()
                if (isbn != null) {
                    printText?.text =
                        TextBuilder.from(context, R.string.isbn_label).append(isbn).build()
                    printText?.visibility = View.VISIBLE
                }
            }
            updateButton(newDetailed)
        }


    }

    /**
     * The button first becomes disabled with the error_price text. It keeps that state when no
     * product can be resolved below, or until the observed product state supplies something else.
     */
    private fun updateButton(detailed: OoiDetailed) {
        purchaseButton?.text = context.getString(R.string.error_price)
        purchaseButton?.isEnabled = false

        // Both the type tag and the runtime class must say literature; the cast in the print
        // branch relies on this.
        val isLiterature =
            detailed.type == OoiType.LITERATURE && detailed is Literature

        // Only literature in print mode uses the shop path; every tour, and literature in online
        // mode, goes to the billing path.
        if (isLiterature && !onlineSelected) {
            // Handle Print/ShopURL
            val price = (detailed as Literature).priceInfo?.priceText

            // Enabled only when a print price text exists and the OPEN_SHOP_URL action reports
            // itself available for this item.
            purchaseButton?.isEnabled = if (price != null) {
                VerboseDetailAction.OPEN_SHOP_URL.isAvailable(context, detailed)
            } else {
                false
            }

            purchaseButton?.text = if (price != null) {
                TextBuilder.from(context, R.string.printed_book_price)
                    .append(price).build()
            } else {
                context.getString(R.string.error_price)
            }

            // Delegates to the listener set through setListener(); the tap does nothing if no
            // listener was set.
            purchaseButton?.setOnClickListener {
                listener?.onAction(VerboseDetailAction.OPEN_SHOP_URL)
            }
        } else {
            // Handle online
            val applicableProduct =
                ProductIdentifier.fromPriceInfo(detailed.getMeta()?.getPremium()) ?: return
            // The product is resolved from the premium metadata; when it resolves to null, the
            // method has already returned and the button stays disabled with error_price. Both
            // identifiers come from that product and are reused by the click handler for
            // purchasing.
            val skuId = applicableProduct.getProductId(context)
            val skuType = applicableProduct.getOfferId(context)

            // Observing through the fragment's view lifecycle ties the observer to that lifecycle;
            // a null fragment throws here.
            val lifecycleOwner = fragment?.viewLifecycleOwner
                ?: throw IllegalStateException("apply(OoiDetailed) called although Fragment viewLifecycle is null")

            val productState = viewModel?.getProductState(skuId, skuType)
            // On each emission, the whole module is hidden first if billing is unavailable;
            // otherwise it is made visible again.
            productState?.observe(lifecycleOwner) {
                // Hide the whole view if billing is not available
                if (!ConnectivityHelper.isBillingAvailable(context)) {
                    visibility = View.GONE
                    return@observe
                }

                visibility = View.VISIBLE

                // A null state counts as CURRENTLY_NOT_AVAILABLE, and a missing price falls back
                // to the premium metadata's price text.
                val availability =
                    it?.availability ?: ActivityViewState.AvailabilityState.CURRENTLY_NOT_AVAILABLE
                val priceText = it?.priceText ?: detailed.getMeta()?.getPremium()?.priceText

                // Choose the correct button text
                val buttonText: String = when {
                    // Branch order matters here. The two subscription products get fixed texts
                    // even without a price, and only other products fall to "unknown" when
                    // priceText is null. Any remaining case appends the price to an unlock text,
                    // worded for all tours or for one tour.
                    applicableProduct == ProductIdentifier.SUBSCRIPTION_PRO -> {
                        if (isLiterature) {
                            context.getString(R.string.buyLiterature_pro)
                        } else {
                            context.getString(R.string.buyTour_pro)
                        }
                    }

                    applicableProduct == ProductIdentifier.SUBSCRIPTION_PRO_PLUS -> {
                        if (isLiterature) {
                            context.getString(R.string.buyLiterature_proPlus)
                        } else {
                            context.getString(R.string.buyTour_proPlus)
                        }
                    }

                    priceText == null -> TextBuilder.from(
                        context,
                        com.zendelix.showcase.R.string.unknown
                    )
                        .build()

                    isLiterature -> {
                        TextBuilder.from(context, R.string.unlock_all_tours_price)
                            .append(priceText)
                            .build()
                    }

                    else -> {
                        TextBuilder.from(context, R.string.unlock_tour_price)
                            .append(priceText)
                            .build()
                    }
                }

                // USER_NOT_LOGGED_IN still enables the button so a tap can start the login flow.
                // Any state not listed leaves the button as it was.
                when (availability) {
                    ActivityViewState.AvailabilityState.AVAILABLE -> {
                        purchaseButton?.isEnabled = true
                        purchaseButton?.text = buttonText
                    }
                    ActivityViewState.AvailabilityState.CURRENTLY_NOT_AVAILABLE -> {
                        purchaseButton?.text =
                            context.getString(R.string.error_price)
                        purchaseButton?.isEnabled = false
                    }
                    ActivityViewState.AvailabilityState.NOT_SUPPORTED -> {
                        purchaseButton?.text =
                            context.getString(R.string.not_available)
                        purchaseButton?.isEnabled = false
                    }
                    ActivityViewState.AvailabilityState.USER_NOT_LOGGED_IN -> {
                        purchaseButton?.isEnabled = true
                        purchaseButton?.text = buttonText
                    }
                    else -> {
                        // Nothing to do
                    }
                }
            }

            // The tap does nothing when the fragment or its activity is gone. Otherwise it first
            // requires a login.
            purchaseButton?.setOnClickListener {
                val baseFragment = fragment ?: return@setOnClickListener
                val activity = baseFragment.activity ?: return@setOnClickListener

                FragmentLauncher.requireLogin(baseFragment) { isLoggedIn ->
                    if (isLoggedIn) {
                        // Logged-in users go to the community page for either subscription
                        // product; any other product starts a purchase with the resolved SKU, the
                        // offer id and the item's id.
                        when (applicableProduct) {
                            ProductIdentifier.SUBSCRIPTION_PRO -> {
                                NavigationActions.showCommunityPage(
                                    baseFragment
                                )
                            }
                            ProductIdentifier.SUBSCRIPTION_PRO_PLUS -> {
                                NavigationActions.showCommunityPage(
                                    baseFragment
                                )
                            }
                            else -> {
                                viewModel?.purchase(
                                    activity = activity,
                                    skuId = skuId,
                                    skuType = skuType,
                                    detailedOoiId = detailed.getId()
                                )
                            }
                        }
                    } else {
                        // If the login callback reports no login, the community screen opens with
                        // the flag set to true.
                        NavigationActions.showCommunity(baseFragment, true)
                    }
                }

            }
        }
    }
}
