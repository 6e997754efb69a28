/*
 * Shows a pickable list of logon organizations, with the currently selected one always pinned at
 * row 0 and the filtered groups listed beneath it. filterUserGroups narrows that list by a
 * case-insensitive title match and rebinds it. A click records the new selection, rebinds every
 * row so the pinned row and the checkmarks follow it, and then tells the listener. createTabs
 * builds a header decoration for the two sections.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.showcase.framework.header.StickyHeaderDecoration

import com.zendelix.showcase.R

import java.util.Locale

class UserGroupAdapter constructor(private val glideRequests: GlideRequests,
                        private var selectedUserGroup: LogonOrganization,
                        private val userGroups: List<LogonOrganization>) : RecyclerView.Adapter<UserGroupAdapter.UserGroupViewHolder>() {

    /**
     * Groups shown below the pinned row. It starts as a copy of userGroups in init and is replaced
     * by each filterUserGroups call.
     */
    private var filteredUserGroups: List<LogonOrganization>
    private var listener: OnUserGroupSelectedListener? = null

    /**
     * The selection is stored and the rows are refreshed before the listener runs. Rebinding moves
     * the checkmark and row 0 to the new group.
     */
    private fun selectUserGroup(userGroup: LogonOrganization) {
        selectedUserGroup = userGroup
        notifyDataSetChanged()
        listener?.onUserGroupSelected(userGroup)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserGroupViewHolder {
        return UserGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_usergroup_selection, parent, false))
    }

    override fun getItemCount(): Int {
        // The extra row is the pinned selection. Three matches give a count of 4, and with zero
        // matches row 0 still shows.
        return filteredUserGroups.size + 1
    }

    override fun onBindViewHolder(holder: UserGroupViewHolder, position: Int) {
        // Position n above 0 maps to index n - 1, so position 1 shows filteredUserGroups[0]. The
        // selected group can therefore appear twice: once pinned and once in the list.
        val userGroup: LogonOrganization = if (position == 0) {
            //Selected user group that stays on top
            selectedUserGroup
        } else {
            filteredUserGroups[position - 1]
        }

        holder.textView.text = userGroup.title
        // The placeholder is set first so a recycled holder never keeps the previous row's logo,
        // whether the load is still pending or logoId is null.
        holder.logoView.setImageResource(R.drawable.ic_image_snippet_fg_48dp)
        if (userGroup.logoId != null) {
            glideRequests
                    .load(OAImage.builder(userGroup.logoId!!).alpha(true).maintainAspectWidth(45).build())
                    .priority(Priority.LOW)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .override(RecyclerView.UNDEFINED_DURATION, RecyclerView.UNDEFINED_DURATION)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.logoView)
        }

        // Matching is by id, so both the pinned row and the same group's list row get the
        // checkmark.
        holder.checkmarkView.visibility = if (selectedUserGroup.id == userGroup.id) View.VISIBLE else View.INVISIBLE

        holder.itemView.setOnClickListener { selectUserGroup(userGroup) }
    }

    /**
     * Header keys 0 and 1 are the positions of the pinned row and the first filtered row. Labels
     * are uppercased in the default locale, and a new decoration is returned on every call.
     */
    fun createTabs(context: Context): StickyHeaderDecoration? {
        val headers = mapOf(
                0 to context.getString(com.zendelix.showcase.R.string.selected).uppercase(Locale.getDefault()),
                1 to context.getString(com.zendelix.showcase.R.string.searchResults).uppercase(Locale.getDefault())
        )
        return StickyHeaderDecoration(context, headers)
    }

    fun filterUserGroups(searchTerm: String?) {
        // A null term restores the full list. Groups with a null title never match, not even an
        // empty term, because the safe call yields null rather than true.
        filteredUserGroups = if (searchTerm != null) {
            userGroups.filter { it -> it.title?.contains(searchTerm, ignoreCase = true) == true }
        } else {
            userGroups.toList()
        }
        notifyDataSetChanged()
    }

    fun setListener(listener: OnUserGroupSelectedListener) {
        this.listener = listener
    }

    init {
        filteredUserGroups = userGroups.toList()
    }

    class UserGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView
        val logoView: ImageView
        val checkmarkView: ImageView

        init {
            textView = itemView.findViewById(R.id.text_source)
            logoView = itemView.findViewById(R.id.image_source)
            checkmarkView = itemView.findViewById(R.id.image_checkmark)
        }
    }

    interface OnUserGroupSelectedListener {
        fun onUserGroupSelected(userGroup: LogonOrganization)
    }
}
