/*
 * Shows user suggestions as a checkable list and records which ids the user ticks. setSuggestions
 * replaces the rows and the header map. onBindViewHolder fills each row with a name, a round
 * profile image and a checkbox whose state comes from selectedIds, and checkbox changes go through
 * onSuggestionCheckedChanged back into selectedIds. Ids passed to setExcludedIds cannot be ticked:
 * ticking one unchecks it again and, if an error message resource is set, shows that message in a
 * dialog on the fragment's child fragment manager. getSelectedIds hands the caller a copy of the
 * ticked ids.
 */
package com.zendelix.showcase.buddybeacon.share

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.header.StickyHeaderDecoration
import com.zendelix.showcase.R

internal class UserPickerAdapter(val fragment: BaseFragment) : RecyclerView.Adapter<UserPickerAdapter.SuggestionViewHolder>() {

    /**
     * Null until setSuggestions is first called; while null, getItemCount reports 0 and binding
     * returns early.
     */
    private var suggestions: MutableList<UserSuggestion>? = null
    /**
     * Maps an Int key to header text. The field is a val that is cleared and refilled in place,
     * never reassigned, so it stays the same map object that createHeaderDecoration passes on.
     */
    private val headers: MutableMap<Int, String> = mutableMapOf()
    /**
     * Only onSuggestionCheckedChanged changes this list; setSuggestions and clear() leave it as
     * is, so selections outlive a refresh of the rows.
     */
    private val selectedIds: MutableList<String> = mutableListOf()
    /**
     * Null means no suggestion is excluded.
     */
    private var excludedIds: List<String>? = null

    /**
     * While null, ticking an excluded row only unchecks it and shows no dialog.
     */
    private var errorMessageResId: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_picker_suggestion, parent, false)
        return SuggestionViewHolder(itemView)
    }

    override fun getItemCount(): Int = suggestions?.size ?: 0

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = suggestions?.get(position) ?: return
        holder.nameView.text = "${suggestion.firstName} ${suggestion.lastName}"

        // Reset to the default avatar so a recycled row does not keep the previous user's picture
        // while the new one loads.
        holder.imageView.setImageResource(R.drawable.user_profile_image_default)
        val size = holder.imageView.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        // The main request loads the full primaryImage, and the thumbnail request loads a version
        // scaled to the preview width. Both are cropped to a circle at low priority, and the
        // default avatar serves as placeholder and on error.
        val requests = OAGlide.with(fragment)
        requests
            .load(OAImage.builder(suggestion.primaryImage).build())
            .thumbnail(
                requests
                    .load(OAImage.builder(suggestion.primaryImage).maintainAspectWidth(size).build())
                    .priority(Priority.LOW)
                    .circleCrop()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            )
            .priority(Priority.LOW)
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .circleCrop()
            .into(holder.imageView)

        // Detach the old listener first. The holder may be recycled, and setting isChecked with
        // the old listener attached would run it for the previous suggestion and change
        // selectedIds.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedIds.contains(suggestion.id)
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onSuggestionCheckedChanged(this, suggestion, holder, buttonView, isChecked)
        }
        // Tapping anywhere on the row flips the checkbox, which then goes through the checked
        // listener like a direct tap.
        holder.itemView.setOnClickListener {
            toggleCheckBox(holder, it)
        }
    }

    private fun onSuggestionCheckedChanged(
        adapter: UserPickerAdapter,
        suggestion: UserSuggestion,
        holder: SuggestionViewHolder,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // It is not possible to select excluded suggestions.
        if(adapter.excludedIds?.contains(suggestion.id) == true){

            // Forces the box back off; selectedIds is not touched because the method returns
            // below.
            holder.checkBox.isChecked = false

            // Display error dialog
            adapter.getErrorMessageResId()?.also { errorMessageResId ->
                val errorMessage = holder.checkBox.context.resources.getString(errorMessageResId)
                val okText = holder.checkBox.context.resources.getString(com.zendelix.showcase.R.string.ok)

                AlertDialogFragment.builder()
                    .setMessage(errorMessage)
                    .setPositiveButton(okText)
                    .setCancelable2(true)
                    .setCancelableOnTouchOutside(true)
                    .build()
                    .show(adapter.fragment.childFragmentManager, null)
            }

            return
        }

        // A CompoundButton reports only real state changes, so an id is added when its box is
        // ticked and removed when it is unticked.
        if (isChecked) {
            adapter.selectedIds += suggestion.id
        } else {
            adapter.selectedIds -= suggestion.id
        }
    }

    private fun toggleCheckBox(holder: SuggestionViewHolder, view: View) {
        holder.checkBox.isChecked = holder.checkBox.isChecked.not()
    }

    internal fun createHeaderDecoration(context: Context): StickyHeaderDecoration = StickyHeaderDecoration(context, headers)

    internal fun setSuggestions(newSuggestions: List<UserSuggestion>, newHeaders: Map<Int, String>) {
        headers.clear()
        headers += newHeaders
        // Copied into a mutable list so clear() can empty it without changing the caller's list.
        suggestions = newSuggestions.toMutableList()
        notifyDataSetChanged()
    }

    internal fun setExcludedIds(newList: List<String>?) {
        this.excludedIds = newList
    }

    internal fun clear() {
        // Empties the rows and headers but keeps the list object and selectedIds.
        suggestions?.clear()
        headers.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns a snapshot, so later ticks do not change a list that was already handed out.
     */
    internal fun getSelectedIds(): List<String> = selectedIds.toList()

    internal fun setErrorMessageResId(newId: Int?){
        this.errorMessageResId = newId
    }

    internal fun getErrorMessageResId(): Int? = this.errorMessageResId

    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val imageView: ImageView = itemView.findViewById(R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }
}
