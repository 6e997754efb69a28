package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Whether the membership is Pro+; false without a membership (e.g. signed out).
 */
fun User.Membership?.isProPlusMember(): Boolean = this != null && this.isProPlusMember()
