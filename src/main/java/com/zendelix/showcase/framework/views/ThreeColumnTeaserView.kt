/*
 * Shows a teaser card with a title, three columns of title, clickable icon and text, an optional
 * extra line, an action button and a loading state view, all inflated from
 * view_three_column_teaser when the view is built. Callers fill each part through its setter and
 * switch between content and loading output with setProgressState, which hides the content
 * whenever the state is not idle.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.showcase.framework.views.LoadingStateView.State
import com.zendelix.showcase.R

class ThreeColumnTeaserView(context: Context) : LinearLayout(context) {

    private lateinit var contentContainer: ConstraintLayout
    private lateinit var teaserTitle: TextView
    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView
    /**
     * The icons can be read from outside, so callers can set their images, but only initViews
     * assigns them.
     */
    lateinit var firstIcon: ImageView
        private set
    lateinit var secondIcon: ImageView
        private set
    lateinit var thirdIcon: ImageView
        private set
    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView
    private lateinit var additionalString: TextView
    private lateinit var btnAction: StandardButton
    private lateinit var loadingStateView: LoadingStateView

    init {
        initViews(context)
    }

    /*
    Init Section
     */

    private fun initViews(context: Context, attributes: AttributeSet? = null) {
        // Inflate attaches the layout to this view, and every findViewById below relies on that.
        // All lateinit fields are assigned here during construction, so the setters can be used
        // right after the view is created.
        inflate(context, R.layout.view_three_column_teaser, this)
        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)
        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)
        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)
        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)
        btnAction = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)
        loadingStateView = findViewById(R.id.loading_state)
    }

    fun setTitle(title: String) {
        teaserTitle.text = title
    }

    /**
     * Only the icon takes the click, not the title or text. Each call replaces the icon's previous
     * listener, so only the latest callback runs.
     */
    fun setFirstColumn(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        firstIcon.setOnClickListener { clickCallback() }
        firstText.text = text
    }

    fun setSecondColumn(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener { clickCallback() }
        secondText.text = text
    }

    fun setThirdColumn(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener { clickCallback() }
        thirdText.text = text
    }

    /**
     * Null hides the line with GONE so it takes no space, while any non-null text, even an empty
     * one, shows it again.
     */
    fun setAdditionalTextOrHide(text: String?) {
        if (text == null) {
            additionalString.visibility = View.GONE
        } else {
            additionalString.text = text
            additionalString.visibility = View.VISIBLE
        }
    }

    /**
     * As with the column setters, a new call replaces the earlier click listener.
     */
    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        btnAction.text = btnText
        btnAction.setOnClickListener { clickCallback() }
    }

    /**
     * Each reload click on the loading view runs reloadCallback; nothing is invoked at the time of
     * this call.
     */
    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        loadingStateView.setOnReloadClickListener {
            reloadCallback()
        }
    }

    /**
     * The loading view gets the state first, then the content container follows it: visible for
     * IDLE and IDLE_MESSAGE, and GONE for the busy and erroneous states.
     */
    fun setProgressState(state: State) {
        loadingStateView.state = state
        when (state) {
            State.IDLE,
            State.IDLE_MESSAGE -> {
                contentContainer.visibility = View.VISIBLE
            }
            State.BUSY,
            State.BUSY_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }
            // Errors hide the content just as busy states do, so previously set column text is not
            // shown while an error state is active.
            State.ERRONEOUS,
            State.ERRONEOUS_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }
        }
    }
}
