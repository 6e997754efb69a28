/*
 * Maps each entry of a user profile screen to an availability check and a navigation target. A
 * profile screen first calls isAvailable with the current Context and User. That check reads
 * feature switches from boolean resources and looks at the user's data. The chosen constant then
 * goes through open to navigate. navigate builds the destination (a detail page, a list or map of
 * snippets, a gallery, the login or registration flow, or an external link) and passes it to the
 * fragment's navigation delegate with the shared-element pairs for the transition.
 */
package com.zendelix.showcase.community.userprofile

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.showcase.R
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.challenge.CompletedChallengesFragment
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.ListMapModuleFragment
import com.zendelix.showcase.modules.LoginModule
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.OoiListModuleFragment
import com.zendelix.showcase.modules.UserProfileModule

/**
 * Besides the branching below, the constant's own name is passed as an argument when OPEN_LOGIN
 * opens the community screen.
 */
enum class ProfileAction {
    OPEN_BASKET_DONE, OPEN_BASKET_PLANNED, OPEN_BASKET_SAVED,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_GALLERY,
    OPEN_HOMEBASE_REGION,
    OPEN_HOMEPAGE,
    OPEN_LOGIN,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_SOCIAL_PROFILE_FACEBOOK, OPEN_SOCIAL_PROFILE_GOOGLE, OPEN_SOCIAL_PROFILE_INSTAGRAM, OPEN_SOCIAL_PROFILE_LINKED_IN, OPEN_SOCIAL_PROFILE_TWITTER, OPEN_SOCIAL_PROFILE_XING, OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_TOURS,
    OPEN_COMPLETED_CHALLENGES;

    /**
     * Returns false only for the five constants with a data or feature precondition. Every other
     * constant, including the homepage and social links, reports available whatever the user
     * holds. A null user fails the region, challenge, homebase and source checks, because the safe
     * calls yield null.
     */
    fun isAvailable(context: Context, user: User?): Boolean {
        when (this) {
            // Needs both at least one favorite region and the travel guide switch. For example,
            // two regions with the switch off still return false.
            OPEN_FAVORITE_REGIONS -> if (user?.regions.isNullOrEmpty() || !context.resources.getBoolean(R.bool.travel_guide__enabled)) {
                return false
            }

            // The entry depends on the user's achievements list: an empty or missing list hides it
            // even when the challenges switch is on.
            OPEN_COMPLETED_CHALLENGES -> if (user?.achievements.isNullOrEmpty() || !context.resources.getBoolean(R.bool.challenges__enabled)) {
                return false
            }

            OPEN_HOMEBASE_REGION -> if (user?.primaryRegion == null || !context.resources.getBoolean(R.bool.travel_guide__enabled)) {
                return false
            }

            // Only an id is required, matching the id check that navigate repeats before opening
            // the source detail.
            OPEN_SOURCE -> if (user?.meta?.source?.id == null) {
                return false
            }

            OPEN_GALLERY -> {
                // Uses the same image collection as navigate, so the entry is offered exactly when
                // navigate would have at least one image to show.
                val images = DetailedOoiUtils.collectProfileAndBackgroundImages(user as OoiDetailed?)
                if (images.isEmpty()) {
                    return false
                }
            }

            else -> {}
        }

        return true
    }

    /**
     * Public entry point, limited to UserProfileModule callers. navigate itself only needs the
     * ModuleFragment base for its delegate, strings, context and oa().
     */
    fun open(fragment: UserProfileModule, userProfile: User, sharedElements: List<Pair<View, String>>) {
        navigate(fragment, userProfile, sharedElements)
    }

