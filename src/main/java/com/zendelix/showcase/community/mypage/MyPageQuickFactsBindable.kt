package com.zendelix.showcase.community.mypage

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view on My Page that shows the signed-in user.
 */
interface MyPageQuickFactsBindable {

    /**
     * Does nothing by default; a view overrides this overload, the one with the sync status, or
     * both.
     */
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
    }

    /** Shows the user with the state of the community sync; views that don't show it show the user. */
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        bind(oa, glideRequests, formatter, user)
    }

    fun setListener(listener: MyPageListener?)
}
