package com.zendelix.showcase.community.userprofile

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A profile view that is shown with the state of the profile's sync.
 */
interface SyncableProfileView {

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?)

    /**
     * Unless a view overrides this, the sync status is ignored and only the user is shown.
     */
    fun bindWithSync(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        bind(oa, glideRequests, formatter, user)
    }
}
