/*
 * Shows a teaser that opens the navigation knowledge pages. It starts hidden and becomes visible
 * in bind only when navigation is available and the teaser has not been dismissed. Tapping the
 * close view hides it and records the dismissal in SettingsStore under one fixed key, so later
 * binds keep it hidden. Tapping elsewhere sends SHOW_NAVIGATION_KNOWLEDGE_PAGES to the listener.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.navigation.NavigationAvailability
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.R

/**
 * Teaser view on the my page that opens the navigation knowledge pages
 * and can be closed by the user.
 */
class MyPageNavigationTeaserView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), MyPageQuickFactsBindable {

    private var listener: MyPageListener? = null
    /**
     * lateinit: assigned in init before any bind or close click can read it.
     */
    private lateinit var dialogSettings: SettingsStore

    init {
        init(context)
    }

    private fun init(context: Context) {
        dialogSettings = SettingsStore(context)
        View.inflate(context, R.layout.view_my_page_navigation_teaser, this)

        setOnClickListener { openKnowledgePages(this, it) }

        val closeView = findViewById<View?>(R.id.navigation_teaser_close_view)
        // The safe call tolerates a layout without the close view; its own listener handles taps
        // on it, so closing does not also open the knowledge pages.
        closeView?.setOnClickListener { closeTeaser(this@MyPageNavigationTeaserView, it) }

        visibility = View.GONE
    }

    private fun openKnowledgePages(view: MyPageNavigationTeaserView, button: View?) {
        view.listener?.onAction(MyPageAction.SHOW_NAVIGATION_KNOWLEDGE_PAGES)
    }

    private fun closeTeaser(view: MyPageNavigationTeaserView, button: View?) {
        view.hide()
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        // Example: navigation available and key not dismissed gives VISIBLE; available but
        // dismissed, or not available, gives GONE.
        val alreadyInstalled = NavigationAvailability.isAvailable(context)
        val visible = if (alreadyInstalled) {
            !dialogSettings.isDismissed(DISMISS_KEY)
        } else {
            false
        }

        visibility = if (visible) VISIBLE else GONE
    }

    private fun hide() {
        visibility = GONE
        // Recording the key makes every later bind keep the teaser hidden, as long as isDismissed
        // reports it.
        dialogSettings.dismiss(DISMISS_KEY)
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    private companion object {
        const val DISMISS_KEY = "navigation_my_page_teaser_view"
    }
}
