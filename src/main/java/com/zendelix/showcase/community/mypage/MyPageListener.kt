package com.zendelix.showcase.community.mypage

/**
 * Receives the actions of the views on My Page.
 */
interface MyPageListener {

    /** Carries out [action]; the views call this. */
    fun onAction(action: MyPageAction) = handleAction(action)

    /** The module's handling of [action]. */
    fun handleAction(action: MyPageAction) {}

    /**
     * Same path as onAction, so every name ends in handleAction.
     */
    fun onMyPageAction(action: MyPageAction) = onAction(action)
}
