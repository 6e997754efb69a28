package com.zendelix.showcase.community.mypage

/**
 * Receives the actions of the views on My Page.
 */
interface MyPageListener