    private fun navigate(fragment: ModuleFragment, user: User, sharedElements: List<Pair<View, String>>) {
        when (this) {

            OPEN_GALLERY -> {
                val images = DetailedOoiUtils.collectProfileAndBackgroundImages(user as OoiDetailed)
                // With no images nothing happens, since navigate can be reached without a prior
                // isAvailable call.
                if (images.isNotEmpty()) {
                    // One image opens straight into the fullscreen viewer. Two or more open a
                    // non-selectable four-column snippet grid; for example, five images give one
                    // row of four and a row of one.
                    val galleryModule: ModuleFragment =
                        if (images.size == 1) ImageFullscreenFragment.newInstance(images) else OoiListModuleFragment.newInstance(
                            R.string.gallery,
                            SnippetListFragment
                                .builder()
                                .columns(4)
                                .items(images)
                                .selectable(false)
                                .excludeTypes()
                        )
                    fragment.navigationDelegate.navigateTo(galleryModule, sharedElements)
                }
            }

            OPEN_SOURCE -> {
                val source = user.meta?.source
                // A source without an id is skipped silently instead of opening a detail page.
                if (source?.id != null) {
                    fragment.navigationDelegate.navigateTo(OoiDetailFragment.newInstance(source), sharedElements)
                }
            }

            // No null check on primaryRegion here; isAvailable is what gates this entry on the
            // region being present.
            OPEN_HOMEBASE_REGION -> fragment.navigationDelegate.navigateTo(OoiDetailFragment.newInstance(user.primaryRegion), sharedElements)
            // The user's region objects are reduced to an id list before being handed to the
            // snippet list.
            OPEN_FAVORITE_REGIONS -> fragment.navigationDelegate.navigateTo(
                ListMapModuleFragment.newInstance(
                    fragment.getString(R.string.regions),
                    SnippetListFragment.builder().ids(CollectionUtils.asIdList(user.regions))
                ), sharedElements
            )

            OPEN_COMPLETED_CHALLENGES -> fragment.navigationDelegate.navigateTo(CompletedChallengesFragment.newInstance(user.id, false), sharedElements)
            OPEN_TOURS -> {
                // Tours, baskets, comments and conditions share one pattern. Each builds a content
                // query filtered by this user's id, plus an empty-view image and text shown when
                // the query returns nothing.
                val contentQuery: ToursContentQuery? = ToursContentQuery.builder().userId(user.id).build()
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstance(
                        fragment.getString(R.string.tours),
                        SnippetListFragment.builder().query(contentQuery).emptyView(
                            EmptyViewConfiguration.builder()
                                .imageRes(com.zendelix.showcase.R.drawable.tours_empty)
                                .text(fragment.getString(R.string.tours_no_content))
                                .build()
                        )
                    ), sharedElements
                )
            }

            // Unlike the other query-based entries, this one opens an OoiListModuleFragment rather
            // than the list-and-map module.
            OPEN_BASKETS -> {
                val contentQuery: BasketsContentQuery? = BasketsContentQuery.builder().userId(user.id).build()
                fragment.navigationDelegate.navigateTo(
                    OoiListModuleFragment.newInstance(
                        fragment.getString(R.string.lists),
                        SnippetListFragment.builder().query(contentQuery).emptyView(
                            EmptyViewConfiguration.builder()
                                .imageRes(com.zendelix.showcase.R.drawable.lists_empty)
                                .text(fragment.getString(R.string.empty_list))
                                .build()
                        )
                    ), sharedElements
                )
            }

            OPEN_COMMENTS -> {
                val contentQuery: CommentsContentQuery? = CommentsContentQuery.builder().userId(user.id).build()
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstance(
                        fragment.getString(R.string.comments),
                        SnippetListFragment.builder().query(contentQuery).emptyView(
                            EmptyViewConfiguration.builder()
                                .imageRes(com.zendelix.showcase.R.drawable.comments_empty)
                                .text(fragment.getString(R.string.notice_no_comments))
                                .build()
                        )
                    ), sharedElements
                )
            }

            OPEN_REGISTER -> {
                // Registration needs the fragment's OAX instance, which
                // LoginModule.newRegistration receives directly.
                val oax = fragment.oa()
                fragment.navigationDelegate.navigateTo(LoginModule.newRegistration(oax), sharedElements)
            }

            // No shared elements are passed. name is the constant's own name, here OPEN_LOGIN,
            // handed over alongside the fixed tag community.
            OPEN_LOGIN -> NavigationActions.showCommunityWithTag(fragment, true, "community", name)

            // Creates a new profile module for the given user rather than reusing the current one.
            OPEN_PROFILE -> fragment.navigationDelegate.navigateTo(
                UserProfileModule.newInstance(fragment.requireContext(), user), sharedElements
            )

            OPEN_CONDITIONS -> {
                val contentQuery: ConditionsContentQuery? = ConditionsContentQuery.builder().userId(user.id).build()
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstance(
                        fragment.getString(R.string.currentConditions),
                        SnippetListFragment.builder().query(contentQuery).emptyView(
                            EmptyViewConfiguration.builder()
                                .imageRes(com.zendelix.showcase.R.drawable.conditions_empty)
                                .text(fragment.getString(R.string.conditions_no_content))
                                .build()
                        )
                    ), sharedElements
                )
            }

            // The three basket entries open fixed local baskets from BasketsRepository by local
            // id; the user argument plays no part in them.
            OPEN_BASKET_DONE -> fragment.navigationDelegate.navigateTo(
                ListMapModuleFragment.newInstance(
                    fragment.getString(R.string.basket_done_short),
                    SnippetListFragment.builder().basketId(BasketsRepository.BasketId.DONE.localId)
                ), sharedElements
            )

            OPEN_BASKET_PLANNED -> {
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstance(
                        fragment.getString(R.string.basket_planned_short),
                        SnippetListFragment.builder().basketId(BasketsRepository.BasketId.PLANNED.localId)
                    ), sharedElements
                )
            }

            OPEN_BASKET_SAVED -> {
                fragment.navigationDelegate.navigateTo(
                    ListMapModuleFragment.newInstance(
                        fragment.getString(R.string.basket_defaultTitle),
                        SnippetListFragment.builder().basketId(BasketsRepository.BasketId.DEFAULT.localId)
                    ), sharedElements
                )
            }

            // The link values are passed on unchecked. isAvailable sets no condition for these
            // constants, so whether a link exists is left to the caller or to openUrlOrWeb.
            OPEN_HOMEPAGE -> VerboseDetailAction.openUrlOrWeb(fragment, user.contact.homepage)
            OPEN_SOCIAL_PROFILE_YOUTUBE -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.youtube)
            OPEN_SOCIAL_PROFILE_FACEBOOK -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.facebook)
            OPEN_SOCIAL_PROFILE_INSTAGRAM -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.instagram)
            OPEN_SOCIAL_PROFILE_TWITTER -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.twitter)
            OPEN_SOCIAL_PROFILE_GOOGLE -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.google)
            OPEN_SOCIAL_PROFILE_LINKED_IN -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.linkedIn)
            // OPEN_PURCHASES has no branch in this when, so it falls to the empty else below and
            // opening it does nothing.
            OPEN_SOCIAL_PROFILE_XING -> VerboseDetailAction.openUrlOrWeb(fragment, user.webProfile.xing)

            else -> {}
        }
    }
}
