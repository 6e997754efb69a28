/*
 * Shows the name and optional logo of the source attached to a user's metadata and reports taps on
 * them as OPEN_SOURCE. The view starts hidden, and bind reveals it only when the source has a
 * name. Clicks go to whatever ProfileActionListener was last set; with none set, taps do nothing.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.UserProfileSection

import com.zendelix.showcase.R

/**
 * Displays a user's source, if attached.
 */
class SourceView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    View.OnClickListener,
    UserProfileSection {

    private lateinit var imageSource: ImageView
    private lateinit var textSource: TextView

    private var listener: ProfileActionListener? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.user_profile_source_view, this)

        imageSource = findViewById(R.id.image_source)
        textSource = findViewById(R.id.text_source)

        // Hidden until bind finds a source, except in the layout editor preview, where the
        // inflated layout stays visible.
        if (isInEditMode.not()) {
            visibility = GONE
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        val source = user?.meta?.source
        // The name alone decides visibility. A named source without a logo shows text only, and a
        // source with no name hides the whole view even if it has a logo.
        if (source?.name != null) {
            visibility = VISIBLE

            textSource.text = source.name
            val logoId = source.logo?.id
            if (logoId != null) {
                imageSource.visibility = VISIBLE
                // alpha(true) together with ARGB_8888 keeps the logo's transparency, which a
                // decode format without an alpha channel would drop.
                val oaImage = OAImage.builder(logoId).alpha(true).build()

                glideRequests
                    .load(oaImage)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(imageSource)
            } else {
                imageSource.visibility = GONE
            }
            // Taps are wired only when the source has an id, the same condition navigate needs to
            // open it.
            if (ProfileAction.OPEN_SOURCE.isAvailable(context, user)) {
                textSource.setOnClickListener(this)
                imageSource.setOnClickListener(this)
            }
        } else {
            visibility = GONE
        }
    }

    override fun setListener(listener: ProfileActionListener) {
        this.listener = listener
    }

    /**
     * Both the text and the image route here, and the tapped view is not distinguished.
     */
    override fun onClick(view: View) {
        listener?.onProfileAction(ProfileAction.OPEN_SOURCE)
    }
}
