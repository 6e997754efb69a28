package com.zendelix.showcase.community.mypage

import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view on My Page that shows the signed-in user.
 */
interface MyPageQuickFactsBindable {

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?)

    fun setListener(listener: MyPageListener?)
}
