package com.zendelix.showcase.framework.geo

import android.app.Application
import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * What the signed-in user is to a social group: its owner (the author), a member, invited, or
 * asking to join, read from the group's participants. A snippet has no participants: it is
 * answered from the user's groups as the sync stores them.
 */
object SocialGroupPermissions {

    /**
     * Authors and participants are compared with this mapped server id. Null when signed out,
     * which makes every check below false.
     */
    private fun userId(context: Context): String? =
        CurrentUserHolder.getInstance(context.applicationContext as Application).value?.id?.let { RepositoryManager.instance(context).serverUserId(it) }

    private fun participant(group: SocialGroup, context: Context): SocialGroupParticipant? {
        val userId = userId(context) ?: return null
        return group.participants.firstOrNull { it.id == userId }
    }

    /**
     * Only the locally stored copy is used: a group that is not synced gives null, and the snippet
     * checks built on it give false.
     */
    private fun stored(snippet: SocialGroupSnippet, context: Context): SocialGroup? =
        snippet.id?.let { RepositoryManager.instance(context).socialGroups.stored(it) }

    @JvmStatic
    fun isOwner(group: SocialGroup, context: Context): Boolean {
        val userId = userId(context) ?: return false
        return group.meta?.author?.id == userId
    }

    @JvmStatic
    fun isOwner(snippet: SocialGroupSnippet, context: Context): Boolean {
        val userId = userId(context) ?: return false
        return snippet.meta?.author?.id == userId
    }

    @JvmStatic
    fun isMember(group: SocialGroup, context: Context): Boolean =
        isOwner(group, context) || participant(group, context)?.isAccepted == true

    /**
     * The owner counts as a member even without a participant entry.
     */
    @JvmStatic
    fun isMember(snippet: SocialGroupSnippet, context: Context): Boolean =
        isOwner(snippet, context) || stored(snippet, context)?.let { isMember(it, context) } == true

    @JvmStatic
    fun isInvited(group: SocialGroup, context: Context): Boolean = participant(group, context)?.isInvited == true

    /** An invitation is handled once it is accepted (a rejected one takes the group away). */
    @JvmStatic
    fun isInvitationHandled(group: SocialGroup, context: Context): Boolean =
        participant(group, context)?.isAccepted == true

    @JvmStatic
    fun hasRequestedMembership(group: SocialGroup, context: Context): Boolean =
        participant(group, context)?.isRequestor == true

    /**
     * Only the author may manage; membership alone is not enough.
     */
    @JvmStatic
    fun canManage(snippet: SocialGroupSnippet, context: Context): Boolean = isOwner(snippet, context)

    /** Members of the group, and anyone for a public group, may see who belongs to it. */
    @JvmStatic
    fun canShowParticipants(snippet: SocialGroupSnippet, context: Context): Boolean =
        snippet.groupState == GroupState.PUBLIC || isMember(snippet, context)

    /** An open invitation that the user can accept. */
    @JvmStatic
    fun canAccept(snippet: SocialGroupSnippet, context: Context): Boolean =
        stored(snippet, context)?.let { group -> participant(group, context)?.let { it.isInvited && !it.isAccepted } } == true

    /**
     * False when the group is not stored locally.
     */
    @JvmStatic
    fun hasPendingRequest(snippet: SocialGroupSnippet, context: Context): Boolean =
        stored(snippet, context)?.let { hasRequestedMembership(it, context) } == true

    /** A group that is not public and that the user does not belong to. */
    @JvmStatic
    fun isRestricted(snippet: SocialGroupSnippet, context: Context): Boolean =
        snippet.groupState != GroupState.PUBLIC && !isMember(snippet, context)
}
