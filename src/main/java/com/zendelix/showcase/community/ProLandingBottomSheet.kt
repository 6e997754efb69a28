/*
 * Shows a bottom sheet that offers two subscription tiers, Pro and Pro Plus, and starts a purchase
 * or upgrade for the tier the user picks. onCreateView caches the views, and onActivityCreated
 * observes the current user; each user emission selects a tab from the
 * "pro_plus_button_highlighted" argument. Selecting a tab restyles both tab cards, rebuilds the
 * benefit rows and observes the tier's billing product state, which sets the price, the buy button
 * and the trial label. A buy click goes through handlePurchaseRequest, which either asks the user
 * to log in, launches a new purchase, or routes an existing subscription to an in-app upgrade or
 * an info dialog. The billing view model is shared with the host activity, and the purchase
 * listener is told once a flow has been started.
 */
package com.zendelix.showcase.community

import android.content.DialogInterface
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.text.TextBuilder
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainViewModel
import com.zendelix.showcase.billing.ActivityViewState
import com.zendelix.showcase.billing.ActivityViewState.AvailabilityState
import com.zendelix.showcase.billing.MembershipLevel
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.AppWebModule
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.R
import java.util.Locale
import kotlin.math.max

/**
 * Also acts as the click listener for its own alert dialogs, so the login prompt can route its
 * positive button through onButtonClick.
 */
class ProLandingBottomSheet : SheetDialogFragment(), AlertDialogFragment.ButtonClickListener {

    /**
     * Assigned in onCreate, so every method that reads it depends on onCreate having run first.
     */
    private lateinit var billingViewModel: ActivityViewState

    /**
     * View references are found in onCreateView and stay null if the layout lacks the id; every
     * use is null-safe, so a missing view is skipped rather than crashing.
     */
    private var proLayout: LinearLayout? = null
    private var proPlusLayout: LinearLayout? = null
    private var proPlusImage: ImageView? = null
    private var proPlusText: TextView? = null
    private var proPlusPriceText: TextView? = null
    private var proPlusYear: TextView? = null
    private var proImage: ImageView? = null
    private var proText: TextView? = null
    private var proPriceText: TextView? = null
    private var proYear: TextView? = null
    private var benefitsList: LinearLayout? = null
    private var buyButton: StandardButton? = null
    private var trialText: TextView? = null

    /**
     * Kept so the helpers can look up views that are not cached in fields, such as the logo, the
     * benefits title and the link texts.
     */
    private var rootView: View? = null

    /**
     * Latest value from the user observer, or null before the first emission or when there is no
     * user. Click handlers read this field when clicked, not when the listener was set.
     */
    private var user: User? = null
    /**
     * Largest height seen so far for the benefits list, in pixels; zero means no height has been
     * measured yet and none is fixed.
     */
    private var benefitsHeight = 0

    /**
     * Not assigned anywhere in this class; when it stays null, purchases and upgrades still start
     * but nobody is notified.
     */
    @BaseFragment.Inject
    private var purchaseListener: PurchaseListener? = null

    /**
     * Callback fired right after a purchase or upgrade flow has been launched, not after it
     * completes.
     */
    interface PurchaseListener {
        fun onPurchased()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the sheet shares billing state with the activity and its
        // other fragments. The cast throws ClassCastException if MainViewModel does not implement
        // ActivityViewState.
        billingViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java] as ActivityViewState
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, so the sheet's dialog container adds the view itself.
        rootView = inflater.inflate(R.layout.fragment_pro_and_pro_plus_landing_bottom_sheet, container, false)

        rootView?.findViewById<ImageView>(R.id.image_background)?.let {
            // The banner background is loaded through the image library with this fragment as
            // lifecycle owner, so the load follows the fragment's lifecycle.
            OAGlide.with(this).load(R.drawable.pro_banner_image_background).into(it)
        }

