/*
 * Shows the beacon's followers plus one final add tile, and passes taps to an
 * OnFollowerActionListener. setBuddies replaces the whole list and redraws every tile. Any
 * position past the list binds the add tile, so the count is one more than the number of
 * followers.
 */
package com.zendelix.showcase.buddybeacon.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.BaseFragment

/**
 * The tiles of the users who follow the beacon, each with its picture, name and a remove button,
 * and last a tile to add followers.
 */
class BuddyListAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<BuddyListAdapter.BuddyViewHolder>() {

    interface OnFollowerActionListener {
        fun onAddClicked()

        fun onRemoveClicked(userId: String?)
    }

    private var buddies: List<UserSuggestion> = emptyList()
    private var listener: OnFollowerActionListener? = null

    fun setListener(listener: OnFollowerActionListener?) {
        this.listener = listener
    }

    fun setBuddies(buddies: List<UserSuggestion>?) {
        this.buddies = buddies.orEmpty()
        notifyDataSetChanged()
    }

    /**
     * The extra position is the add tile; with no followers (or a null list) only that tile shows.
     */
    override fun getItemCount(): Int = buddies.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuddyViewHolder =
        BuddyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_buddybeacon_follower, parent, false))

    override fun onBindViewHolder(holder: BuddyViewHolder, position: Int) {
        // getOrNull returns null just at the last position, and that is how the add tile is
        // chosen.
        val buddy = buddies.getOrNull(position)
        if (buddy == null) {
            holder.nameView.setText(R.string.buddybeacon_add_follower)
            holder.imageView.setImageResource(R.drawable.ic_add_24dp)
            holder.removeView.visibility = View.GONE
            holder.itemView.setOnClickListener { listener?.onAddClicked() }
            return
        }
        holder.nameView.text = "${buddy.firstName} ${buddy.lastName}"
        // The default picture is set before the load starts, so a recycled tile does not show the
        // previous follower's picture while Glide is loading.
        holder.imageView.setImageResource(R.drawable.user_profile_image_default)
        OAGlide.with(fragment)
            .load(OAImage.builder(buddy.primaryImage).build())
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .circleCrop()
            .into(holder.imageView)
        holder.removeView.visibility = View.VISIBLE
        // The listener is read at click time, so a listener set after binding still gets the tap.
        holder.removeView.setOnClickListener { listener?.onRemoveClicked(buddy.id) }
        // Tiles are recycled, so each branch undoes what the other sets. Here the add tile's click
        // handler is cleared and the remove button is shown again.
        holder.itemView.setOnClickListener(null)
    }

    class BuddyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.profile_image)
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val removeView: ImageView = itemView.findViewById(R.id.remove_button)
    }
}
