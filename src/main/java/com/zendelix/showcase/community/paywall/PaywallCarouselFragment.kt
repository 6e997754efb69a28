/*
 * Shows a paywall carousel: panels in a ViewPager with tab dots, and a bottom sheet footer holding
 * two subscription buttons, terms text and link buttons. onCreateView builds the view with a
 * waiting state showing. When PaywallViewModel's dashBoardViewState emits a Carousel, showCarousel
 * fills the adapter, binds the footer and starts a coroutine that advances the pages every 6
 * seconds until the pager is touched. While pages scroll, the sheet's peek height is interpolated
 * between per-page heights, and the tab dots are kept 40dp above the sheet and faded out after
 * settling past the first page. The heights depend on the highlighted button's measured height,
 * which onSearchClosed stores in extraOffset once layout has run.
 */
package com.zendelix.showcase.community.paywall

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.objects.CarouselButton
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainViewModel
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.viewmodel.PaywallViewModel
import com.zendelix.showcase.billing.ActivityViewState
import com.zendelix.showcase.billing.MembershipLevel
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PaywallCarouselFragment : ModuleFragment(), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var highlightedButton: StandardButton? = null
    private var secondaryButton: StandardButton? = null
    private var compareLink: TextView? = null
    private var footerTitle: TextView? = null
    private var footerDesc: TextView? = null
    private var footerLinksContainer: LinearLayout? = null
    private var waitingState: LinearLayout? = null
    private var bottomSheetView: LinearLayout? = null
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    private var touchInterceptView: View? = null
    private var toolbar2: Toolbar? = null

    private var adapter: PaywallCarouselAdapter? = null

    /**
     * Measured height of highlightedButton in pixels, set by onSearchClosed. Until then it is -1,
     * so computePeekHeight subtracts 2 px for the two buttons instead of adding their height.
     */
    private var extraOffset: Int = 0
    /**
     * Tab-dot fade state for onPageScrolled: 1 after a fade-in was handled, -1 after a fade-out
     * was scheduled, 0 before the first scroll event. A repeat of the current direction is
     * ignored.
     */
    private var lastDirection: Int = 0
    /**
     * Current tab-dot alpha animation. onPageScrolled cancels it whenever it starts a replacement,
     * so an old and a new animation never both run.
     */
    private var animator: Animator? = null
    /**
     * Auto-advance coroutine from startAnimationLoop. It is cancelled by a touch, by a restart of
     * the loop and in onDestroy.
     */
    private var animationJob: Job? = null
    private lateinit var viewModel: PaywallViewModel
    private var showcaseViewModel: ActivityViewState? = null

    init {
        // The initializer runs after the field's own 0, so -1 is the value the fragment actually
        // starts with.
        extraOffset = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the loaded Carousel outlives configuration changes instead
        // of being fetched per view.
        viewModel = ViewModelProvider(this).get(PaywallViewModel::class.java)
        showcaseViewModel =
            ViewModelProvider(requireActivity()).get(MainViewModel::class.java) as ActivityViewState
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observed with the view's lifecycle, so updates stop with a destroyed view and resume
        // with the new one. A null emission leaves the waiting state showing.
        viewModel.dashBoardViewState.observe(viewLifecycleOwner) { carousel ->
            if (carousel != null) {
                showCarousel(carousel)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_paywall_carousel, container, false)
        toolbar2 = view.findViewById(R.id.toolbar)
        setupToolbar(toolbar2)
        bottomSheetView = view.findViewById(R.id.bottomSheetView)
        if (bottomSheetView != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView!!)
        }
        // onSlide repositions the tab dots on every slide frame, so they follow the sheet's moving
        // top edge.
        bottomSheetBehavior?.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {

            }

            override fun onSlide(view: View, slideOffset: Float) {
                onAddClicked()
            }
        })

        touchInterceptView = view.findViewById(R.id.touchintercept)

        highlightedButton = view.findViewById(R.id.highlightedButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)

        footerTitle = view.findViewById(R.id.footerTitle)
        footerDesc = view.findViewById(R.id.footerDesc)
        footerLinksContainer = view.findViewById(R.id.footerLinksContainer)
        waitingState = view.findViewById(R.id.waiting_state)

        compareLink = view.findViewById(R.id.compareLink)
        val compareText = getString(com.zendelix.showcase.R.string.paywall_compare_products)
        val text = SpannableString(compareText)
        // The underline span covers the whole string.
        text.setSpan(UnderlineSpan(), 0, compareText.length, 0)
        compareLink?.text = text
        // Smooth-scrolls to the last page (count - 1). Nothing happens while the adapter is null.
        compareLink?.setOnClickListener {
            adapter?.let {
                viewPager?.setCurrentItem(
                    it.count - 1,
                    true
                )
            }
        }

        viewPager = view.findViewById(R.id.viewpager)
        // Keeps up to five pages on each side of the current one instantiated.
        viewPager?.offscreenPageLimit = 5

        // The adapter is created here but is attached to the pager only in showCarousel, after its
        // panels are set.
        adapter = PaywallCarouselAdapter(requireContext())

        viewPager?.addOnPageChangeListener(this)
        tabLayout = view.findViewById(R.id.tabDots)
        // autoRefresh true lets the dots rebuild when showCarousel attaches the adapter later.
        tabLayout?.setupWithViewPager(viewPager, true)

        viewPager?.addOnPageChangeListener(this)

        // Places the tab dots against the sheet's initial position before any scroll happens.
        onAddClicked()

        // The waiting state stays until showCarousel hides it.
        setWaitingVisible(true)

        onViewAttached(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captures the highlighted button's height once it is laid out, so peek heights include
        // it.
        onSearchClosed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The coroutine runs in its own scope, not one tied to the fragment, so it must be stopped
        // here explicitly.
        animationJob?.cancel()
    }

    override fun onResume() {
        super.onResume()

        activity?.apply {
            if (!LayoutHelper.isSplitScreen(this)) {
                // Portrait is locked while resumed, except in split screen. onPause releases it
                // under the same condition.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
    }

    override fun onPause() {
        super.onPause()

        activity?.apply {
            if (!LayoutHelper.isSplitScreen(this)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    private fun showCarousel(carousel: Carousel) {
        setWaitingVisible(false)

        // Panels are set before the adapter is attached, so the pager's first layout already sees
        // the real count. Page 0 is marked selected because the auto-advance loop starts from
        // index 0.
        adapter?.setPanels(carousel.panels)
        viewPager?.adapter = adapter
        adapter?.setSelectedPage(0)

        toolbar2?.title = carousel.title

        // The sheet is made visible only now that there is footer content to show.
        bottomSheetView?.visibility = View.VISIBLE
        bindFooter(carousel)

        startAnimationLoop()
    }

    private fun bindFooter(carousel: Carousel) {
        val buttons = carousel.buttons
        // Returning here when buttons is null or empty also leaves the compare link, the terms
        // text and the links unbound.
        if (buttons?.isNotEmpty() != true) {
            return
        }

        val prefix = " "
        // Each button goes to one of the two footer views, chosen by isHighlighted. With several
        // buttons of one kind, the last one wins, and styleButton is passed the same flag.
        for (button in buttons) {
            if (button.isHighlighted) {
                val messageBuilder =
                    TextBuilder.from(
                        requireContext(),
                        com.zendelix.showcase.R.string.paywall_proplus_trial_message
                    )
                val trialLengthAsText =
                    getString(com.zendelix.showcase.R.string.paywall_button_trial_length_text)
                val info = messageBuilder.append(trialLengthAsText).build()
                val button1 = button.subscription.payedContentTitle + " " + button.buttonText
                val text =
                    SpannableString("$prefix$button1\n$info")
                // The smaller, normal-weight spans run from index button1.length to the end of the
                // text, which begins with prefix.
                text.setSpan(RelativeSizeSpan(0.9f), button1.length, text.length, 0)
                text.setSpan(StyleSpan(Typeface.NORMAL), button1.length, text.length, 0)
                highlightedButton?.text = text
                // The listener captures this button's subscription id, so each footer view buys
                // its own subscription.
                highlightedButton?.setOnClickListener {
                    startSubscriptionPurchase(
                        button.subscription.id
                    )
                }
            } else {
                val button1 = button.subscription.payedContentTitle
                val text =
                    SpannableString(button1 + "\n" + button.buttonText)
                // Example: title "Pro" (length 3) and text "Pro\n4.99". The spans cover indices 3
                // to 8, that is the newline and the price line, at 90% size and normal style. The
                // title keeps the button's own style.
                text.setSpan(RelativeSizeSpan(0.9f), button1.length, text.length, 0)
                text.setSpan(StyleSpan(Typeface.NORMAL), button1.length, text.length, 0)
                secondaryButton?.text = text
                secondaryButton?.setOnClickListener {
                    startSubscriptionPurchase(
                        button.subscription.id
                    )
                }
            }
            styleButton(button, button.isHighlighted)
        }

        // Hide the "compare products" link on the last page.
        viewPager?.let {
            // bindFooter runs again on every onPageSelected, so this visibility tracks the current
            // page.
            compareLink?.visibility = if (hasNextPage(it.currentItem)) View.VISIBLE else View.GONE
        }

        val footer = carousel.footer
        footerTitle?.text = footer.subscriptionTermsTitle
        footerDesc?.text = footer.subscriptionTermsText

        // Old link views are removed first. bindFooter repeats on each page selection, and without
        // this the links would pile up.
        footerLinksContainer?.removeAllViews()
        for (links in footer.footerLinks) {
            val linkView = AppCompatButton(
                requireContext(), null, android.R.style.Widget_Button_Small
            )
            val outValue = TypedValue()
            // Resolves the theme's selectableItemBackground, so the links get the standard pressed
            // feedback without a drawable of their own.
            requireContext().theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                outValue, true
            )
            linkView.setBackgroundResource(outValue.resourceId)
            linkView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    com.zendelix.showcase.R.color.accentBlue
                )
            )
            // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time.
            linkView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                linkView.resources.getDimension(R.dimen.text_small)
            )
            linkView.paintFlags = linkView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            val layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            linkView.layoutParams = layoutParams
            linkView.isAllCaps = false

            // A zero minimum height plus 4dp padding keeps the links compact instead of taking the
            // small button style's default height.
            linkView.minHeight = 0
            linkView.setTypeface(null, Typeface.NORMAL)
            val padding = DisplayUtils.dpToPx(requireContext(), 4f)
            linkView.setPadding(padding, padding, padding, padding)
            linkView.text = links.linkText
            linkView.setOnClickListener {
                // createUrlIntent may return null, and only a non-null intent is started.
                val intent = IntentFactory.createUrlIntent(linkView.context, links.link)
                if (intent != null) {
                    startActivity(intent)
                }
            }
            footerLinksContainer?.addView(linkView)
        }

        // The button texts have changed, so heights are measured again.
        onSearchClosed()
    }

    private fun styleButton(button: CarouselButton, highlighted: Boolean) {
        // The icon is picked by matching the subscription id against PRO_PLUS, then PRO. The
        // highlighted and secondary buttons get different variants. Any other id gives null, which
        // removes an earlier icon.
        val drawable = if (button.subscription.id == MembershipLevel.PRO_PLUS.subscriptionId) {
            ContextCompat.getDrawable(
                requireContext(),
                if (highlighted) R.drawable.ic_pro_plus_black_24dp else R.drawable.ic_pro_plus_white_24dp
            )
        } else if (button.subscription.id == MembershipLevel.PRO.subscriptionId) {
            ContextCompat.getDrawable(
                requireContext(),
                if (highlighted) R.drawable.ic_pro_24dp else R.drawable.ic_pro_white_24dp
            )
        } else {
            null
        }
        // Highlighted button: 20dp on both sides. Secondary button: 20dp left and 30dp right.
        // Vertical padding is zero for both.
        if (highlighted) {
            highlightedButton?.apply {
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                setPadding(
                    DisplayUtils.dpToPx(requireContext(), 20f),
                    0,
                    DisplayUtils.dpToPx(requireContext(), 20f),
                    0
                )
                gravity = Gravity.CENTER
            }
        } else {
            secondaryButton?.apply {
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                setPadding(
                    DisplayUtils.dpToPx(requireContext(), 20f),
                    0,
                    DisplayUtils.dpToPx(requireContext(), 30f),
                    0
                )
                gravity = Gravity.CENTER
            }
        }
    }

    private fun setWaitingVisible(visible: Boolean) {
        waitingState?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun startSubscriptionPurchase(subscriptionId: String) {
        // Does nothing when the fragment is not attached to an activity.
        val callingActivity = activity ?: return

        // Hands the purchase to FragmentLauncher.requireLogin, with a PurchaseCallback carrying
        // the subscription id, this fragment and the activity.
        FragmentLauncher.requireLogin(
            this,
            PurchaseCallback(subscriptionId, this, callingActivity)
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Button sizes can change with the configuration, so extraOffset and the page heights are
        // recomputed.
        onSearchClosed()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The sheet offset is updated on every scroll event, split screen included. Only the
        // tab-dot animation below is skipped there.
        computeSheetOffset(position, positionOffset)

        val activity = requireActivity()
        if (LayoutHelper.isSplitScreen(activity)) {
            return
        }

        val tabLayout = tabLayout ?: return

        val backupAnimation = animator
        val backupDirection = lastDirection

        // An offset of 0 with position > 0 means the pager rests on a page after the first, which
        // takes the fade-out branch. Mid-scroll events, or resting on the first page, take the
        // fade-in branch.
        if (positionOffset == 0f && position > 0) {
            // Later events in the same direction return early, so the animation is not rebuilt on
            // every scroll frame.
            if (backupDirection == -1) {
                return
            }
            lastDirection = -1

            if (tabLayout.alpha == 0f) {
                return
            }

            animator = AnimatorSet()
            val animator2 = ObjectAnimator.ofFloat(tabLayout, "alpha", 1f, 0f)
            animator2.duration = 300L
            // After settling, the dots stay visible for 800 ms, then fade out over 300 ms.
            animator2.startDelay = 800L

            // When the dots are fully visible, or no fade-in was under way, only the fade-out is
            // played.
            if (tabLayout.alpha == 1f || backupDirection != 1) {
                (animator as AnimatorSet).playSequentially(animator2)
            } else {
                val animatorRest: Int
                val animator1 = ObjectAnimator.ofFloat(tabLayout, "alpha", tabLayout.alpha, 1f)
                // Finishes the interrupted fade-in at the full-fade rate first. Example: alpha 0.4
                // gives (1 - 0.4) * 300 = 180 ms, then the delayed fade-out follows.
                animatorRest = ((1.0f - tabLayout.alpha) * 300).toLong().toInt()
                animator1.duration = animatorRest.toLong()
                (animator as AnimatorSet).playSequentially(animator1, animator2)
            }
        } else {
            if (backupDirection == 1) {
                return
            }
            lastDirection = 1

            // The dots are already fully visible, so the only work is cancelling a pending
            // fade-out.
            if (tabLayout.alpha == 1f) {
                backupAnimation?.cancel()
                return
            }
            animator = ObjectAnimator.ofFloat(tabLayout, "alpha", tabLayout.alpha, 1f)
            animator?.duration = 300L
        }

        // The previous animation is cancelled before the new one starts.
        backupAnimation?.cancel()
        animator?.start()
    }

    override fun onPageSelected(position: Int) {
        // Rebinding on selection re-evaluates the compare link for the new page and rebuilds the
        // links. Nothing is bound while no carousel has loaded.
        val carousel = viewModel.dashBoardViewState.value

        if (carousel != null) {
            bindFooter(carousel)
        }

        adapter?.setSelectedPage(position)
    }

    private fun computeSheetOffset(position: Int, positionOffset: Float): Int {
        val peekHeightOne = computePeekHeight(position)

        val peekHeightTwo: Int =
            if (positionOffset == 0f) peekHeightOne else computePeekHeight(position + 1)

        // get weight component relative of offset.
        val peekHeight = (peekHeightOne * (1 - positionOffset) + peekHeightTwo * positionOffset).toInt()
        bottomSheetBehavior?.peekHeight = peekHeight

        // Reposition the tab dots now and once more after the layout has settled.
        onAddClicked()
        getHandler().postDelayed({ onAddClicked() }, 30)
        return peekHeight
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Returns 0 without a sheet. Example at density 1 with title 20 px, compare link 30 px and
     * button 48 px: 60 + 30 + 96 + 32 = 218 px, minus 8 on a 520dp-tall screen gives 210. On the
     * last page, the title part stays 32, giving 190 before that adjustment.
     */
    private fun computePeekHeight(position: Int): Int {
        if (bottomSheetView == null) {
            return 0
        }

        var peekHeight = DisplayUtils.dpToPx(requireContext(), 32f) // 32dp by default.

        // The > 5 px checks skip views that are not yet measured. The tripled title height is used
        // only when a next page exists.
        if (footerTitle != null && footerTitle!!.measuredHeight > 5 && hasNextPage(position)) {
            peekHeight = footerTitle!!.measuredHeight * 3
        }
        if (compareLink != null && compareLink!!.measuredHeight > 5) {
            peekHeight += compareLink!!.measuredHeight
        }

        peekHeight += extraOffset * 2 // height of two buttons.
        peekHeight += DisplayUtils.dpToPx(requireContext(), 32f) // plus a 32dp margin

        // Screens under 500dp tall lose 32dp, and screens from 500 to 539dp lose 8dp.
        if (DisplayUtils.screenHeightDp(requireActivity()) < 500) {
            peekHeight -= DisplayUtils.dpToPx(requireContext(), 32f)
        } else if (DisplayUtils.screenHeightDp(requireActivity()) < 540) {
            peekHeight -= DisplayUtils.dpToPx(requireContext(), 8f)
        }

        return peekHeight
    }

    private fun hasNextPage(position: Int): Boolean {
        // False for the last index and when there is no adapter. With an empty adapter, count - 1
        // is -1, so it is true for every real position.
        return adapter != null && adapter!!.count - 1 != position
    }

    private fun onAddClicked() {
        // Guards against a detached fragment, since requireContext would throw. This runs from
        // sheet callbacks and delayed posts.
        if (context == null) {
            return
        }

        val bottomSheetView = bottomSheetView
        if (bottomSheetView != null) {
            // The dots are kept 40dp above the sheet's top y, which moves as the peek height
            // changes and as the sheet slides.
            val bottomSheetViewY = bottomSheetView.y
            val buttonSpacing = DisplayUtils.dpToPx(requireContext(), 40f).toFloat()
            val tabDotsY = bottomSheetViewY - buttonSpacing
            tabLayout?.y = tabDotsY
        }
    }

    private fun onSearchClosed() {
        if (bottomSheetView == null) {
            return
        }

        if (highlightedButton == null) {
            return
        }

        // Measures immediately when the button is laid out with no layout pending. Otherwise it
        // waits for the next layout pass.
        if (ViewCompat.isLaidOut(highlightedButton!!) && !highlightedButton!!.isLayoutRequested) {
            extraOffset = highlightedButton!!.measuredHeight
            viewPager?.let {
                // Offset 0 recomputes the sheet height for the page the pager currently rests on.
                computeSheetOffset(it.currentItem, 0f)
            }
            updatePageHeights()
        } else {
            highlightedButton!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first, so it runs only once.
                    v.removeOnLayoutChangeListener(this)
                    extraOffset = v.measuredHeight
                    viewPager?.let {
                        computeSheetOffset(it.currentItem, 0f)
                    }
                    updatePageHeights()
                }
            })
        }
    }

    /**
     * Each page gets its own height, because the title part differs on the last page.
     */
    private fun updatePageHeights() {
        adapter?.let {
            for (position in 0 until it.count) {
                val peekHeight = computePeekHeight(position)
                it.setPageHeight(position, peekHeight)
            }
        }
    }

    private fun startAnimationLoop() {
        // Cancels an earlier loop, so another carousel emission does not leave two loops advancing
        // the pager.
        animationJob?.cancel()
        animationJob = CoroutineScope(Dispatchers.Main).launch {
            // The count is read once at start. This is a single pass with no wrap: after the last
            // page it waits 6 s and ends.
            for (i in 0 until (adapter?.count ?: 0)) {
                if (activity != null) {
                    // cancel() only marks the job cancelled. setCurrentItem still runs in that
                    // iteration, and the coroutine stops at the following delay.
                    if (activity?.isFinishing == true || isDetached) {
                        cancel()
                    }
                } else {
                    cancel()
                }
                viewPager?.setCurrentItem(i, true)

                delay(6000)
            }
        }
        animationJob?.start()

        // cancel animation when touch interacting with viewpager
        touchInterceptView?.setOnTouchListener { _, _ ->
            if (animationJob?.isActive == true) {
                animationJob?.cancel()
            }
            false
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): PaywallCarouselFragment {
            return PaywallCarouselFragment()
        }
    }
}
