/*
 * Presents a list of page configs as swipeable pages inside a full-screen, frameless dialog, and
 * turns the actions those pages report into navigation, login and dismissal. The configs arrive as
 * fragment arguments and are read in onCreate. onCreateView hands them to the adapter, which
 * builds one child page per config. Pages call back through the KnowledgePageFragment.Listener
 * methods. Most actions close the dialog, but the two login actions keep it open until a login is
 * seen, either in the login callback or later through the view model's user observer. The selected
 * page index is kept across recreation via the saved state.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.architecture.viewmodel.KnowledgePageViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.PowerSaverUtils
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.R

/**
 * Dialog that shows [KnowledgePageFragment] pages in a [ViewPager].
 */
class KnowledgePageSliderFragment : BaseDialogFragment(),
        KnowledgePageFragment.Listener {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    /**
     * Null until a page is selected or a saved index is restored; onSaveInstanceState writes 0 in
     * that case.
     */
    private var currentPage: Int? = null

    private var pagerAdapter: KnowledgePageSliderFragment.KnowledgePagerAdapter? = null

    /**
     * Stays empty when no config list is in the arguments, which gives an adapter with zero pages.
     */
    private var knowledgePageConfigs = emptyList<KnowledgePageFragment.Config>()

    @BaseFragment.Inject
    private var listener: Listener? = null

    /**
     * Kept in a ViewModel, so loginState survives configuration changes of this dialog while a
     * login started from a page is pending.
     */
    private lateinit var viewModel: KnowledgePageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

        viewModel = ViewModelProvider(this).get(KnowledgePageViewModel::class.java)

        // The parcelable list is copied into a read-only list; without the argument the configs
        // stay empty.
        arguments?.getParcelableArrayList<KnowledgePageFragment.Config>(ARG_KNOWLEDGE_PAGE_CONFIGS)?.let { list ->
            knowledgePageConfigs = list.toList()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This observer links a login finished elsewhere back to this dialog: once a LOGIN action
        // has set loginState and a user appears, onUserChanged closes the dialog.
        viewModel.user.observe(this) { user -> onUserChanged(user) }
    }

    private fun onUserChanged(user: User?) {
        // A user that appears without a pending login request is ignored; REQUESTED_WITH_REDIRECT
        // also sends navigation to the community tag after closing.
        if (viewModel.loginState != KnowledgePageViewModel.LoginState.NONE && user != null) {
            closeAfterLogin(viewModel.loginState == KnowledgePageViewModel.LoginState.REQUESTED_WITH_REDIRECT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View =
            inflater.inflate(
                    R.layout.fragment_knowledge_page_slider,
                    container,
                    false
            ).apply {

                AnalyticsTracker.trackScreen(null, this@KnowledgePageSliderFragment)

                viewPager = findViewById(R.id.knowledge_page_view_pager)
                pagerAdapter = KnowledgePagerAdapter(childFragmentManager, knowledgePageConfigs)

                // Page indicator dots only for more than one page
                if (knowledgePageConfigs.size > 1) {
                    // With a single page, tabLayout stays null and no dots are wired; passing true
                    // makes the tabs follow later adapter changes.
                    tabLayout = findViewById<TabLayout>(R.id.knowledge_page_view_pager_dots)
                    tabLayout?.setupWithViewPager(viewPager, true)
                }

                viewPager?.adapter = pagerAdapter

                viewPager?.offscreenPageLimit = 0

                // Restore current page
                if (savedInstanceState != null) {
                    // This runs after the adapter is set, since ViewPager ignores setCurrentItem
                    // while it has no adapter.
                    currentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, 0)
                    currentPage?.let { currentPage ->
                        viewPager?.currentItem = currentPage
                    }
                }

                viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(position: Int) = Unit
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

                    override fun onPageSelected(position: Int) {
                        // Tracks the selection so that onSaveInstanceState can store it.
                        currentPage = position
                    }
                })
            }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(STATE_CURRENT_PAGE, currentPage ?: 0)
    }

    override fun onClose(fragment: KnowledgePageFragment) {
        // dismiss() after the state is saved throws IllegalStateException, so a close arriving
        // then is dropped and the listener is not told either.
        if (!isDetached && !isStateSaved) {
            listener?.onDialogClosed(this)
            dismiss()
        }
    }

    override fun onNext(fragment: KnowledgePageFragment) {
        // ViewPager clamps the index to the last page, so on the last page this does nothing.
        viewPager?.let { viewPager ->
            viewPager.currentItem = viewPager.currentItem + 1
        }
    }

    override fun onAction(
            fragment: KnowledgePageFragment,
            action: KnowledgePageFragment.PageAction
    ) {
        when (action) {
            KnowledgePageFragment.PageAction.OPEN_LINK,
            KnowledgePageFragment.PageAction.OPEN_SURVEY -> {
                // The survey is marked shown before the url is read, so it is marked even when the
                // page carries no url.
                if (action == KnowledgePageFragment.PageAction.OPEN_SURVEY) {
                    SettingsStore(requireContext()).markShown("survey_dialog")
                }

                // Without a url the method returns here and skips the final dismiss, so the dialog
                // stays open.
                val url = fragment.config.bundle?.getString("url") ?: return
                startActivity(IntentFactory.createUrlIntent(requireContext(), url))
            }
            KnowledgePageFragment.PageAction.OPEN_OOI -> {
                // As with the url, a page without an id returns early and the dialog stays open.
                val ooiId = fragment.config.bundle?.getString("ooi_id") ?: return
                // type is null when the bundle lacks it or holds something other than an OoiType.
                val type = fragment.config.bundle?.getSerializable("ooi_type") as? OoiType

                navigationDelegate.navigateTo(
                        OoiDetailFragment.newInstance(ooiId, type),
                        null
                )
            }
            KnowledgePageFragment.PageAction.OPEN_TOUR_PLANNER -> {
                NavigationActions.openRoutePlanner(fragment)
            }
            KnowledgePageFragment.PageAction.LOGIN -> {
                // On success the dialog closes at once without a redirect. Otherwise loginState is
                // recorded and the community dialog is shown, and the user observer closes this
                // dialog if a login follows.
                FragmentLauncher.requireLogin(this) { success ->
                    if (success) {
                        closeAfterLogin(false)
                    } else {
                        viewModel.loginState = KnowledgePageViewModel.LoginState.REQUESTED

                        NavigationActions.showCommunityOnDialog(
                                this,
                                true,
                                null
                        )
                    }
                }
            }
            KnowledgePageFragment.PageAction.LOGIN_WITH_REDIRECT -> {
                // Same flow as LOGIN, but a close on success or through the observer also
                // navigates to the community tag.
                FragmentLauncher.requireLogin(this) { success ->
                    if (success) {
                        closeAfterLogin(true)
                    } else {
                        viewModel.loginState = KnowledgePageViewModel.LoginState.REQUESTED_WITH_REDIRECT

                        NavigationActions.showCommunityOnDialog(
                                this,
                                false,
                                null
                        )
                    }
                }
            }
            KnowledgePageFragment.PageAction.OPEN_PLANS -> {
                MyPageAction.openPlans(navigationDelegate, requireContext())
            }
            KnowledgePageFragment.PageAction.OPEN_HUAWEI_SETTINGS -> {
                // A null intent does nothing; a SecurityException from starting it shows a generic
                // error toast instead.
                PowerSaverUtils.getSettingsIntent(requireContext())?.let { intent ->
                    try {
                        startActivity(intent)
                    } catch (ignore: SecurityException) {
                        Toast.makeText(requireContext(),
                                com.zendelix.showcase.R.string.unknown_error,
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            KnowledgePageFragment.PageAction.OPEN_FEATURE -> {
                listener?.onFeatureRequested(this)
            }
            KnowledgePageFragment.PageAction.BECOME_PRO -> {
                NavigationActions.showCommunityWithoutTag(this)
            }
            KnowledgePageFragment.PageAction.OPEN_LIST -> {
                listener?.onFeatureRequested(this)
            }
            KnowledgePageFragment.PageAction.CLOSE -> {
                dismiss()
            }
            else -> Unit
        }

        // Every action that gets here closes the dialog. Only the two login actions keep it open,
        // so that their callback or the user observer can decide when to close it.
        if (action != KnowledgePageFragment.PageAction.LOGIN
                && action != KnowledgePageFragment.PageAction.LOGIN_WITH_REDIRECT
        ) {
            dismiss()
        }
    }

    override fun onOpenOoi(fragment: KnowledgePageFragment, ooiId: String) {
        // Closes before navigating, and the detail screen always gets the KNOWLEDGE_PAGE type
        // here.
        dismiss()

        navigationDelegate.navigateTo(
                OoiDetailFragment.newInstance(
                        ooiId,
                        OoiType.KNOWLEDGE_PAGE
                ),
                null
        )
    }

    private fun closeAfterLogin(openCommunity: Boolean) {
        // Same guard as onClose: no dismiss and no redirect once detached or after the state is
        // saved.
        if (isDetached || isStateSaved) {
            return
        }

        dismiss()

        if (openCommunity) {
            navigationDelegate.navigateToTag(
                    "community"
            )
        }
    }

    interface Listener {
        fun onFeatureRequested(fragment: KnowledgePageSliderFragment)
        fun onDialogClosed(fragment: KnowledgePageSliderFragment)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED and the
     * other pages stop at STARTED. The state adapter also saves and drops the fragments of pages
     * that leave the kept range.
     */
    class KnowledgePagerAdapter(
            fragmentManager: FragmentManager,
            private val pages: List<KnowledgePageFragment.Config>
    ) : FragmentStatePagerAdapter(
            fragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        override fun getItem(position: Int): Fragment {
            // Only the last page gets colorPosition 8 and all others get 0. With three configs,
            // positions 0 and 1 get 0 and position 2 gets 8; a single page gets 8.
            val colorPosition = if (position < pages.size - 1) {
                0
            } else {
                8
            }

            return KnowledgePageFragment.newInstance(
                    pages[position],
                    colorPosition
            )
        }

        override fun getCount(): Int = pages.size
    }

    companion object {
        private const val ARG_KNOWLEDGE_PAGE_CONFIGS = "knowledge_page_configs"

        private const val STATE_CURRENT_PAGE = "current_page"

        @JvmStatic
        fun newInstance(knowledgePageConfigs: List<KnowledgePageFragment.Config>): KnowledgePageSliderFragment =
                KnowledgePageSliderFragment().apply {
                    arguments = Bundle().apply {
                        // putParcelableArrayList needs an ArrayList, so the list is copied into
                        // one.
                        putParcelableArrayList(ARG_KNOWLEDGE_PAGE_CONFIGS, ArrayList(knowledgePageConfigs))
                    }
                }
    }
}