        proLayout = rootView?.findViewById(R.id.pro_layout)
        proImage = rootView?.findViewById(R.id.pro_imageview)
        proText = rootView?.findViewById(R.id.pro_text)
        proPriceText = rootView?.findViewById(R.id.pro_price_text)
        proYear = rootView?.findViewById(R.id.pro_year)
        proPlusLayout = rootView?.findViewById(R.id.pro_plus_layout)
        proPlusImage = rootView?.findViewById(R.id.pro_plus_image)
        proPlusText = rootView?.findViewById(R.id.pro_plus_text)
        proPlusPriceText = rootView?.findViewById(R.id.pro_plus_price_text)
        proPlusYear = rootView?.findViewById(R.id.pro_plus_year)
        benefitsList = rootView?.findViewById(R.id.benefits_list)
        buyButton = rootView?.findViewById(R.id.button_buy)
        trialText = rootView?.findViewById(R.id.text_trial)

        // The "maybe later" action is plain text, not a button; it is underlined in full and only
        // dismisses the sheet.
        rootView?.findViewById<TextView>(R.id.button_maybe_later)?.let {
            val maybeLaterText = getString(com.zendelix.showcase.R.string.button_maybe_later)
            val spannableString = SpannableString(maybeLaterText)
            // The span covers the whole string, from 0 to its length, with no extra flags.
            spannableString.setSpan(UnderlineSpan(), 0, maybeLaterText.length, 0)
            it.text = spannableString
            it.setOnClickListener {
                dismiss()
            }
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs again on every user emission, so a later change of user resets the selected tab to
        // the one named by the argument and sets the tab listeners again, replacing the previous
        // ones.
        LiveDataUtils.observeUser(CurrentUserProvider.forFragment(this), lifecycleOwner) { user ->
            this.user = user

            // Missing arguments or a missing key count as false, so the Pro tab is the default.
            if (arguments?.getBoolean("pro_plus_button_highlighted") == true) {
                showProPlusLayout()
            } else {
                showProLayout()
            }

            proLayout?.setOnClickListener {
                showProLayout()
            }

            proPlusLayout?.setOnClickListener {
                showProPlusLayout()
            }
        }
    }

    /**
     * Marks the Pro tab as selected: it gets the filled background, dark text and larger sizes
     * (14, 16 and 12 sp), while Pro Plus gets the border, white text and smaller sizes (12, 14 and
     * 11 sp). The method then rebuilds the benefits and observes the Pro product's billing state.
     */
    private fun showProLayout() {
        showProLogo()

        // Links are set again on each tab switch; the handlers do the same thing, so setting them
        // again only replaces the old ones.
        setupLinks()

        proPlusLayout?.setBackgroundResource(R.drawable.banner_border)
        proPlusImage?.setImageResource(R.drawable.ic_pro_plus_white_24dp)
        proPlusText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        proPlusPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        proPlusYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        }

        proLayout?.setBackgroundResource(R.drawable.banner_background)
        proImage?.setImageResource(R.drawable.ic_pro)
        proText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        proPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        proYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        rootView?.findViewById<TextView?>(R.id.benefits_title)?.text = getString(com.zendelix.showcase.R.string.community_pro_headline)
        // Old rows must be removed first, because populateBenefits only appends.
        benefitsList?.removeAllViews()
        populateBenefits(benefitsList, false)

        val product = ProductIdentifier.SUBSCRIPTION_PRO
        val productId = product.getProductId(requireContext())
        val offerId = product.getOfferId(requireContext())

