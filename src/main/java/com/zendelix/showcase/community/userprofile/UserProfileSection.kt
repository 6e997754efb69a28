/*
 * Declares a profile section that takes an action listener and binds a user.
 */
package com.zendelix.showcase.community.userprofile

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A section of a user profile.
 */
interface UserProfileSection : SyncableProfileView {

    fun setListener(listener: ProfileActionListener)

    /**
     * Each section must implement this, and the default bindWithSync calls it.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?)
}
