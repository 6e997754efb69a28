/*
 * Shows one knowledge page as a card over a dimmed root, driven by a Config passed in the fragment
 * arguments. onCreate reads and checks the Config, and onCreateView finds the views and shows a
 * busy state. onActivityCreated then fills the card, either directly from a snippet carried in the
 * Config or from a page and user loaded through KnowledgePageViewModel. bindSnippet fills the
 * image and texts and picks one of three footer setups: a custom action button, a pro or pro-plus
 * purchase button with an optional login block, or neither. User choices go to the host through
 * Listener, and purchase taps are also reported to AnalyticsTracker.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.parcelable.ooi.KnowledgePageSnippetWrapper
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.architecture.viewmodel.KnowledgePageViewModel
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.isProPlusMember
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.navigation.NavigationActions.HelpPage
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

class KnowledgePageFragment : BaseFragment() {
    enum class PageAction {
        OPEN_TOUR_PLANNER,
        LOGIN_WITH_REDIRECT,
        OPEN_PLANS,
        LOGIN,
        OPEN_HUAWEI_SETTINGS,
        BECOME_PRO,
        OPEN_FEATURE,
        OPEN_LINK,
        OPEN_SURVEY,
        OPEN_OOI,
        OPEN_LIST,
        CLOSE
        ;

        /**
         * Exhaustive mapping from each action to its default button text, used when Config.label
         * is null; for example OPEN_LINK and OPEN_OOI both resolve to R.string.open.
         */
        @get:StringRes
        val labelResId: Int
            get() = when (this) {
                OPEN_PLANS, OPEN_TOUR_PLANNER -> com.zendelix.showcase.R.string.trynow
                OPEN_LINK, OPEN_OOI -> com.zendelix.showcase.R.string.open
                OPEN_SURVEY -> com.zendelix.showcase.R.string.popup_survey_cta
                LOGIN_WITH_REDIRECT, LOGIN -> com.zendelix.showcase.R.string.login
                OPEN_HUAWEI_SETTINGS -> com.zendelix.showcase.R.string.open_settings
                BECOME_PRO -> com.zendelix.showcase.R.string.purchase_proMember_none
                OPEN_FEATURE -> R.string.start
                OPEN_LIST -> com.zendelix.showcase.R.string.showAll
                CLOSE -> com.zendelix.showcase.R.string.ok
            }
    }

    /**
     * Callbacks to the host; the fragment never closes or navigates itself except for the
     * community page opened from the purchase buttons.
     */
    interface Listener {
        fun onClose(fragment: KnowledgePageFragment)
        fun onOpenOoi(fragment: KnowledgePageFragment, id: String)
        fun onAction(fragment: KnowledgePageFragment, action: PageAction)
        fun onNext(fragment: KnowledgePageFragment)
    }

    private lateinit var knowledgePageViewModel: KnowledgePageViewModel
    private var rootView: View? = null
    private var loadingStateView: LoadingStateView? = null
    private var dialogContainer: CardView? = null
    private var image: ImageView? = null
    private var titleText: TextView? = null
    private var teaserText: TextView? = null
    private var proActionButton: StandardButton? = null
    private var nextButton: StandardButton? = null
    private var customActionButton: StandardButton? = null
    private var buttonSpacer: View? = null
    private var loginBlock: View? = null
    /**
     * Assigned in onCreate, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: Config

    /**
     * Every use is null-safe, so clicks made while no listener is set are silently dropped.
     */
    @BaseFragment.Inject
    private var listener: Listener? = null

    /**
     * Immutable description of which page to show and which action button to offer; the secondary
     * constructor accepts a HelpPage and stores its value string as the name.
     */
    class Config @JvmOverloads internal constructor(
        val name: String,
        val action: PageAction? = null,
        val label: String? = null,
        val bundle: Bundle? = null,
        val snippet: KnowledgePageSnippet? = null,
    ) : Parcelable {
        @JvmOverloads
        constructor(
            name: HelpPage,
            action: PageAction? = null,
            label: String? = null,
            bundle: Bundle? = null,
            snippet: KnowledgePageSnippet? = null,
        ) : this(name.value, action, label, bundle, snippet)

        /**
         * Reads fields in exactly the order writeToParcel writes them; a null name becomes an
         * empty string, which onCreate then rejects as blank.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readSerializable() as? PageAction,
            parcel.readString(),
            parcel.readBundle(Bundle::class.java.classLoader),
            (parcel.readParcelable<Parcelable>(KnowledgePageSnippetWrapper::class.java.classLoader)
                    as? KnowledgePageSnippetWrapper)?.value()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeSerializable(action)
            parcel.writeString(label)
            parcel.writeBundle(bundle)
            // The snippet is always wrapped, even when null, so the reader can always expect a
            // parcelable in this slot.
            parcel.writeParcelable(KnowledgePageSnippetWrapper(snippet), flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config = Config(parcel)

            override fun newArray(size: Int): Array<Config?> = arrayOfNulls(size)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        knowledgePageViewModel = ViewModelProvider(this).get(KnowledgePageViewModel::class.java)

        // newInstance is the path that stores the config; a fragment created without it fails fast
        // here with the given message.
        config = requireNotNull(arguments?.getParcelable<Config>("config")) {
            "Must not be started without config argument"
        }

        if (config.name.isBlank()) {
            throw IllegalArgumentException("Must not be started with empty KnowledgePageName")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_knowledge_page, container, false)
        // Taps on the root outside the card close the page; the explicit close view below does the
        // same.
        rootView?.setOnClickListener { listener?.onClose(this) }

        if (LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity())) {
            // In full-screen landscape the top padding is dropped so the card has more vertical
            // room.
            rootView?.let { it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
        }

        // Starts BUSY until content arrives; the reload click returns to BUSY and asks the view
        // model to reload, and the outcome reaches the observer registered in onActivityCreated.
        loadingStateView = rootView?.findViewById<LoadingStateView>(R.id.loading_state)?.apply {
            this.state = LoadingStateView.State.BUSY
            setOnReloadClickListener {
                this.state = LoadingStateView.State.BUSY
                knowledgePageViewModel.reload()
            }
        }

        // The card stays hidden until content has been bound, so only the loading view shows
        // first.
        dialogContainer = rootView?.findViewById<CardView>(R.id.knowledge_page_dialog_container)
            ?.apply { this.isVisible = false }

        rootView?.findViewById<View>(R.id.knowledge_page_close)?.setOnClickListener {
            listener?.onClose(this)
        }

        image = rootView?.findViewById(R.id.knowledge_page_image)
        titleText = rootView?.findViewById(R.id.knowledge_page_title_text)
        teaserText = rootView?.findViewById(R.id.knowledge_page_teaser_text)
        proActionButton = rootView?.findViewById(R.id.knowledge_page_pro_action_button)
        nextButton = rootView?.findViewById(R.id.knowledge_page_next_button)
        customActionButton = rootView?.findViewById(R.id.knowledge_page_custom_action_button)
        buttonSpacer = rootView?.findViewById(R.id.knowledge_page_button_spacer)
        loginBlock = rootView?.findViewById(R.id.knowledge_page_login_block)

        rootView?.findViewById<View>(R.id.knowledge_page_login_button)?.setOnClickListener {
            listener?.onAction(this, PageAction.LOGIN)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val snippet = config.snippet
        // A carried snippet is used only for the MANUAL page; any other page name loads from the
        // view model even if a snippet was passed.
        if (snippet != null && config.name == HelpPage.MANUAL.value) {
            loadingStateView?.state = LoadingStateView.State.IDLE
            dialogContainer?.isVisible = true
            config.snippet?.let { bindSnippet(it) }
        } else {
            knowledgePageViewModel
                .loadKnowledgePage(config.name)
                .observe(viewLifecycleOwner) { pageToUser ->
                    val page = pageToUser?.first
                    // The observed value pairs the page with the current user; a missing page
                    // switches to the error state, which exposes the reload action.
                    if (page != null) {
                        loadingStateView?.state = LoadingStateView.State.IDLE
                        dialogContainer?.isVisible = true
                        bindSnippet(page, pageToUser.second)
                    } else {
                        loadingStateView?.state = LoadingStateView.State.ERRONEOUS
                    }
                }
        }
    }

    private fun bindSnippet(snippet: KnowledgePageSnippet, user: User? = null) {
        // In full-screen landscape the image is hidden entirely; otherwise its height depends on
        // its width, so sizing waits for a layout pass when none has happened yet.
        image?.let { imageView ->
            if (LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity())) {
                imageView.isVisible = false
            } else {
                // the image height is half its width, so it can only be sized once laid out
                if (ViewCompat.isLaidOut(imageView) && !imageView.isLayoutRequested) {
                    imageView.updateLayoutParams { this.height = imageView.width / 2 }
                    OneShotPreDrawListener.add(
                        imageView,
                        TeaserImageLoader(
                            imageView,
                            snippet,
                            this,
                            imageView,
                        )
                    )
                } else {
                    // Not yet laid out or a layout is pending, so sizing and loading are handed to
                    // a layout change listener instead.
                    imageView.addOnLayoutChangeListener(
                        TeaserLayoutListener(
                            snippet,
                            this,
                            imageView
                        )
                    )
                }
            }
        }

        titleText?.text = snippet.teaserTitle
        TextViewUtils.setTextOrHide(teaserText, snippet.teaserText)

        // The read-on button is only made visible here; when the snippet has no page link it keeps
        // whatever visibility the layout gives it.
        if (snippet.providesPageLink()) {
            rootView?.findViewById<TextView>(R.id.knowledge_page_read_on_button)?.apply {
                isVisible = true
                setOnClickListener {
                    listener?.onOpenOoi(this@KnowledgePageFragment, snippet.id)
                }
            }
        }

        val action = config.action
        // An explicit label wins over the action's default text; with label null and action
        // OPEN_SURVEY the text is R.string.popup_survey_cta, and with both null it stays null.
        val buttonText = config.label ?: config.action?.let { getString(it.labelResId) }
        // The GONE fallback applies only when arguments is null; newInstance always stores this
        // key.
        val visibility = arguments?.getInt("next_button_visibility") ?: View.GONE
        nextButton?.visibility = visibility
        nextButton?.isActivated = visibility == View.VISIBLE
        nextButton?.setOnClickListener {
            listener?.onNext(this)
        }

        // The custom button is used only when both text and action are present and the action is
        // not BECOME_PRO; every other case goes through the purchase branch.
        if (buttonText == null || action == null || action == PageAction.BECOME_PRO) {
            // Offline, no purchase button or login block is offered at all.
            if (ConnectivityHelper.isConnected(requireContext())) {
                loginBlock?.isVisible = true
                proActionButton?.isActivated = true

                // PRO-labeled pages and the BECOME_PRO action share this branch; a pro user gets a
                // disabled confirmation button with no purchase action, others get the purchase
                // button.
                if (snippet.hasLabel(Label.PRO) ||
                    config.action == PageAction.BECOME_PRO) {
                    when {
                        user?.membership?.isProUser() == true -> configureButton(
                            proActionButton,
                            false,
                            getString(com.zendelix.showcase.R.string.pro_purchased),
                            iconResId = R.drawable.ic_pro_checked_white_24dp
                        )
                        else -> configureButton(
                            proActionButton,
                            true,
                            getString(com.zendelix.showcase.R.string.purchase_proMember_none),
                            iconResId = R.drawable.ic_pro_white_24dp,
                        ) {
                            // Purchase taps open the community page and record the analytics event
                            // chosen by page name.
                            NavigationActions.showCommunityPage(this)
                            trackAction()
                        }
                    }
                } else if (snippet.hasLabel(Label.PRO_PLUS)) {
                    when {
                        user?.membership?.isProPlusMember() == true -> configureButton(
                            proActionButton,
                            false,
                            getString(com.zendelix.showcase.R.string.pro_purchased),
                            iconResId = R.drawable.ic_pro_checked_white_24dp
                        )
                        user?.membership?.isProUser() == true -> configureButton(
                            proActionButton,
                            true,
                            getString(com.zendelix.showcase.R.string.payments_upgradeProPlus),
                            iconResId = R.drawable.ic_pro_plus_white_24dp,
                        ) {
                            NavigationActions.showCommunityPage(this)
                            trackAction()
                        }
                        else -> configureButton(
                            proActionButton,
                            true,
                            getString(com.zendelix.showcase.R.string.purchase_proMemberPlus_none),
                            iconResId = R.drawable.ic_pro_plus_white_24dp,
                        ) {
                            NavigationActions.showCommunityPage(this)
                            trackAction()
                        }
                    }
                } else {
                    // Pages without either label get no purchase button, which also shows the
                    // spacer in its place.
                    setButtonVisibility(proActionButton, false)
                }

                // Overrides the earlier unconditional show: login is offered only to signed-out
                // users on pages tied to a purchase.
                val isLoginVisible = user == null &&
                    (snippet.hasLabel(Label.PRO) || snippet.hasLabel(Label.PRO_PLUS) || action == PageAction.BECOME_PRO)
                loginBlock?.isVisible = isLoginVisible
            } else {
                setButtonVisibility(proActionButton, false)
                loginBlock?.isVisible = false
            }
        } else {
            loginBlock?.isVisible = false
            proActionButton?.isVisible = false
            // The custom button replaces the purchase button, and its click hands the configured
            // action to the host instead of navigating here.
            customActionButton?.isVisible = true
            customActionButton?.isActivated = true
            configureButton(
                customActionButton,
                true,
                buttonText,
                iconResId = 0
            ) {
                listener?.onAction(this, action)
            }
        }
    }

    /**
     * Makes the button visible and sets its enabled state, text and left icon; a nonzero icon is
     * paired with a blank drawable on the right to balance it, and 0 clears all drawables.
     */
    private fun configureButton(
        button: StandardButton?,
        enabled: Boolean,
        text: String?,
        @DrawableRes iconResId: Int = 0,
        action: (() -> Unit)? = null,
    ) {
        setButtonVisibility(button, true)
        button?.isEnabled = enabled
        button?.text = text
        if (iconResId != 0) {
            button?.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, R.drawable.ic_blank_spacer_75, 0)
        } else {
            button?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // With action null the click listener is left as it was rather than cleared.
        action?.let { button?.setOnClickListener { action() } }
    }

    /**
     * Chooses the event by page name; the listed tutorial and partner pages are skipped, and any
     * name not matched falls through to MAP_LAYER_PRO_FEATURE.
     */
    private fun trackAction() {
        // log actions for analytics
        when (config.name) {
            HelpPage.SAVE_OFFLINE.value -> {
                AnalyticsTracker.track(AnalyticsTracker.AnalyticsEvent.OFFLINE_DOWNLOAD)
                AnalyticsTracker.trackConversion(AnalyticsTracker.AnalyticsEvent.OFFLINE_DOWNLOAD)
            }
            HelpPage.MY_MAP.value -> {
                AnalyticsTracker.track(AnalyticsTracker.AnalyticsEvent.MY_MAP)
                AnalyticsTracker.trackConversion(AnalyticsTracker.AnalyticsEvent.MY_MAP)
            }
            HelpPage.CREATE_LIST.value -> {
                AnalyticsTracker.track(AnalyticsTracker.AnalyticsEvent.CREATE_LIST)
                AnalyticsTracker.trackConversion(AnalyticsTracker.AnalyticsEvent.CREATE_LIST)
            }
            HelpPage.EXPLORERS_CHOICE.value, HelpPage.NAVIGATION_TUTORIAL_PAGE_1.value,
            HelpPage.NAVIGATION_TUTORIAL_PAGE_2.value, HelpPage.VERIFIED_PARTNER.value,
            -> {
                // not tracked
            }
            else -> {
                AnalyticsTracker.track(
                    AnalyticsTracker.AnalyticsEvent.MAP_LAYER_PRO_FEATURE
                )
                AnalyticsTracker.trackConversion(
                    AnalyticsTracker.AnalyticsEvent.MAP_LAYER_PRO_FEATURE
                )
            }
        }
    }

    /**
     * The spacer is always shown in the opposite state of the button passed in, so the last call
     * decides the spacer.
     */
    private fun setButtonVisibility(button: StandardButton?, isVisible: Boolean) {
        if (isVisible) {
            button?.isVisible = true
            buttonSpacer?.isVisible = false
        } else {
            button?.isVisible = false
            buttonSpacer?.isVisible = true
        }
    }

    companion object {
        /**
         * Stores both values in the arguments bundle under the keys onCreate and bindSnippet read
         * back; nextButtonVisibility should be a View visibility constant such as View.GONE.
         */
        @JvmStatic
        fun newInstance(
            config: Config,
            nextButtonVisibility: Int,
        ): KnowledgePageFragment {
            return KnowledgePageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("config", config)
                    putInt("next_button_visibility", nextButtonVisibility)
                }
            }
        }
    }
}