        // Each emission updates the price and the buy button. A null state counts as
        // CURRENTLY_NOT_AVAILABLE, which disables the button and hides the trial label.
        billingViewModel.getProductState(productId, offerId).observe(lifecycleOwner) {
            // The benefits link is set from each new state, so whether it carries the userLevel
            // parameter follows the latest availability.
            setupBenefitsLink(user, it?.availability)

            proPriceText?.text = it?.price

            val userLevel = user?.membership
            // Any Pro user, Pro Plus included if isProUser covers it, sees a disabled "your
            // membership" button on this tab whatever the product availability is.
            if (userLevel != null && userLevel.isProUser) {
                buyButton?.text = getString(com.zendelix.showcase.R.string.landingpage_pro_button_yourMembership)
                buyButton?.isEnabled = false
                trialText?.visibility = View.GONE
            } else {
                when (it?.availability ?: AvailabilityState.CURRENTLY_NOT_AVAILABLE) {
                    // A logged-out user can still press buy; handlePurchaseRequest then sees a
                    // null user and shows the login prompt instead of purchasing.
                    AvailabilityState.USER_NOT_LOGGED_IN, AvailabilityState.AVAILABLE -> {
                        buyButton?.text = getString(com.zendelix.showcase.R.string.purchase_proMember_none)
                        buyButton?.isEnabled = true
                        buyButton?.setOnClickListener {
                            handlePurchaseRequest(user, false)
                        }
                        trialText?.visibility = View.VISIBLE
                        trialText?.text = getString(com.zendelix.showcase.R.string.button_label_1monthtrial)
                    }
                    AvailabilityState.CURRENTLY_NOT_AVAILABLE, AvailabilityState.NOT_SUPPORTED -> {
                        buyButton?.text = getString(com.zendelix.showcase.R.string.error_price)
                        // The listener is cleared as well as the button disabled, so a stale
                        // purchase handler from an earlier emission cannot fire.
                        buyButton?.setOnClickListener(null)
                        buyButton?.isEnabled = false
                        trialText?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Mirror of showProLayout with the roles swapped: Pro Plus gets the filled background and
     * larger dark text, Pro gets the border and smaller white text, and the Pro Plus product is
     * observed.
     */
    private fun showProPlusLayout() {
        showProPlusLogo()

        setupLinks()

        proPlusLayout?.setBackgroundResource(R.drawable.banner_background)
        proLayout?.setBackgroundResource(R.drawable.banner_border)
        proPlusImage?.setImageResource(R.drawable.ic_proplus)
        proPlusText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        proPlusPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        proPlusYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        proImage?.setImageResource(R.drawable.ic_pro_white_24dp)
        proText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        proPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        proYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        }

        rootView?.findViewById<TextView?>(R.id.benefits_title)?.text = getString(com.zendelix.showcase.R.string.community_pro_plus_headline)
        benefitsList?.removeAllViews()
        populateBenefits(benefitsList, true)

        val product = ProductIdentifier.SUBSCRIPTION_PRO_PLUS
        val productId = product.getProductId(requireContext())
        val offerId = product.getOfferId(requireContext())

        billingViewModel.getProductState(productId, offerId).observe(lifecycleOwner) {
            setupBenefitsLink(user, it?.availability)

            proPlusPriceText?.text = it?.price

            val userLevel = user?.membership
            // Only a Pro Plus level disables this tab's button, so a plain Pro user can still
            // press it, which leads to the upgrade path in handlePurchaseRequest.
            if (userLevel != null && ImageUtils.isProPlus(userLevel)) {
                buyButton?.text = getString(com.zendelix.showcase.R.string.landingpage_pro_button_yourMembership)
                buyButton?.isEnabled = false
                trialText?.visibility = View.GONE
            } else {
                when (it?.availability ?: AvailabilityState.CURRENTLY_NOT_AVAILABLE) {
                    AvailabilityState.USER_NOT_LOGGED_IN, AvailabilityState.AVAILABLE -> {
                        buyButton?.text = getString(com.zendelix.showcase.R.string.purchase_proMemberPlus_none)
                        buyButton?.isEnabled = true
                        buyButton?.setOnClickListener {
                            // Passes true so that handlePurchaseRequest picks the Pro Plus product
                            // and its login prompt.
                            handlePurchaseRequest(user, true)
                        }
                        trialText?.visibility = View.VISIBLE
                        trialText?.text = getString(com.zendelix.showcase.R.string.button_label_1monthtrial_plus)
                    }
                    AvailabilityState.CURRENTLY_NOT_AVAILABLE, AvailabilityState.NOT_SUPPORTED -> {
                        buyButton?.text = getString(com.zendelix.showcase.R.string.error_price)
                        buyButton?.setOnClickListener(null)
                        buyButton?.isEnabled = false
                        trialText?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Appends one row per benefit string to the given list. Pro Plus always has four fixed
     * messages, while Pro uses the country-dependent list from getBenefitMessages. It then pins
     * the list height so the sheet does not jump when switching tabs.
     */
    private fun populateBenefits(benefitsList: LinearLayout?, proPlus: Boolean) {
        val benefits = if (proPlus) {
            arrayListOf(
                com.zendelix.showcase.R.string.community_pro_plus_message_one,
                com.zendelix.showcase.R.string.community_pro_plus_message_two,
                com.zendelix.showcase.R.string.community_pro_plus_message_three,
                com.zendelix.showcase.R.string.community_pro_plus_message_four,
            )
        } else {
            getBenefitMessages()
        }

        // Create checkmark icon
        val checkmarkIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_checkmark_24dp)
        // One drawable instance, tinted white once, is shared by every checkmark row. The
        // BlendMode filter is used from API 29 (Q), and the PorterDuff form on older versions.
        checkmarkIcon?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                it.colorFilter = BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP)
            } else {
                it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }
        }

        benefits.forEachIndexed { index, benefitRes ->
            // Create layout params
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Each row gets the activity horizontal margin on both sides and 8 dp above it.
                marginStart = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                topMargin = DisplayUtils.dpToPx(requireContext(), 8f)
                marginEnd = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            }

            // Main linear layout
            val mainLinearLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setLayoutParams(layoutParams)
                gravity = Gravity.CENTER_VERTICAL
            }

            // Checkmark image
            val imageSize = DisplayUtils.dpToPx(requireContext(), 20f)
            val checkmarkImageView = ImageView(context).apply {
                setLayoutParams(
                    LinearLayout.LayoutParams(imageSize, imageSize)
                )
                setImageDrawable(checkmarkIcon)
                setPadding(0, 0, DisplayUtils.dpToPx(requireContext(), 4f), 0)
            }
            mainLinearLayout.addView(checkmarkImageView)

            // Text
            val textView = TextView(context).apply {
                text = resources.getString(benefitRes)
                compoundDrawablePadding = DisplayUtils.dpToPx(requireContext(), 6f)
                // textSize set this way is in sp; the thin black shadow keeps the white text
                // readable on the banner image.
                textSize = 14f
                setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_white))
                setShadowLayer(1f, 0f, 0f, ContextCompat.getColor(requireContext(), com.zendelix.showcase.R.color.oa_black))
            }

            // Add the country specific icon to the first pro benefit
            if (index == 0 && !proPlus) {
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    getCountryFlagDrawable(),
                    null,
                    null,
                    null
                )
            }

            mainLinearLayout.addView(textView)

            benefitsList?.addView(mainLinearLayout)
        }

