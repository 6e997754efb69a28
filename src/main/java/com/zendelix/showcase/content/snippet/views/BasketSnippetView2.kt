/*
 * Binds a basket snippet row: bind runs the parent binding and then fills the optional large
 * category icon, and handle shows how many items the basket holds. Before a new icon is set, the
 * icon is tinted black, any pending Glide request into it is cleared and its drawable is emptied,
 * so an image from an earlier bind does not remain. For snippets whose category is a basket type,
 * a known basket id picks a fixed drawable and stops there. Otherwise the category's icon, if any,
 * is loaded at low priority.
 */
package com.zendelix.showcase.content.snippet.views

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.text.TextBuilder
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.R
import android.widget.ImageView
import android.widget.TextView

class BasketSnippetView2(contentView: ConstraintLayout) : OoiSnippetView2(contentView) {
    /**
     * Both views are nullable because findViewById returns null when the inflated layout has no
     * such id, so every use below is guarded.
     */
    private val categoryIcon: ImageView? = contentView.findViewById(R.id.image_large_category_icon)
    private val snippetCount: TextView? = contentView.findViewById(R.id.snippet_count)

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        snippet: OoiSnippet
    ) {
        super.bind(oax, glideRequests, formatter, snippet)

        if (categoryIcon != null) {
            categoryIcon.setColorFilter(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black))
            // Cancels an earlier load into this view so that a late result cannot overwrite the
            // icon chosen now.
            glideRequests.clear(categoryIcon)
            categoryIcon.setImageDrawable(null)

            // Built-in baskets get a fixed icon instead of the category icon
            if (snippet.category?.ooiType == OoiType.BASKET) {
                // -1 marks an id that is none of the four known baskets. For example, an id equal
                // to DONE's localId maps to the checkmark drawable, while any other id falls
                // through to the category icon.
                val resId = when (snippet.id) {
                    BasketsRepository.BasketId.MY_MAP.localId -> R.drawable.ic_my_map_24dp
                    BasketsRepository.BasketId.PLANNED.localId -> R.drawable.ic_eye_24dp
                    BasketsRepository.BasketId.DONE.localId -> R.drawable.ic_checkmark_24dp
                    BasketsRepository.BasketId.DEFAULT.localId -> R.drawable.ic_bookmark_24dp
                    else -> -1
                }
                if (resId != -1) {
                    categoryIcon.setImageResource(resId)
                    // Returning here skips the category-icon load, which would otherwise replace
                    // the fixed drawable.
                    return
                }
            }

            // Without a category icon nothing is loaded, and the image view stays empty.
            snippet.category?.icon?.let { categoryImage ->
                glideRequests.load(OAImage.builder(categoryImage.id).build())
                    .priority(Priority.LOW)
                    .into(categoryIcon)
            }
        }
    }

    override fun handle(basketSnippet: com.zendelix.sdk.objects.ooi.snippet.BasketSnippet) {
        super.handle(basketSnippet)

        // The count is shown as bare digits, for example 3 items gives "3", so the content
        // description supplies the pluralized wording.
        snippetCount?.text = basketSnippet.items.size.toString()
        snippetCount?.contentDescription = TextBuilder.plural(
            context,
            com.zendelix.showcase.R.plurals.entry_quantity,
            basketSnippet.items.size
        ).build()
    }
}
