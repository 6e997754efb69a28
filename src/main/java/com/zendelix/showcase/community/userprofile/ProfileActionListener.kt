package com.zendelix.showcase.community.userprofile

/**
 * Receives the actions of the sections of a user profile.
 */
interface ProfileActionListener {

    fun onProfileAction(action: ProfileAction)

    /**
     * Only forwards; implementations handle the action in onProfileAction.
     */
    fun onAction(action: ProfileAction) = onProfileAction(action)
}