        // The height read here is from the last layout pass, so it reflects the previous content,
        // not the rows just added. Example: the first call sees 0, so nothing is fixed; if the Pro
        // list was later laid out at 300 px, switching to Pro Plus gives max(0, 300) = 300 and
        // pins the list at 300 px, and a later smaller measurement never lowers it.
        if (benefitsList != null) {
            benefitsHeight = max(benefitsHeight, benefitsList.height)
        }
        if (benefitsHeight > 0) {
            benefitsList?.layoutParams?.height = benefitsHeight
        }
    }

    /**
     * Uses the default locale's country, not the SIM or network country, lowercased so it can be
     * compared with the lowercase codes below.
     */
    private fun getCountryCode(): String {
        val countryCode = Locale.getDefault().country.lowercase()

        return countryCode
    }

    /**
     * Picks the Pro benefit strings by country. DACH (de, at, ch), gb, fr and us each get three
     * regional messages plus the shared "four" and "five", five in all. Any other country gets
     * four generic messages without "five". Example: locale de_AT gives "at", which selects the
     * DACH list.
     */
    private fun getBenefitMessages(): ArrayList<Int> {
        val countryCode = getCountryCode()

        val benefitsMessages = ArrayList<Int>()
        if (countryCode in arrayOf("de", "at", "ch")) {
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_one_dach)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_two_dach)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_three_dach)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_four)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_five)
        } else if (countryCode == "gb") {
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_one_gb)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_two_gb)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_three_gb)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_four)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_five)
        } else if (countryCode == "fr") {
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_one_fr)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_two_fr)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_three_fr)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_four)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_five)
        } else if (countryCode == "us") {
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_one_us)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_two_us)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_three_us)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_four)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_five)
        } else {
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_one)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_two)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_three)
            benefitsMessages.add(com.zendelix.showcase.R.string.community_pro_message_four)
        }

        return benefitsMessages
    }

    /**
     * Only us, gb and fr have a flag icon; the DACH countries have regional text but get null
     * here.
     */
    private fun getCountryFlagDrawable(): Drawable? {
        val countryCode = getCountryCode()

        val iconId = when (countryCode) {
            "us" -> R.drawable.community_pro_message_two_us
            "gb" -> R.drawable.community_pro_message_two_gb
            "fr" -> R.drawable.community_pro_message_two_fr
            else -> null
        }

        return if (iconId != null) {
            ContextCompat.getDrawable(requireContext(), iconId)
        } else {
            null
        }
    }

    /**
     * Decides what a buy click does: with no user it asks for a login; for a Pro member it goes to
     * handleExistingSubscription with the clicked tier as the new product and the other tier as
     * the old one; otherwise it purchases the clicked tier directly.
     */
    private fun handlePurchaseRequest(user: User?, proPlus: Boolean) {
        if (user == null) {
            askToLogin(proPlus)
        } else {
            if (proPlus) {
                if (user.membership?.isProUser == true) {
                    handleExistingSubscription(user, ProductIdentifier.SUBSCRIPTION_PRO_PLUS, ProductIdentifier.SUBSCRIPTION_PRO)
                } else {
                    purchase(ProductIdentifier.SUBSCRIPTION_PRO_PLUS)
                }
            } else {
                if (user.membership?.isProUser == true) {
                    handleExistingSubscription(user, ProductIdentifier.SUBSCRIPTION_PRO, ProductIdentifier.SUBSCRIPTION_PRO_PLUS)
                } else {
                    purchase(ProductIdentifier.SUBSCRIPTION_PRO)
                }
            }
        }
    }

    /**
     * Public entry point that launches the billing flow for one product. It returns without doing
     * anything if the product has no membership level or the fragment is not attached to an
     * activity.
     */
    fun purchase(product: ProductIdentifier) {
        val membershipLevel = product.membershipLevel ?: return
        val activity = activity ?: return
        billingViewModel.purchase(activity, product.getProductId(activity), product.getOfferId(activity), membershipLevel.payedContentId)
        // Called as soon as the billing call returns, without waiting for the purchase result.
        purchaseListener?.onPurchased()
    }

    /**
     * Finds the first Pro or Pro Plus subscription that is active or cancelled; if there is none,
     * nothing happens. Only a Google Play subscription bought in this app (buyPlace equal to the
     * app's project id string) is upgraded in-app. Other stores and places only show a dialog that
     * names where the subscription was bought.
     */
    private fun handleExistingSubscription(user: User, newProduct: ProductIdentifier, oldProduct: ProductIdentifier) {
        user.membership?.subscriptions?.firstOrNull {
            (it.payedContentId == MembershipLevel.PRO_PLUS.payedContentId || it.payedContentId == MembershipLevel.PRO.payedContentId)
                && (it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED)
        }?.let {
            // Both conditions are needed: a Google Play subscription from another app cannot be
            // replaced from here, so it falls through to the next branch.
            if (it.platform == Subscription.Platform.GOOGLE_PLAY_BILLING && it.buyPlace == resources.getString(com.zendelix.showcase.R.string.app__project_id)) {
                val membershipLevel = newProduct.membershipLevel ?: return
                val activity = activity ?: return
                // Passes the old product id so the billing layer can replace that subscription
                // instead of adding a second one.
                billingViewModel.upgrade(
                    activity,
                    newProduct.getProductId(activity),
                    oldProduct.getProductId(activity),
                    newProduct.getOfferId(activity),
                    membershipLevel.payedContentId,
                )
                purchaseListener?.onPurchased()
            } else if (it.platform == Subscription.Platform.GOOGLE_PLAY_BILLING) {
                // These dialogs are tagged with the AlertDialogFragment class name, not
                // AskToLoginAlert, so onButtonClick ignores their OK button and the dialog handles
                // it alone.
                showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(
                            TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.alert_upgrade_sub_text_android)
                                .append(it.buyPlaceDisplayName)
                                .build()
                        )
                        .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                        .build(), AlertDialogFragment::class.java.name
                )
            } else if (it.platform == Subscription.Platform.APPLE_STORE) {
                // Apple subscriptions use the iOS wording with the place of purchase appended.
                showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(
                            TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.alert_upgrade_sub_text_ios)
                                .append(it.buyPlaceDisplayName)
                                .build()
                        )
                        .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                        .build(), AlertDialogFragment::class.java.name
                )
            } else {
                // Every other platform, including a null one, falls back to the web wording.
                showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(
                            TextBuilder.from(requireContext(), com.zendelix.showcase.R.string.alert_upgrade_sub_text_web)
                                .append(it.buyPlaceDisplayName)
                                .build()
                        )
                        .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                        .build(),
                    AlertDialogFragment::class.java.name
                )
            }
        }
    }

    /**
     * Logo is tinted white with SRC_ATOP, so the drawable's own colours are replaced by white.
     */
    private fun showProLogo() {
        rootView?.findViewById<ImageView?>(R.id.subscription_logo)?.apply {
            setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_pro_70dp))
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun showProPlusLogo() {
        rootView?.findViewById<ImageView?>(R.id.subscription_logo)?.apply {
            setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_pro_plus_70dp))
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Opens the privacy and terms portal pages in the in-app web module; the URL is built at click
     * time from a new OAX instance.
     */
    private fun setupLinks() {
        rootView?.findViewById<TextView?>(R.id.first_link)?.setOnClickListener {
            val url = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
            navigationDelegate.navigateTo(AppWebModule.newInstance(url), null)
        }

        rootView?.findViewById<TextView?>(R.id.second_link)?.setOnClickListener {
            val url = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS)
            navigationDelegate.navigateTo(AppWebModule.newInstance(url), null)
        }
    }

    /**
     * Before the first state, or while the product cannot be bought, the portal Pro page opens
     * unchanged. Otherwise userLevel is appended as a query parameter, with 0 when there is no
     * user or membership. Example: a level of 2 opens the Pro URL with userLevel=2 added to its
     * query.
     */
    private fun setupBenefitsLink(user: User?, availabilityState: AvailabilityState?) {
        rootView?.findViewById<TextView?>(R.id.see_all_benefits)?.setOnClickListener {
            val originalUrl = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO)
            if (availabilityState == null || availabilityState == AvailabilityState.CURRENTLY_NOT_AVAILABLE || availabilityState == AvailabilityState.NOT_SUPPORTED) {
                navigationDelegate.navigateTo(AppWebModule.newInstance(originalUrl), null)
            } else {
                val userLevel = user?.membership?.level ?: 0
                val urlWithParameters = Uri.parse(originalUrl).buildUpon()
                    .appendQueryParameter("userLevel", userLevel.toString())
                    .build()
                navigationDelegate.navigateTo(AppWebModule.newInstance(urlWithParameters.toString()), null)
            }
        }
    }

    /**
     * Both variants use the tier's buy-button text as the title and carry the AskToLoginAlert tag,
     * which onButtonClick uses to recognise them.
     */
    private fun askToLogin(proPlus: Boolean) {
        if (proPlus) {
            showDialog(
                AlertDialogFragment.builder()
                    .setTitle(getString(com.zendelix.showcase.R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(com.zendelix.showcase.R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                    .setNegativeButton(getString(com.zendelix.showcase.R.string.cancel))
                    .build(),
                AskToLoginAlert
            )
        } else {
            showDialog(
                AlertDialogFragment.builder()
                    .setTitle(getString(com.zendelix.showcase.R.string.purchase_proMember_none))
                    .setMessage(getString(com.zendelix.showcase.R.string.alert_login_pro_text))
                    .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                    .setNegativeButton(getString(com.zendelix.showcase.R.string.cancel))
                    .build(),
                AskToLoginAlert
            )
        }
    }

    /**
     * Only acts on dialogs tagged AskToLoginAlert; any other dialog tag is ignored. It dismisses
     * the prompt first, and on the positive button calls NavigationActions.showCommunityOnDialog
     * with this sheet; cancel just closes it.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (AskToLoginAlert == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                NavigationActions.showCommunityOnDialog(this)
            }
        }
    }

    companion object Factory {

        /**
         * Tag shared by showDialog in askToLogin and the check in onButtonClick; both must use the
         * same value.
         */
        private const val AskToLoginAlert: String = "ask_to_login_dialog"

        @JvmStatic
        @JvmOverloads
        fun newInstance(proPlusButtonHighlighted: Boolean = false): ProLandingBottomSheet {
            val args = Bundle().apply {
                // This key is not read in this class; only "pro_plus_button_highlighted" is read,
                // in onActivityCreated.
                putBoolean("start_expanded", true)
                putBoolean("pro_plus_button_highlighted", proPlusButtonHighlighted)
            }

            return ProLandingBottomSheet().apply {
                arguments = args
            }
        }
    }
}
