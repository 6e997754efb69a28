package com.zendelix.showcase.framework.geo

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.ImageApi
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * How a user shows in the app: the name and the membership badge.
 */
object ImageUtils {

    /** What the user may do with content of the type (e.g. create it); empty when nothing is granted. */
    @JvmStatic
    fun getPermissions(user: User, type: OoiType): Set<Permission> = user.typePermissions[type].orEmpty()

    /** The user's image marked as profile image; null if there is none. */
    @JvmStatic
    fun getProfileImage(user: User): Image? = user.profileImage

    /** The address of the user's profile image on the API server; null for no user or no image. */
    @JvmStatic
    fun getProfileUrl(context: Context, user: User?): String? {
        // A null user and a user without a profile image both return null before any API object is
        // built.
        val image = user?.profileImage ?: return null
        // A new OAX is built from the context on every call.
        val oax = OAX(context)
        return ImageApi(oax, oax.configuration).imageUrl(OAImage.builder(image).build(), 0, 0).toString()
    }

    @JvmStatic
    fun profileImage(user: User): Image? = user.profileImage

    /** The user's image marked as primary, else the primary image the user names; may be null. */
    @JvmStatic
    fun getPrimaryImage(user: User): Identifiable? =
        user.images.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_PRIMARY) } ?: user.primaryImage

    /** @return whether the membership is Pro+ (Pro+ members are Pro users too) */
    @JvmStatic
    fun isProPlus(membership: User.Membership): Boolean {
        return membership.isProPlusMember
    }

    /** @return first and last name, else the profile's title, or null when it has none */
    @JvmStatic
    fun displayName(user: User): String? {
        val name = listOfNotNull(user.firstName, user.lastName).filter { it.isNotBlank() }.joinToString(" ")
        // With no non-blank name part the title is used, and it may be null. E.g. first "Ann" and
        // last null gives "Ann".
        return name.ifBlank { user.title }
    }

    /** @return the user's consent setting with this key in the named consent attribute, or null */
    @JvmStatic
    fun findConsentSetting(user: User?, attributeName: String, key: String): ConsentSetting? {
        // Only the first attribute with the name is searched. Null sections, options or settings
        // count as empty, and the first setting with the key across all sections wins.
        return user?.consentAttributes?.find { it.name == attributeName }
            ?.sections?.flatMap { it.options ?: emptyList() }
            ?.flatMap { it.settings ?: emptyList() }
            ?.find { it.key == key }
    }

    /** @return the user's organization with the id, or null */
    @JvmStatic
    fun getLogonOrganization(user: User?, id: String?): LogonOrganization? {
        // A null id matches an organization whose id is null.
        return user?.logonOrgs?.firstOrNull { it.id == id }
    }
}

/** The user's image marked as profile image; null if there is none. */
val User.profileImage: Image?
    get() = images.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }

/** The user's image marked as background image; null if there is none. */
val User.backgroundImage: Image?
    get() = images.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
