/*
 * Decides which actions a content item's detail screen offers and carries them out. forMenuItemId
 * turns a menu item id into an action, isAvailable checks one action against one item, the
 * signed-in user, connectivity and resource feature flags, and perform runs the action through the
 * hosting OoiDetailFragment. perform does not call isAvailable, and many of its branches cast the
 * item to a subtype or read fields that only the matching isAvailable case has checked, so the
 * check has to come first. Results of asynchronous requests come back through static listener
 * factories. These hold the fragment through a WeakReference, use the application context, and
 * usually end by asking RepositoryManager to sync the affected repository. Login and membership
 * gates go through FragmentLauncher callbacks that return Kotlin Unit, which is why several
 * handlers return null.
 */
package com.zendelix.showcase.content.verbose;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.zendelix.framework.LocationUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.framework.utils.HtmlUtils;
import com.zendelix.framework.utils.NetworkUtils;
import com.zendelix.framework.util.TextFormatUtils;
import com.zendelix.text.TextBuilder;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.StarredBasketsRepository;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.showcase.AnalyticsTracker;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.DocumentDialogFragment;
import com.zendelix.showcase.GpxDialogFragment;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder;
import com.zendelix.showcase.architecture.livedata.DownloadManager;
import com.zendelix.showcase.billing.ConnectivityHelper;
import com.zendelix.showcase.content.DescriptionDialogFragment;
import com.zendelix.showcase.content.challenge.ChallengeLeaderboardHostFragment;
import com.zendelix.showcase.content.challenge.ChallengeRelatedTracksFragment;
import com.zendelix.showcase.content.challenges.tracking.ChallengeTrackingController;
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment;
import com.zendelix.showcase.content.videocreation.VideoCreationItem;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.details.ClassifiedPoiDescriptionFragment;
import com.zendelix.showcase.content.verbose.details.ContactFragment;
import com.zendelix.showcase.content.verbose.details.ContentReachFragment;
import com.zendelix.showcase.content.verbose.details.CurrentInfosFragment;
import com.zendelix.showcase.content.verbose.details.CurrentRisksFragment;
import com.zendelix.showcase.modules.WeatherFragment;
import com.zendelix.showcase.content.verbose.details.DetailsFragment;
import com.zendelix.showcase.content.verbose.details.DirectionsFragment;
import com.zendelix.showcase.content.verbose.details.EventDatesFragment;
import com.zendelix.showcase.content.verbose.details.GettingThereFragment;
import com.zendelix.showcase.content.verbose.details.LiteratureFragment;
import com.zendelix.showcase.content.verbose.details.SignpostDetailsFragment;
import com.zendelix.showcase.content.verbose.details.SkiPassesFragment;
import com.zendelix.showcase.content.verbose.details.SkiResortInfoFragment;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileSheet;
import com.zendelix.showcase.framework.GenericItemsFragment;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.OoiMenuHelper;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.showcase.framework.geo.SocialGroupPermissions;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.navigation.SpeedDialMenuBuilder;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;
import com.zendelix.showcase.modules.EditCommentFragment;
import com.zendelix.showcase.modules.EditConditionFragment;
import com.zendelix.showcase.modules.EditTourFragment;
import com.zendelix.showcase.modules.Flight3dFragment;
import com.zendelix.showcase.modules.ListMapModuleFragment;
import com.zendelix.showcase.modules.OoiCommentsAndTasksFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.OoiListModuleFragment;
import com.zendelix.showcase.modules.SocialGroupMembersFragment;
import com.zendelix.showcase.modules.TaskEditFragment;
import com.zendelix.showcase.modules.TourPlannerFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.modules.VideoCreationFragment;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.navigation.NavigationAvailability;
import com.zendelix.showcase.offline.OfflineUtils;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.settings.SettingsStore;
import com.zendelix.showcase.trackrecorder.TrackRecorder;

import com.zendelix.showcase.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * The constants carry no fields; all behaviour sits in the switch statements of isAvailable and
 * perform. A new constant with no case in isAvailable falls to the default and counts as
 * available. With no case in perform it reaches the default branch, which only logs a message.
 */
public enum VerboseDetailAction {

    /**
     * Bookmarking needs a login. perform asks FragmentLauncher.requireLogin first and opens the
     * bookmark sheet only when that callback reports true.
     */
    BOOKMARK,
    CALL_CELL_PHONE,
    CALL_PHONE,
    CLAIM_RESPONSIBILITY,
    FOLLOW,
    /**
     * Each REQUEST_ constant only shows a confirmation dialog tagged with its own name(). The
     * constant without the prefix does the real work, such as the repository update in
     * CONVERT_PLAN_TO_ROUTE.
     */
    REQUEST_CONVERT_PLAN_TO_ROUTE,
    CONVERT_PLAN_TO_ROUTE,
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    CONVERT_TRACK_TO_ROUTE,
    /**
     * DOWNLOAD and DOWNLOAD_WITHOUT_IMAGES start the offline service straight away and differ only
     * in the should_save_media extra. REQUEST_DOWNLOAD checks membership first and may then call
     * DOWNLOAD.perform itself.
     */
    DOWNLOAD,
    DOWNLOAD_WITHOUT_IMAGES,
    EMAIL,
    EXPORT_GPX,
    COPY_ROUTE,
    EXTENDED_ELEVATION_PROFILE,
    FLIGHT_3D,
    /**
     * Needs the item to be owned by the current user (see isAvailable). perform then routes
     * through requireMembership and a settings flag before the video screen opens.
     */
    FLIGHT_VIDEO_CREATION,
    LEAVE_SOCIAL_GROUP,
    JOIN_SOCIAL_GROUP,
    ACCEPT_SOCIAL_GROUP_INVITATION,
    REJECT_SOCIAL_GROUP_INVITATION,
    REQUEST_SOCIAL_GROUP_JOIN,
    NEW_REVIEW,
    NEW_QUESTION,
    NEW_CONDITION,
    NEW_INSPECTION,
    NEW_TASK,
    /**
     * The OPEN_ constants that work from id lists are offered only when DetailedOoiUtils returns
     * at least one id for the item.
     */
    OPEN_ACCESS_TOURS,
    OPEN_ACCESSIBILITY_REPORT,
    OPEN_ALL_DATES,
    OPEN_AUTHOR,
    OPEN_AUTHORS,
    OPEN_BOOKING,
    OPEN_REVIEWS,
    OPEN_QUESTIONS,
    OPEN_CLASSIFIED_POI_DESCRIPTION,
    OPEN_CONDITIONS,
    OPEN_ORGANIZATION_CONDITIONS,
    OPEN_CONTACT,
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    OPEN_CURRENT_RISKS,
    OPEN_CURRENT_WEATHER,
    OPEN_DESCRIPTION,
    OPEN_DETAILS,
    OPEN_FACILITY_DOCUMENTS,
    OPEN_GALLERY,
    OPEN_GETTING_THERE_MODULE,
    OPEN_GETTING_THERE_DIALOG,
    OPEN_HOMEPAGE,
    OPEN_HUTS,
    OPEN_INQUIRE,
    OPEN_POI_RECOMMENDATIONS,
    OPEN_ORGANIZATION_LISTS,
    OPEN_LITERATURE,
    OPEN_LODGINGS,
    OPEN_MAP,
    OPEN_OOIS,
    OPEN_POIS,
    OPEN_CURRENT_INFORMATION,
    OPEN_REST_STOPS,
    OPEN_RISK_DESCRIPTION,
    OPEN_ROADBOOK,
    OPEN_SHOP_URL,
    OPEN_SIGNPOST_DETAILS,
    OPEN_SKI_LODGINGS,
    OPEN_SKI_RESORT_REST_STOPS,
    OPEN_SKIPASSES,
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_STAGES,
    OPEN_PART_OF_STAGES,
    OPEN_STATISTICS,
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_PLANNER,
    OPEN_TOUR_RECOMMENDATIONS,
    OPEN_ORGANIZATION_TOURS,
    OPEN_TRANSIT_TOURS,
    OPEN_WEBSITE,
    OPEN_RESPONSIBLES,
    OPEN_SOCIAL_GROUPS_PARTICIPANTS,
    PLAN_A_ROUTE,
    PRINT_OR_SEND_PDF,
    /**
     * Removal looks up the offline region id stored for the item and does nothing if there is
     * none.
     */
    REMOVE_DOWNLOAD,
    REQUEST_DOWNLOAD,
    SEND_QR_CODE,
    SET_PUBLIC,
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,
    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,
    /**
     * Builds the overflow list from the item's menu resource. Only the entries past the first few
     * visible ones go into the dialog (see showMoreMenu).
     */
    SHOW_MORE_MENU,
    START_NAVIGATION,
    TOGGLE_ON_MY_MAP,
    USE_AS_TEMPLATE,
    /**
     * CHALLENGE_SIGNUP sends the signup request. REQUEST_CHALLENGE_SIGNUP first shows the
     * challenge terms in a confirmation dialog.
     */
    CHALLENGE_SIGNUP,
    REQUEST_CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,
    REQUEST_CHALLENGE_LEAVE,
    CHALLENGE_POI_CHECK_IN,
    OPEN_RELATED_TRACKS,
    OPEN_CHALLENGES_LEADERBOARD,
    OPEN_ORGANIZATION,
    OPEN_CHALLENGES_REWARDS;

    /**
     * Returns null for any id not listed here. showMoreMenu skips such items, so a menu entry only
     * appears if it is mapped here and also passes isAvailable. The plan-a-route id maps to
     * OPEN_GETTING_THERE_DIALOG, which shows a chooser, not to PLAN_A_ROUTE, which sends a
     * directions intent. The download id maps to REQUEST_DOWNLOAD, so the membership check runs
     * before anything is saved.
     */
    @Nullable
    public static VerboseDetailAction forMenuItemId(@IdRes int menuItemId) {
        switch (menuItemId) {
            case R.id.ooi_menu_rate:
                return NEW_REVIEW;
            case R.id.ooi_create_question:
                return NEW_QUESTION;
            case R.id.ooi_menu_following:
                return FOLLOW;
            case R.id.ooi_menu_bookmark:
                return BOOKMARK;
            case R.id.ooi_menu_plan_a_route:
                return OPEN_GETTING_THERE_DIALOG;
            case R.id.ooi_menu_start_navigation:
                return START_NAVIGATION;
            case R.id.ooi_menu_export_gpx:
                return EXPORT_GPX;
            case R.id.ooi_menu_start_3D_flight:
                return FLIGHT_3D;
            case R.id.ooi_menu_flight_video_creation:
                return FLIGHT_VIDEO_CREATION;
            case R.id.ooi_menu_download:
                return REQUEST_DOWNLOAD;
            case R.id.ooi_menu_use_as_template:
                return USE_AS_TEMPLATE;
            case R.id.ooi_menu_condition:
                return NEW_CONDITION;
            case R.id.ooi_menu_copy_route:
                return COPY_ROUTE;
            case R.id.ooi_menu_new_inspection:
                return NEW_INSPECTION;
            case R.id.ooi_menu_new_task:
                return NEW_TASK;
            case R.id.ooi_menu_convert_plan_to_route:
                return REQUEST_CONVERT_PLAN_TO_ROUTE;
            case R.id.ooi_menu_convert_track_to_route:
                return REQUEST_CONVERT_TRACK_TO_ROUTE;
            case R.id.ooi_menu_add_to_my_map:
                return TOGGLE_ON_MY_MAP;
            default:
                return null;
        }
    }

    /**
     * Each case tests only what its action needs. A few read the signed-in user from
     * CurrentUserHolder or ask RepositoryManager about ownership and sync state. Constants with no
     * case fall to the default and return true, for example OPEN_MAP, OPEN_TASKS,
     * EXTENDED_ELEVATION_PROFILE, the organization contact and social-profile actions, and
     * SHOW_MORE_MENU.
     */
    public boolean isAvailable(@NonNull Context context, @NonNull OoiDetailed ooiDetailed) {
        switch (this) {
            case FOLLOW:
                // Follow is offered only for published baskets the user does not own, since a
                // user's own list is not something to follow.
                return ooiDetailed.getType() == OoiType.BASKET && isPublished(ooiDetailed) &&
                        !isOwnedByUser(context, ooiDetailed);
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
            case CONVERT_PLAN_TO_ROUTE:
                // The cast to Tour is reached only after the type check, because &&
                // short-circuits. Only tours labelled PLAN can be converted, and only when the
                // user has premium access to them.
                return ooiDetailed.getType() == OoiType.TOUR && ((Tour) ooiDetailed).hasLabel(Label.PLAN) &&
                        hasPremiumAccess(ooiDetailed);
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
            case CONVERT_TRACK_TO_ROUTE:
                // Any track can be converted, with no check on ownership or premium status.
                return ooiDetailed.getType() == OoiType.TRACK;
            case TOGGLE_ON_MY_MAP:
                // Offered for items that are published or owned. The device must also be online,
                // or the current user must hold a membership (as FragmentLauncher.hasMembership
                // judges it, with the user possibly null). Images are excluded. Example: an
                // offline user without a membership never sees the toggle, even on their own tour.
                User currentUser = CurrentUserHolder.getInstance((Application) context.getApplicationContext()).getValue();
                return (isPublished(ooiDetailed) || isOwnedByUser(context, ooiDetailed)) &&
                        (ConnectivityHelper.isConnected(context) || FragmentLauncher.hasMembership(currentUser)) &&
                        ooiDetailed.getType() != OoiType.IMAGE;
            case LEAVE_SOCIAL_GROUP:
                // Every social-group action except REQUEST_SOCIAL_GROUP_JOIN first checks the
                // social_groups__enabled boolean resource.
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                // The type check has to come before the SocialGroup casts below, or a non-group
                // item would throw ClassCastException.
                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Members may leave, but the owner is excluded, so an owner never sees the leave
                // action.
                return SocialGroupPermissions.isMember((SocialGroup) ooiDetailed, context) &&
                        !SocialGroupPermissions.isOwner((SocialGroup) ooiDetailed, context);
            case JOIN_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Joining directly is only for PUBLIC groups. A private group offers
                // REQUEST_SOCIAL_GROUP_JOIN instead.
                return !SocialGroupPermissions.isMember((SocialGroup) ooiDetailed, context) &&
                        ((SocialGroup) ooiDetailed).getGroupState() == GroupState.PUBLIC;
            case ACCEPT_SOCIAL_GROUP_INVITATION:
            case REJECT_SOCIAL_GROUP_INVITATION:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // Accept and reject share one rule: an invitation exists and has not yet been
                // handled. The two actions therefore appear and disappear together.
                return SocialGroupPermissions.isInvited((SocialGroup) ooiDetailed, context) &&
                        !SocialGroupPermissions.isInvitationHandled((SocialGroup) ooiDetailed, context);
            case REQUEST_SOCIAL_GROUP_JOIN:
                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                // A join request needs a PRIVATE group, no existing membership and no earlier
                // pending request. This keeps the user from sending duplicate requests.
                return !SocialGroupPermissions.isMember((SocialGroup) ooiDetailed, context) &&
                        !SocialGroupPermissions.hasRequestedMembership((SocialGroup) ooiDetailed, context) &&
                        ((SocialGroup) ooiDetailed).getGroupState() == GroupState.PRIVATE;
            case OPEN_INQUIRE:
                // Several cases delegate to static predicates on the fragment that perform opens.
                // The button then shows only when that fragment would have something to display.
                return SnippetExtensionsKt.isClassifiedPoi(ooiDetailed);
            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                return ClassifiedPoiDescriptionFragment.isVisible(ooiDetailed);
            case OPEN_GALLERY:
                // getImages() is null-checked before the image ids are collected, so an item
                // without an image list reports no gallery instead of failing.
                return ooiDetailed.getImages() != null && !DetailedOoiUtils.getImageIds(ooiDetailed).isEmpty();
            case OPEN_DESCRIPTION:
                // The description needs a texts object with a non-empty short text or a non-empty
                // long text. Either one is enough.
                return ooiDetailed.getTexts() != null && (TextFormatUtils.isNotEmpty(ooiDetailed.getTexts().getShort()) || //
                        TextFormatUtils.isNotEmpty(ooiDetailed.getTexts().getLong()));
            case OPEN_DETAILS:
                return DetailsFragment.isDetailAvailable(ooiDetailed);
            case OPEN_ROADBOOK:
                return DirectionsFragment.hasDirections(ooiDetailed);
            case OPEN_GETTING_THERE_MODULE:
                // The getting-there module needs both content and premium access. The dialog
                // variant further down only needs a point.
                return GettingThereFragment.hasContent(ooiDetailed) && hasPremiumAccess(ooiDetailed);
            case OPEN_CURRENT_INFORMATION:
                return CurrentInfosFragment.hasConditionsOrProtectedAreas(ooiDetailed);
            case OPEN_CURRENT_RISKS:
                return CurrentRisksFragment.hasContent(ooiDetailed);
            case OPEN_CURRENT_WEATHER:
                // The weather module is offered whenever the item itself reports that a forecast
                // exists.
                return ooiDetailed.isForecastAvailable();
            case OPEN_SKIPASSES:
                return SkiPassesFragment.isSkiResort(ooiDetailed);
            case OPEN_LITERATURE:
                return LiteratureFragment.hasLiteratureOrMaps(ooiDetailed);
            case NEW_REVIEW:
            case NEW_QUESTION:
                // Reviews and questions need premium access and are refused for organizations,
                // images and planned tours. Example: a TOUR labelled PLAN fails the third clause.
                // Any other tour passes it, and non-tour types skip the cast because of the
                // short-circuit.
                return hasPremiumAccess(ooiDetailed) &&
                        ooiDetailed.getType() != OoiType.ORGANIZATION &&
                        (ooiDetailed.getType() != OoiType.TOUR || !((Tour) ooiDetailed).hasLabel(Label.PLAN)) &&
                        ooiDetailed.getType() != OoiType.IMAGE;
            case OPEN_REVIEWS:
            case OPEN_QUESTIONS:
                // Existing reviews or questions are listed only for published items, so a private
                // draft shows no such section.
                return isPublished(ooiDetailed) && hasPremiumAccess(ooiDetailed);
            case OPEN_STATISTICS:
                return ContentReachFragment.canShowTour(ooiDetailed);
            case OPEN_SHOP_URL:
                // The type check guards the Literature cast. A null shop URL hides the action.
                return ooiDetailed.getType() == OoiType.LITERATURE && ((Literature) ooiDetailed).getShopUrl() != null;
            case OPEN_STAGES:
                return !DetailedOoiUtils.getStageIds(ooiDetailed).isEmpty();
            case OPEN_PART_OF_STAGES:
                // Part-of-stages is offered based on parent stage ids alone. perform then adds the
                // child stage ids when it builds the list.
                return !DetailedOoiUtils.getParentStageIds(ooiDetailed).isEmpty();
            case OPEN_RESPONSIBLES:
                return ooiDetailed.getType() == OoiType.FACILITY &&
                        ((Facility) ooiDetailed).getResponsiblePersons().size() > 0;
            case OPEN_REST_STOPS:
                return !DetailedOoiUtils.getRestStopIds(ooiDetailed).isEmpty();
            case OPEN_SKI_LODGINGS:
                return !DetailedOoiUtils.getSkiLodgingIds(ooiDetailed).isEmpty();
            case OPEN_SKI_RESORT_REST_STOPS:
                // Ski-resort rest stops use the same id list as OPEN_REST_STOPS. Both actions
                // therefore become available together, and only the screen title differs.
                return !DetailedOoiUtils.getRestStopIds(ooiDetailed).isEmpty();
            case OPEN_TOUR_RECOMMENDATIONS:
                return !DetailedOoiUtils.getTourRecommendationIds(ooiDetailed).isEmpty();
            case OPEN_TRANSIT_TOURS:
                return !DetailedOoiUtils.getTransitTourIds(ooiDetailed).isEmpty();
            case OPEN_ACCESS_TOURS:
                return !DetailedOoiUtils.getAccessTourIds(ooiDetailed).isEmpty();
            case OPEN_ACCESSIBILITY_REPORT:
                return !DetailedOoiUtils.getAccessibilityReportIds(ooiDetailed).isEmpty();
            case OPEN_OOIS:
                return !DetailedOoiUtils.getRelatedOoiIds(ooiDetailed).isEmpty();
            case OPEN_CONTACT:
                return ContactFragment.isVisible(ooiDetailed);
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortInfoFragment.hasInfo(ooiDetailed);
            case OPEN_AUTHOR:
                // Each level of meta, author and author id is null-checked before the published
                // test, because perform later pushes the author's profile.
                return ooiDetailed.getMeta() != null && //
                        ooiDetailed.getMeta().getAuthor() != null && //
                        ooiDetailed.getMeta().getAuthor().getId() != null &&
                        isPublished(ooiDetailed);
            case OPEN_SOURCE:
                // Same chain as OPEN_AUTHOR, but for the content source. perform repeats the null
                // checks before opening it.
                return ooiDetailed.getMeta() != null && //
                        ooiDetailed.getMeta().getSource() != null && //
                        ooiDetailed.getMeta().getSource().getId() != null &&
                        isPublished(ooiDetailed);
            case OPEN_ALL_DATES:
                return EventDatesFragment.isEvent(ooiDetailed);
            case OPEN_POI_RECOMMENDATIONS:
                return !DetailedOoiUtils.getPoiRecommendationIds(ooiDetailed).isEmpty();
            case DOWNLOAD_WITHOUT_IMAGES:
            case REQUEST_DOWNLOAD:
            case DOWNLOAD:
            case REMOVE_DOWNLOAD:
                // Java binds && before ||, so an item that is already downloaded returns true no
                // matter what follows, and REMOVE_DOWNLOAD stays reachable offline. Otherwise
                // every one of these must hold: the offline feature is on; the item is published,
                // DMS is on, or the user owns it; it has no unsynced changes; its type is in the
                // list; the destination-app build is active, the device is online, or the user is
                // pro; and premium access is granted. Example: a published, synced POI on an
                // online device passes when offline__enabled is true. An IMAGE fails unless it was
                // already downloaded.
                return DownloadManager.isDownloaded(context, ooiDetailed.getId()) ||
                        context.getResources().getBoolean(R.bool.offline__enabled) &&
                                (isPublished(ooiDetailed) || //
                                        context.getResources().getBoolean(R.bool.dms__enabled) || //
                                        isOwnedByUser(context, ooiDetailed)) &&
                                !isUnsynced(context, ooiDetailed) &&
                                (ooiDetailed.getType() == OoiType.TOUR || //
                                        ooiDetailed.getType() == OoiType.TRACK || //
                                        ooiDetailed.getType() == OoiType.POI || //
                                        ooiDetailed.getType() == OoiType.EVENT || //
                                        ooiDetailed.getType() == OoiType.LODGING || //
                                        ooiDetailed.getType() == OoiType.HUT || //
                                        ooiDetailed.getType() == OoiType.SKIRESORT || //
                                        ooiDetailed.getType() == OoiType.OFFER || //
                                        ooiDetailed.getType() == OoiType.FACILITY) &&
                                (context.getResources().getBoolean(R.bool.destination_app__enabled)
                                        || ConnectivityHelper.isConnected(context) //
                                        || isProUser(context)) && hasPremiumAccess(ooiDetailed);
            case FLIGHT_3D:
                // 3D flights cover tours, ski resorts and tracks. Beyond the feature flag, the
                // user needs either a paid membership (membership level above 1, see
                // hasPaidMembership) or a network connection.
                return ((ooiDetailed.getType() == OoiType.TOUR) || //
                        (ooiDetailed.getType() == OoiType.SKIRESORT) || //
                        (ooiDetailed.getType() == OoiType.TRACK)) && //
                        hasPremiumAccess(ooiDetailed) && //
                        context.getResources().getBoolean(R.bool.flight_3d__enabled) && //
                        (hasPaidMembership(context) || ConnectivityHelper.isConnected(context)); //
            case FLIGHT_VIDEO_CREATION:
                // Video creation is limited to the user's own tours and tracks. It also needs a
                // pro user or a connection. Unlike FLIGHT_3D, premium access is not checked here.
                return context.getResources().getBoolean(R.bool.flight_video__enabled) && //
                        ((ooiDetailed.getType() == OoiType.TOUR) || //
                                (ooiDetailed.getType() == OoiType.TRACK)) && //
                        isOwnedByUser(context, ooiDetailed) && //
                        (isProUser(context) || ConnectivityHelper.isConnected(context)); //
            case OPEN_ORGANIZATION_TOURS:
            case OPEN_ORGANIZATION_LISTS:
            case OPEN_ORGANIZATION_CONDITIONS:
            case OPEN_AUTHORS:
            case OPEN_LODGINGS:
            case OPEN_HUTS:
            case OPEN_POIS:
                // These organization listing actions only check the type. They do not look at
                // whether the organization actually has tours, huts and so on.
                return ooiDetailed.getType() == OoiType.ORGANIZATION;
            case OPEN_CONDITIONS:
                // Conditions count as present only when the community info reports a positive
                // count. Missing community info hides the action.
                return ooiDetailed.getCommunityInfo() != null && //
                        ooiDetailed.getCommunityInfo().getConditionCount() > 0;
            case OPEN_BOOKING:
                // The first element of the booking pair is cast to String, so getBookingPair is
                // relied on to put the booking URL there. A null or empty first element hides the
                // action.
                Pair<?, ?> bookingPair = DetailedOoiUtils.getBookingPair(ooiDetailed);
                return bookingPair != null && bookingPair.first != null && !((String) bookingPair.first).isEmpty();
            case OPEN_WEBSITE:
                String website = DetailedOoiUtils.getWebsiteUrl(ooiDetailed);
                return website != null && !website.isEmpty();
            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                // Both the directions intent and the chooser need a geographic point, plus premium
                // access to the item.
                return ooiDetailed.getPoint() != null && hasPremiumAccess(ooiDetailed);
            case OPEN_FACILITY_DOCUMENTS:
                // The Facility cast happens only after the type check. getDocuments() is expected
                // to be non-null for facilities.
                return (ooiDetailed.getType() == OoiType.FACILITY) && //
                        !((Facility) ooiDetailed).getDocuments().isEmpty();
            case OPEN_SIGNPOST_DETAILS:
                return SignpostDetailsFragment.isVisible(ooiDetailed);
            case NEW_CONDITION:
                // New conditions are limited to outdoor content types, need a logged-in user and
                // premium access. perform still asks for a login through requireLogin.
                return ((ooiDetailed.getType() == OoiType.TOUR) || //
                        (ooiDetailed.getType() == OoiType.TRACK) || //
                        (ooiDetailed.getType() == OoiType.POI) || //
                        (ooiDetailed.getType() == OoiType.HUT) || //
                        (ooiDetailed.getType() == OoiType.SKIRESORT)) && //
                        isUserLoggedIn(context) && hasPremiumAccess(ooiDetailed); //
            case NEW_TASK:
            case NEW_INSPECTION:
                // Tasks and inspections both depend only on the DMS flag and a facility item.
                return context.getResources().getBoolean(R.bool.dms__enabled) && //
                        ooiDetailed.getType() == OoiType.FACILITY;
            case START_NAVIGATION:
                // The session manager may be null, and navigation is not offered again while a
                // navigation session is running.
                AppConfig appConfig = OAApplication.getSessionManager(context);
                return NavigationAvailability.isAvailable(context) && //
                        ((ooiDetailed.getType() == OoiType.TOUR) || //
                                (ooiDetailed.getType() == OoiType.TRACK)) && //
                        hasPremiumAccess(ooiDetailed) && appConfig != null && //
                        !appConfig.isNavigating(); //
            case USE_AS_TEMPLATE:
                // Using content as a track-recorder template needs the track_recorder__enabled
                // flag. It works for tracks and tours with premium access.
                return context.getResources().getBoolean(R.bool.track_recorder__enabled) && //
                        ((ooiDetailed.getType() == OoiType.TRACK) || //
                                (ooiDetailed.getType() == OoiType.TOUR)) && hasPremiumAccess(ooiDetailed); //
            case EXPORT_GPX:
                // GPX export refuses content with unsynced local changes and needs the item to be
                // published or owned.
                return ((ooiDetailed.getType() == OoiType.TOUR) || //
                        (ooiDetailed.getType() == OoiType.TRACK)) && //
                        hasPremiumAccess(ooiDetailed) && //
                        !isUnsynced(context, ooiDetailed) && //
                        (isPublished(ooiDetailed) || //
                                isOwnedByUser(context, ooiDetailed)); //
            case COPY_ROUTE:
                // Copying a route needs only a TOUR type. There is no check on ownership or
                // premium status.
                return ooiDetailed.getType() == OoiType.TOUR;
            case SET_PUBLIC:
                // Publishing is offered for every tour and social group, without an ownership
                // check here. perform handles only these two types.
                return (ooiDetailed.getType() == OoiType.TOUR) || //
                        (ooiDetailed.getType() == OoiType.SOCIAL_GROUP);
            case BOOKMARK:
                // Bookmarks cover regular content. Images, users, organizations, page types and
                // comments are excluded, and the item must be published or owned.
                return (ooiDetailed.getType() != OoiType.IMAGE) && //
                        (ooiDetailed.getType() != OoiType.USER) && //
                        (ooiDetailed.getType() != OoiType.ORGANIZATION) && //
                        (ooiDetailed.getType() != OoiType.LANDING_PAGE) && //
                        (ooiDetailed.getType() != OoiType.CUSTOM_PAGE) && //
                        (ooiDetailed.getType() != OoiType.KNOWLEDGE_PAGE) && //
                        (ooiDetailed.getType() != OoiType.COMMENT) && //
                        (isPublished(ooiDetailed) || //
                                isOwnedByUser(context, ooiDetailed)); //
            case CHALLENGE_SIGNUP:
            case CHALLENGE_LEAVE:
            case REQUEST_CHALLENGE_LEAVE:
            case OPEN_RELATED_TRACKS:
            case OPEN_CHALLENGES_LEADERBOARD:
            case OPEN_ORGANIZATION:
            case CHALLENGE_POI_CHECK_IN:
                // These challenge actions only need the item to be a challenge. Signup state,
                // check-in distance and sponsor presence are not checked here.
                return ooiDetailed.getType() == OoiType.CHALLENGE;
            case REQUEST_CHALLENGE_SIGNUP:
                // A signup request needs terms text, because perform puts that text into the
                // confirmation dialog.
                return ooiDetailed.getType() == OoiType.CHALLENGE && ooiDetailed.getTexts() != null && //
                        ooiDetailed.getTexts().getTerms() != null;
            case CLAIM_RESPONSIBILITY:
                // Offered to users flagged as facility responsible who are not yet in this
                // facility's responsible-persons list. onResponsibilityClaimed repeats the same
                // test with a freshly loaded user before it writes anything.
                User user = CurrentUserHolder.getInstance((Application) context.getApplicationContext()).getValue();
                Facility facility = ooiDetailed.getType() == OoiType.FACILITY ? (Facility) ooiDetailed : null;
                return facility != null && user != null && user.isFacilityResponsible() &&
                        !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons());
            case OPEN_CHALLENGES_REWARDS:
                // The rewards action needs a prize URL, which perform opens through openUrlOrWeb.
                return ooiDetailed.getType() == OoiType.CHALLENGE && ((Challenge) ooiDetailed).getPrizeButtonUrl() != null;
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                return ooiDetailed.getType() == OoiType.SOCIAL_GROUP;
            default:
                break;
        }

        // Reached only by constants without a case above, which makes them available for every
        // item and context.
        return true;
    }

    /**
     * sharedElements is passed only to the screens that take part in shared-element transitions,
     * such as the gallery, author, source and sponsoring organization. Other pushes use null.
     */
    public void perform(@NonNull final OoiDetailFragment f,
            @NonNull final OoiDetailed ooiDetailed,
            @Nullable final List<Pair<View, String>> sharedElements) {
        // Fragment transactions and dialog shows after onSaveInstanceState throw
        // IllegalStateException. A fragment whose state is saved, or that is detached, therefore
        // ignores the action completely.
        if (f.isStateSaved() || f.isDetached()) {
            return;
        }

        final Context context = f.getContext();
        final FragmentActivity activity = f.getActivity();
        // A fragment that is not attached to an activity has no context, and most branches need
        // both the context and the activity.
        if (context == null || activity == null) {
            return;
        }

        switch (this) {
            //
            // Challenges
            //
            case CHALLENGE_SIGNUP:
                // The cast to Challenge relies on isAvailable having limited this action to
                // CHALLENGE items. The listener shows a success toast only when the request
                // reports true.
                RepositoryManager.instance(context)
                        .getChallenges()
                        .signup(((Challenge) ooiDetailed))
                        .async(createChallengeSignupListener(f, ooiDetailed));
                break;

            case CHALLENGE_LEAVE:
                // The Boolean the leave request delivers is handed on as hasClickedYes.
                // onChallengeLeaveResult syncs challenges and navigates back whether the result
                // was true or false.
                RepositoryManager.instance(context)
                        .getChallenges()
                        .leave(((Challenge) ooiDetailed))
                        .async(hasClickedYes -> onChallengeLeaveResult(ooiDetailed, context, f, hasClickedYes));
                break;

            case REQUEST_CHALLENGE_LEAVE:
                // The dialog is tagged with REQUEST_CHALLENGE_LEAVE.name() so its button result
                // can be matched back to this action by that tag.
                f.showDialog(AlertDialogFragment.builder()
                                .setMessage(context.getResources()
                                        .getString(R.string.challenges_leavechallenge_alert_message))
                                .setPositiveButton(context.getResources()
                                        .getString(R.string.challenges_leavechallenge))
                                .setNegativeButton(f.getString(R.string.cancel))
                                .build(),
                        REQUEST_CHALLENGE_LEAVE.name());
                break;

            case REQUEST_CHALLENGE_SIGNUP:
                f.showDialog(AlertDialogFragment.builder()
                                .setMessage(HtmlUtils.fromHtml(ooiDetailed.getTexts().getTerms()).toString())
                                .setPositiveButton(context.getResources()
                                        .getString(R.string.challenge_acceptTermsSignUp))
                                .setNegativeButton(f.getString(R.string.cancel))
                                .build(),
                        REQUEST_CHALLENGE_SIGNUP.name());
                break;

            case CHALLENGE_POI_CHECK_IN:
                // A check-in needs a last known device location. If none is available, the branch
                // does nothing and shows the user no message.
                Location lastKnownLocation = LocationUtils.getLastKnownLocation(context);
                if (lastKnownLocation != null) {
                    // Challenges are loaded near the converted location. createChallengeListener
                    // toasts either the check-in title or a nothing-found message.
                    ChallengeTrackingController.Companion.getInstance(context)
                            .loadChallenges2(LocationConverter.toApiLocation(lastKnownLocation))
                            .async(createChallengeListener(f, ooiDetailed));
                }
                break;
            case OPEN_CHALLENGES_LEADERBOARD:
                f.showSubmodule(ChallengeLeaderboardHostFragment.newInstance(ooiDetailed.getId()));
                break;
            case OPEN_RELATED_TRACKS:
                f.showSubmodule(ChallengeRelatedTracksFragment.newInstance(ooiDetailed.getId()));
                break;
            case CLAIM_RESPONSIBILITY:
                // The current user is loaded first. onResponsibilityClaimed then checks the claim
                // again against that user before it updates the facility.
                FragmentLauncher.loadUser(f, user -> onResponsibilityClaimed(ooiDetailed, context, f, user));
                break;
            case OPEN_CHALLENGES_REWARDS:
                openUrlOrWeb(f, ((Challenge) ooiDetailed).getPrizeButtonUrl());
                break;

            //
            // Social groups
            //
            case LEAVE_SOCIAL_GROUP:
                // The five social-group membership calls take only the group id and attach no
                // listener. Neither this method nor the detail screen gets a callback when they
                // finish.
                RepositoryManager.instance(context).getSocialGroups().leave(ooiDetailed.getId());
                break;

            case JOIN_SOCIAL_GROUP:
                RepositoryManager.instance(context).getSocialGroups().join(ooiDetailed.getId());
                break;

            case ACCEPT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().accept(ooiDetailed.getId());
                break;

            case REJECT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().reject(ooiDetailed.getId());
                break;

            case REQUEST_SOCIAL_GROUP_JOIN:
                RepositoryManager.instance(context).getSocialGroups().request(ooiDetailed.getId());
                break;

            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                // The owner flag is worked out here from SocialGroupPermissions and passed to the
                // members screen. The cast relies on isAvailable having limited this action to
                // social groups.
                boolean isOwner = SocialGroupPermissions.isOwner(((SocialGroup) ooiDetailed), context);
                f.getChildListener().push(SocialGroupMembersFragment.newInstance(ooiDetailed.getId(), isOwner), null);
                break;

            //
            // Information
            //
            case OPEN_CONTACT:
                // ContactFragment.onAddClicked() is used here as the factory that builds the
                // contact submodule.
                f.showSubmodule(ContactFragment.onAddClicked());
                break;

            case OPEN_ALL_DATES:
                f.showSubmodule(EventDatesFragment.newInstance(context));
                break;

            case OPEN_TOUR_RECOMMENDATIONS:
                // Recommendation, transit, access, rest-stop and related-content lists all use the
                // same pattern. A ListMapModuleFragment is titled from a string resource and fed a
                // fixed id list from DetailedOoiUtils, then pushed on the child stack.
                ListMapModuleFragment tourRecommendationFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.poi_tourRecommendations),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getTourRecommendationIds(ooiDetailed))
                );
                f.getChildListener().push(tourRecommendationFragment, null);
                break;

            case OPEN_TRANSIT_TOURS:
                ListMapModuleFragment transitToursFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.transitionsToFurtherHuts),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getTransitTourIds(ooiDetailed))
                );
                f.getChildListener().push(transitToursFragment, null);
                break;

            case OPEN_ACCESS_TOURS:
                ListMapModuleFragment accessToursFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.access_tours_section_title),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getAccessTourIds(ooiDetailed))
                );
                f.getChildListener().push(accessToursFragment, null);
                break;

            case OPEN_ACCESSIBILITY_REPORT:
                List<String> reportIds = DetailedOoiUtils.getAccessibilityReportIds(ooiDetailed);
                // Exactly one report opens its detail screen directly, with no one-entry list in
                // between. Any other count, including zero, opens an id-only list module.
                if (reportIds.size() == 1) {
                    f.getChildListener().push(OoiDetailFragment.newInstance(reportIds.get(0), OoiType.ACCESSIBILITY_REPORT), null);
                } else {
                    f.showSubmodule(OoiListModuleFragment.newInstance(
                            R.string.accessibility,
                            SnippetListFragment.builder()
                                    .asIdsOnly()
                                    .setSnippetIds(reportIds)));
                }
                break;

            case OPEN_POI_RECOMMENDATIONS:
                ListMapModuleFragment poiRecommendationFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.nearby),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getPoiRecommendationIds(ooiDetailed))
                );
                f.getChildListener().push(poiRecommendationFragment, null);
                break;

            case OPEN_GETTING_THERE_MODULE:
                f.showSubmodule(GettingThereFragment.newInstance());
                break;

            case OPEN_GETTING_THERE_DIALOG:
                // The chooser is tagged with TAG_GETTING_THERE_DIALOG so the fragment can find it
                // again by that tag.
                GettingThereFragment.showChooser(f, TAG_GETTING_THERE_DIALOG);
                break;

            case OPEN_CURRENT_INFORMATION:
                f.showSubmodule(CurrentInfosFragment.newInstance());
                break;

            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                f.showSubmodule(SkiResortInfoFragment.newInstance());
                break;

            case OPEN_ROADBOOK:
                f.showSubmodule(DirectionsFragment.onAddClicked());
                break;

            case OPEN_TECHNIQUE_DESCRIPTION:
                // These two actions have no screen. Running them only writes a log line, and
                // isAvailable does not hide them.
                Logger2.log(VerboseDetailAction.class.getName(), "Missing action implementation for " + this);
                break;

            case OPEN_RISK_DESCRIPTION:
                Logger2.log(VerboseDetailAction.class.getName(), "Missing action implementation for " + this);
                break;

            case OPEN_CONDITIONS:
                // Conditions are fetched through a related-content query built from the item id,
                // not from a fixed id list.
                f.showSubmodule(OoiListModuleFragment.newInstance(
                        R.string.currentConditions,
                        SnippetListFragment.builder()
                                .setRelatedQuery(RelatedQuery.builder()
                                        .id(ooiDetailed.getId())
                                        .type(RelatedQuery.Type.CONDITIONS)
                                        .build())));
                break;

            case OPEN_WEBSITE:
                openUrlOrWeb(f, DetailedOoiUtils.getWebsiteUrl(ooiDetailed));
                break;

            case OPEN_BOOKING:
                // bookingPair and its first element are used without null checks, so this relies
                // on OPEN_BOOKING having passed isAvailable.
                Pair<?, ?> bookingPair = DetailedOoiUtils.getBookingPair(ooiDetailed);
                openUrlOrWeb(f, (String) bookingPair.first);
                break;

            case OPEN_INQUIRE:
                // The inquiry URL comes from the fragment's URL builder and opens inside the app
                // in a WebViewFragment, not in an external browser.
                String inquireUrl = f.getUrlBuilder().projectX().inquireUrl(ooiDetailed);
                f.getChildListener().push(WebViewFragment.newInstance(inquireUrl), null);
                break;

            case OPEN_SHOP_URL:
                String shopUrl = ((Literature) ooiDetailed).getShopUrl();
                // getCategory() is dereferenced without a check, so shop items are expected to
                // always carry a category.
                AnalyticsTracker.trackShopOpened(ooiDetailed.getCategory().getTitle(), shopUrl);

                // ensureHttpUrl adjusts the shop URL before the intent is built. If
                // createUrlIntent returns null, nothing opens and the user gets no message.
                Intent i = IntentFactory.createUrlIntent(f.requireContext(), UrlUtils.ensureHttpUrl(shopUrl));
                if (i != null) {
                    f.startActivity(i);
                }
                break;

            case USE_AS_TEMPLATE:
            case START_NAVIGATION:
                // Navigation and templates share one flow. Without a paid membership the community
                // page opens; otherwise the map is used once it is ready.
                FragmentLauncher.requireMembership(f, hasPaidMembership -> {
                    if (!hasPaidMembership) {
                        NavigationActions.showCommunityDefault(f);
                        return null;
                    }

                    f.getMapHost().whenMapReady(mapInteraction -> {
                        // The camera is moved to the item's bounding box before the recorder
                        // opens, so the route is in view when tracking starts.
                        mapInteraction.moveCamera(mapInteraction.cameraPositionFor(BoundingBoxUtils.boundingBoxOf(ooiDetailed)));

                        // The constant being performed picks the recorder mode: NAVIGATION for
                        // START_NAVIGATION, TEMPLATE for USE_AS_TEMPLATE.
                        TrackRecorder.TemplateMode templateMode = this == START_NAVIGATION
                                ? TrackRecorder.TemplateMode.NAVIGATION
                                : TrackRecorder.TemplateMode.TEMPLATE;
                        TrackRecorderModuleFragment indoorOutdoor =
                                TrackRecorderModuleFragment.newInstance(f.requireContext(), null, templateMode, ooiDetailed.getId(), false, true);
                        // Hand the arguments to an already open track recorder; push a new one otherwise.
                        Intent trackRecorderIntent = new Intent();
                        // The new fragment's arguments are copied into a plain intent. That way a
                        // recorder already open under "track_recorder" receives the same settings
                        // a new instance would.
                        if (indoorOutdoor.getArguments() != null) {
                            trackRecorderIntent.putExtras(indoorOutdoor.getArguments());
                        }
                        if (!f.getChildListener().tryOpenIntent("track_recorder", trackRecorderIntent)) {
                            f.getChildListener().push(indoorOutdoor, null);
                        }
                    });

                    // The outer callback returns null because Kotlin expects a Unit from it. The
                    // map work above runs later, whenever the map becomes ready.
                    return null;
                });
                break;

            case EXPORT_GPX:
                // The type check is repeated here because perform can be called without
                // isAvailable. Items that are not tours or tracks return silently.
                if ( //
                        (ooiDetailed.getType() != OoiType.TOUR) && //
                                (ooiDetailed.getType() != OoiType.TRACK) //
                ) {
                    return;
                }

                // Offline
                if (!ConnectivityUtils.isNetworkAvailable(context)) {
                    f.showDialog(AlertDialogFragment.builder()
                            .setMessage(context.getString(R.string.alert_gpx_export_failed_offline))
                            .setPositiveButton(context.getString(R.string.ok))
                            .build(), EXPORT_GPX.name());
                    break;
                }

                // Community
                if (!f.getResources().getBoolean(R.bool.community__branded_community)) {
                    f.showDialog(GpxDialogFragment.newExportInstance(ooiDetailed), EXPORT_GPX.name());
                    break;
                }

                // Permission
                FragmentLauncher.requireMembership(f, hasPaidMembership -> onExportGpxResult(f, ooiDetailed, hasPaidMembership));
                break;

            case OPEN_GALLERY:
                // The gallery is skipped when there are no image ids, even though isAvailable
                // already hides it in that case.
                List<String> imageIds = DetailedOoiUtils.getImageIds(ooiDetailed);
                if (imageIds.isEmpty()) {
                    break;
                }

                ModuleFragment galleryFragment;

                // A single image opens full screen. The flag tells the viewer whether the detailed
                // item is itself an IMAGE. Two or more images open a four-column grid with
                // selection and action menus turned off.
                if (imageIds.size() == 1) {
                    galleryFragment = ImageFullscreenFragment.newInstance(DetailedOoiUtils.getImages(ooiDetailed),
                            ooiDetailed.getType() == OoiType.IMAGE);
                } else {
                    galleryFragment = OoiListModuleFragment.newInstance(
                            R.string.gallery,
                            SnippetListFragment.builder()
                                    .columns(4)
                                    .setSnippetIds(imageIds)
                                    .selectable(false)
                                    .setActionMenus(new int[0])
                    );
                }

                f.getChildListener().push(galleryFragment, sharedElements);
                break;

            case OPEN_DESCRIPTION:
                // The last argument is true only for knowledge pages, so the description dialog
                // can present those differently.
                f.showDialog(DescriptionDialogFragment.newInstance(
                        context,
                        ooiDetailed,
                        ooiDetailed.getType() == OoiType.KNOWLEDGE_PAGE),
                        OPEN_DESCRIPTION.name());
                break;

            case OPEN_DETAILS:
                f.showSubmodule(DetailsFragment.newInstance());
                break;

            case OPEN_MAP:
                f.showMapDetails();
                break;

            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                f.showSubmodule(ClassifiedPoiDescriptionFragment.newInstance());
                break;

            case OPEN_AUTHOR:
                // getMeta().getAuthor() is dereferenced directly here, unlike OPEN_SOURCE below.
                // This relies on the checks made in isAvailable.
                f.getChildListener().push(UserProfileModule.newInstance(ooiDetailed.getMeta().getAuthor()), sharedElements);
                break;

            case OPEN_SOURCE:
                // The source is null-checked again here, so this branch does nothing on a missing
                // meta, source or source id even when isAvailable was skipped.
                Source usedSource = null;
                if (ooiDetailed.getMeta() != null) {
                    usedSource = ooiDetailed.getMeta().getSource();
                }
                if ((usedSource != null) && (usedSource.getId() != null)) {
                    f.getChildListener().push(OoiDetailFragment.forSource(usedSource), sharedElements);
                }
                break;

            case OPEN_ORGANIZATION_TOURS:
                // The organization branches build content queries filtered by this organization's
                // id. Tours, lodgings, huts and POIs are pushed as list-map modules; lists,
                // conditions and authors open as submodules.
                ListMapModuleFragment toursFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.tours),
                        SnippetListFragment.builder()
                                .setQuery(ToursContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.getChildListener().push(toursFragment, null);
                break;

            case OPEN_ORGANIZATION_LISTS:
                OoiListModuleFragment basketsFragment = OoiListModuleFragment.newInstance(
                        R.string.lists,
                        SnippetListFragment.builder()
                                .setQuery(BasketsContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.showSubmodule(basketsFragment);
                break;

            case OPEN_ORGANIZATION_CONDITIONS:
                OoiListModuleFragment conditionsFragment = OoiListModuleFragment.newInstance(
                        R.string.currentConditions,
                        SnippetListFragment.builder()
                                .setQuery(ConditionsContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.showSubmodule(conditionsFragment);
                break;

            case OPEN_AUTHORS:
                OoiListModuleFragment authorsFragment = OoiListModuleFragment.newInstance(
                        R.string.authors,
                        SnippetListFragment.builder()
                                .asIdsOnly()
                                .setQuery(AuthorsContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.showSubmodule(authorsFragment);
                break;

            case OPEN_LODGINGS:
                ListMapModuleFragment lodgingsFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.lodgings),
                        SnippetListFragment.builder()
                                .setQuery(LodgingsContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.getChildListener().push(lodgingsFragment, null);
                break;

            case OPEN_HUTS:
                ListMapModuleFragment hutsFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.huts),
                        SnippetListFragment.builder()
                                .setQuery(HutsContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.getChildListener().push(hutsFragment, null);
                break;

            case OPEN_POIS:
                ListMapModuleFragment poiListFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.sights),
                        SnippetListFragment.builder()
                                .setQuery(PoisContentQuery.builder()
                                        .organizationId(ooiDetailed.getId())
                                        .build())
                );
                f.getChildListener().push(poiListFragment, null);
                break;

            case OPEN_SKIPASSES:
                f.showSubmodule(SkiPassesFragment.newInstance(context));
                break;

            case OPEN_REST_STOPS:
                ListMapModuleFragment restStopsFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.reststops),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getRestStopIds(ooiDetailed))
                );
                f.getChildListener().push(restStopsFragment, null);
                break;

            case OPEN_SKI_RESORT_REST_STOPS:
                ListMapModuleFragment skiResortReststopsFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.skiresort_reststops),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getRestStopIds(ooiDetailed))
                );
                f.getChildListener().push(skiResortReststopsFragment, null);
                break;

            case OPEN_SKI_LODGINGS:
                ListMapModuleFragment skiLodgingsFragment = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.lodgings),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getSkiLodgingIds(ooiDetailed))
                );
                f.getChildListener().push(skiLodgingsFragment, null);
                break;

            case OPEN_STAGES:
                // Stages open as a plain list submodule, with no map view.
                f.showSubmodule(OoiListModuleFragment.newInstance(
                        R.string.stages,
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getStageIds(ooiDetailed))));
                break;

            case OPEN_PART_OF_STAGES:
                // The child stage ids are appended in place to the list returned for the parent
                // ids. Example: one parent and two children make three entries and open a list-map
                // module. One parent and no children make one entry, which opens directly with the
                // current item's type.
                List<String> stages = DetailedOoiUtils.getParentStageIds(ooiDetailed);
                stages.addAll(DetailedOoiUtils.getChildStageIds(ooiDetailed));
                if (stages.size() > 1) {
                    ListMapModuleFragment stagesFragment = ListMapModuleFragment.Companion.newInstance(
                            f.getString(R.string.stages),
                            SnippetListFragment.builder()
                                    .setSnippetIds(stages)
                    );
                    f.getChildListener().push(stagesFragment, null);
                } else {
                    f.getChildListener().push(OoiDetailFragment.newInstance(stages.get(0), ooiDetailed.getType()), null);
                }
                break;

            case OPEN_OOIS:
                ListMapModuleFragment oois = ListMapModuleFragment.Companion.newInstance(
                        f.getString(R.string.related_content),
                        SnippetListFragment.builder()
                                .setSnippetIds(DetailedOoiUtils.getRelatedOoiIds(ooiDetailed))
                );
                f.getChildListener().push(oois, null);
                break;

            case PLAN_A_ROUTE:
                // The platform directions intent receives the item's point. isAvailable has
                // checked that the point is non-null.
                f.startActivity(IntentFactory.createDirectionsIntent(context, ooiDetailed.getPoint()));
                break;

            case OPEN_RESPONSIBLES:
                // Responsible persons are shown as a list only, since newInstanceFull is given a
                // single LIST view mode.
                Facility facility = ooiDetailed.getType() == OoiType.FACILITY ? (Facility) ooiDetailed : null;
                if (facility != null && !facility.getResponsiblePersons().isEmpty()) {
                    // The responsible persons are turned into a snippet id list, and the module
                    // gets the title plus fixed configuration arguments.
                    ListMapModuleFragment responsiblesFragment = ListMapModuleFragment.Companion.newInstanceFull(
                            f.getString(R.string.responsiblePersons),
                            false,
                            0,
                            new ListMapModuleFragment.ViewMode[]{ListMapModuleFragment.ViewMode.LIST},
                            SnippetListFragment.builder()
                                    .setSnippetIds(CollectionUtils.asIdList(facility.getResponsiblePersons()))
                    );
                    f.getChildListener().push(responsiblesFragment, null);
                }
                break;

            case OPEN_FACILITY_DOCUMENTS:
                // Non-facility items keep the empty list, so the loop and the push below are both
                // skipped.
                List<Document> documents = Collections.emptyList();
                if (ooiDetailed.getType() == OoiType.FACILITY) {
                    documents = ((Facility) ooiDetailed).getDocuments();
                }
                if (!documents.isEmpty()) {
                    List<GenericItemsFragment.Item> items = new ArrayList<>();
                    for (Document document : documents) {
                        String url = document.getUrl();
                        // Documents without a URL are left out. A document without a title is
                        // labelled with the document string resource followed by its id.
                        if (url != null && !url.isEmpty()) {
                            Bundle arguments = new Bundle();
                            BundleUtils.put(arguments, "argument_document", document);
                            items.add(GenericItemsFragment.dialogItem(document.getTitle() != null ? document.getTitle() : TextBuilder.from(context, R.string.document_value)
                                            .append(document.getId())
                                            .build(),
                                    null, DocumentDialogFragment.class, arguments, false));
                        }
                    }

                    // Example: three documents, one of them without a URL, give two items and a
                    // list screen. One usable document opens directly through openItem. Zero
                    // usable documents open nothing.
                    if (items.size() > 1) {
                        f.getChildListener().push(
                                GenericItemsFragment.newInstance(f.getString(R.string.document), items),
                                null);
                    } else if (items.size() == 1) {
                        GenericItemsFragment.Item onlyItem = items.get(0);
                        GenericItemsFragment.openItem(activity, f.getChildListener(), onlyItem);
                    }
                }

                break;

            case OPEN_CURRENT_RISKS:
                f.showSubmodule(CurrentRisksFragment.newInstance());
                break;

            case OPEN_CURRENT_WEATHER:
                // Weather gets only the item id and type, so the module loads the forecast itself.
                f.showSubmodule(WeatherFragment.Companion.newInstance(ooiDetailed.getId(), ooiDetailed.getType()));
                break;

            case OPEN_TASKS:
                // Tasks, reviews and questions all use OoiCommentsAndTasksFragment built from the
                // detailed item. Only the ModuleType differs.
                f.showSubmodule(OoiCommentsAndTasksFragment.newInstanceFromSnippet(
                        OoiCommentsAndTasksFragment.ModuleType.TASKS,
                        ooiDetailed));
                break;

            case NEW_TASK:
                f.getChildListener().push(
                        TaskEditFragment.newInstance(null, false, SnippetExtensionsKt.toRelatedOoi((OoiSnippet) ooiDetailed)),
                        null);
                break;

            case NEW_INSPECTION:
                f.getChildListener().push(
                        TaskEditFragment.newInstance(null, true, SnippetExtensionsKt.toRelatedOoi((OoiSnippet) ooiDetailed)),
                        null);
                break;

            case OPEN_REVIEWS:
                f.showSubmodule(OoiCommentsAndTasksFragment.newInstanceFromSnippet(
                        OoiCommentsAndTasksFragment.ModuleType.REVIEWS,
                        ooiDetailed));
                break;

            case OPEN_QUESTIONS:
                f.showSubmodule(OoiCommentsAndTasksFragment.newInstanceFromSnippet(
                        OoiCommentsAndTasksFragment.ModuleType.QUESTIONS,
                        ooiDetailed));
                break;

            case OPEN_LITERATURE:
                f.showSubmodule(LiteratureFragment.newInstance(
                        context,
                        DetailedOoiUtils.getLiteratureIds(ooiDetailed),
                        DetailedOoiUtils.getMapIds(ooiDetailed)
                ));
                break;

            case OPEN_STATISTICS:
                f.showSubmodule(ContentReachFragment.newInstance(ooiDetailed.getId()));
                break;

            case OPEN_SIGNPOST_DETAILS:
                f.showSubmodule(SignpostDetailsFragment.newInstance(ooiDetailed));
                break;

            case NEW_CONDITION:
                // Condition, review and question creation wait for the login callback. A refusal
                // opens the community page instead of the editor.
                FragmentLauncher.requireLogin(f, hasClickedYes -> onNewConditionResult(f, ooiDetailed, hasClickedYes));
                break;

            case NEW_REVIEW:
            case NEW_QUESTION:
                FragmentLauncher.requireLogin(f, hasClickedYes -> onReviewOrQuestionResult(f, ooiDetailed, hasClickedYes));
                break;

            case DOWNLOAD:
                // The download runs in SaveOfflineService keyed by "ooi_id". "should_save_media"
                // decides whether images and media are stored. The offline dialog activity opens
                // immediately after the service starts.
                Intent downloadIntent = new Intent(activity, SaveOfflineService.class);
                downloadIntent.putExtra("ooi_id", ooiDetailed.getId());
                downloadIntent.putExtra("should_save_media", true);

                activity.startService(downloadIntent);
                f.startActivity(IntentFactory.createOfflineDialogIntent(context));
                break;

            case DOWNLOAD_WITHOUT_IMAGES:
                Intent downloadWithoutImagesIntent = new Intent(activity, SaveOfflineService.class);
                downloadWithoutImagesIntent.putExtra("ooi_id", ooiDetailed.getId());
                downloadWithoutImagesIntent.putExtra("should_save_media", false);

                activity.startService(downloadWithoutImagesIntent);
                f.startActivity(IntentFactory.createOfflineDialogIntent(context));
                break;

            case REQUEST_DOWNLOAD:
                // The Boolean from requireMembership becomes premiumAccess in onDownloadResult,
                // which chooses between removal, a size dialog, a direct download and several
                // notices.
                FragmentLauncher.requireMembership(f,
                        premiumAccess -> onDownloadResult(f, context, ooiDetailed, sharedElements, premiumAccess));
                break;

            case REMOVE_DOWNLOAD:
                // The stored download id names the offline region to delete. An item with no
                // recorded download does nothing.
                String offlineRegionId = DownloadManager.getDownloadId(context, ooiDetailed.getId());
                if (offlineRegionId != null) {
                    OfflineUtils.deleteRegionsByIds(context, CollectionUtils.wrap(offlineRegionId));
                }
                break;

            case EXTENDED_ELEVATION_PROFILE:
                // The elevation sheet is cast to BaseDialogFragment and shown with a null tag, so
                // it cannot be found again by tag.
                f.showDialog((BaseDialogFragment) ElevationProfileSheet.newInstance(ooiDetailed), (String) null);
                break;

            case FLIGHT_3D:
                // A 3D flight needs the network. Offline, a long toast explains why, and the
                // method returns before any membership prompt.
                if (!NetworkUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!f.requireContext().getResources().getBoolean(R.bool.flight_3d__enabled)) {
                    return;
                }
                // Destination-app builds push the flight straight away. Other builds require a
                // membership, and without one onFlight3dResult opens the help page.
                if (f.requireContext().getResources().getBoolean(R.bool.destination_app__enabled)) {
                    f.getChildListener().push(Flight3dFragment.newInstance(ooiDetailed.getId(), ooiDetailed.getTitle()), null);
                } else {
                    FragmentLauncher.requireMembership(f, premiumAccess -> onFlight3dResult(f, ooiDetailed, premiumAccess));
                }
                break;

            case FLIGHT_VIDEO_CREATION:
                // The membership callback result is passed on as hasClickedYes.
                // onFlightVideoResult uses it to choose between the feature flag check and the
                // video-creation info dialog.
                FragmentLauncher.requireMembership(f, pro -> onFlightVideoResult(context, f, ooiDetailed, pro));
                break;

            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                // Both conversion requests only show a confirmation dialog under their own
                // constant name. The conversion itself runs in the matching non-request constant.
                f.showDialog(AlertDialogFragment.builder()
                                .setMessage(f.getString(R.string.createRoute_check))
                                .setPositiveButton(f.getString(R.string.complete_tour))
                                .setNegativeButton(f.getString(R.string.cancel))
                                .build(),
                        REQUEST_CONVERT_PLAN_TO_ROUTE.name());
                break;

            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                f.showDialog(AlertDialogFragment.builder()
                                .setMessage(f.getString(R.string.createRoute_text))
                                .setPositiveButton(f.getString(R.string.createRoute))
                                .setNegativeButton(f.getString(R.string.cancel))
                                .build(),
                        REQUEST_CONVERT_TRACK_TO_ROUTE.name());
                break;

            case CONVERT_PLAN_TO_ROUTE:
                // The labels go into a HashSet, which also drops duplicates and order, and PLAN is
                // removed. Example: labels [PLAN, A, A] become [A]. A null label list becomes an
                // empty one, and the tour is updated with regenerated property tags.
                Tour plannedTour = ((Tour) ooiDetailed);
                List<Label> labels = plannedTour.getLabels();
                Set<Label> labelsWithoutPlan = labels != null ? new HashSet<>(labels) : new HashSet<Label>();
                labelsWithoutPlan.remove(Label.PLAN);

                BaseRequest<Tour> request = RepositoryManager.instance(context)
                        .getTours()
                        .tryUpdate(plannedTour.newBuilder()
                                .labels(new ArrayList<>(labelsWithoutPlan))
                                .properties(Utils.generateTagsFor(context, plannedTour))
                                .build());
                // tryUpdate may return null, and then no request is sent and no listener runs. On
                // success, createTourActionListener opens the edit screen for the tour.
                if (request != null) {
                    request.async(createTourActionListener(f, EditTourFragment.Origin.EDIT_TOUR));
                }
                break;

            case CONVERT_TRACK_TO_ROUTE:
                Track track = (Track) ooiDetailed;
                // This reuses the request variable declared in the CONVERT_PLAN_TO_ROUTE case,
                // since a switch shares one scope across its cases. It is assigned here before it
                // is read.
                request = RepositoryManager.instance(context.getApplicationContext())
                        .getTours()
                        .importTrack(track.getId());
                if (request != null) {
                    request.async(createTourActionListener(f, EditTourFragment.Origin.CONVERT_TRACK));
                }
                break;

            case COPY_ROUTE:
                f.getChildListener().push(TourPlannerFragment.createFromTemplate(ooiDetailed.getId()), null);
                break;

            case FOLLOW:
                // Follow acts only on actual Basket instances. The cast in onBasketStarToggled
                // depends on this check.
                if (ooiDetailed instanceof Basket) {
                    FragmentLauncher.requireLogin(f, clickedOnCommunity -> onBasketStarToggled(context, ooiDetailed, f, clickedOnCommunity));
                }
                break;

            case BOOKMARK:
                FragmentLauncher.requireLogin(f, userLoggedIn -> onBookmarkResult(f, ooiDetailed, userLoggedIn));
                break;

            case TOGGLE_ON_MY_MAP:
                // The membership callback result is passed on as hasClickedYes. A refusal opens
                // the My Map help page, and acceptance adds or removes the item.
                FragmentLauncher.requireMembership(f, hasClickedYes -> onMyMapToggled(context, ooiDetailed, f, hasClickedYes));
                break;

            case OPEN_TOUR_PLANNER:
                // OPEN_TOUR_PLANNER, PRINT_OR_SEND_PDF and SEND_QR_CODE have empty cases, so
                // unlike the default they do not even log.
                break;

            case SET_PUBLIC:
                switch (ooiDetailed.getType()) {
                    case TOUR:
                        Tour tour = (Tour) ooiDetailed;
                        // A tour is published by rebuilding its meta with workflow PUBLISHED.
                        // getMeta() is dereferenced directly, so the tour must have meta.
                        BaseRequest<Tour> publishTourRequest = RepositoryManager.instance(context)
                                .getTours()
                                .tryUpdate(tour.newBuilder()
                                        .meta(tour.getMeta().newBuilder()
                                                .workflow(Meta.WorkflowState.PUBLISHED)
                                                .build())
                                        .build());
                        if (publishTourRequest != null) {
                            publishTourRequest.async(createTourListener(f));
                        }
                        break;
                    case SOCIAL_GROUP:
                        SocialGroup socialGroup = (SocialGroup) ooiDetailed;
                        // A social group is published by setting its group state to PUBLIC. As
                        // with tours, a null request leaves the screen unchanged.
                        BaseRequest<SocialGroup> publishGroupRequest = RepositoryManager.instance(context)
                                .getSocialGroups()
                                .tryUpdate(socialGroup.newBuilder()
                                        .groupState(GroupState.PUBLIC)
                                        .build());
                        if (publishGroupRequest != null) {
                            publishGroupRequest.async(createSocialGroupListener(f));
                        }
                        break;
                    default:
                        break;
                }
                break;

            case PRINT_OR_SEND_PDF:
                break;

            case SEND_QR_CODE:
                break;

            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE:
                // The two knowledge-page actions differ only in the help page they pass to the
                // default knowledge-page navigation.
                NavigationActions.showKnowledgePageDefault(f, new KnowledgePageFragment.Config(NavigationActions.HelpPage.EXPLORERS_CHOICE));
                break;

            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER:
                NavigationActions.showKnowledgePageDefault(f, new KnowledgePageFragment.Config(NavigationActions.HelpPage.VERIFIED_PARTNER));
                break;

            case SHOW_MORE_MENU:
                showMoreMenu(f, ooiDetailed);
                break;

            //
            // Organizations
            //
            case OPEN_ORGANIZATION:
                // Only the first sponsoring organization is opened. It appears as a preview built
                // from its id, title and primary image id, and getPrimaryImage() is expected to be
                // non-null.
                if (ooiDetailed instanceof Challenge) {
                    Challenge challenge = (Challenge) ooiDetailed;
                    if (challenge.getSponsoredBy() != null && !challenge.getSponsoredBy().isEmpty()) {
                        String orgId = challenge.getSponsoredBy().get(0).getId();
                        String organizationTitle = challenge.getSponsoredBy().get(0).getTitle();
                        String organizationImage = challenge.getSponsoredBy().get(0).getPrimaryImage().getId();
                        f.getChildListener().push(OoiDetailFragment.newPreviewInstance(orgId, organizationTitle, OoiType.ORGANIZATION, organizationImage, null, null),
                                sharedElements);
                    }
                }
                break;
            case CALL_CELL_PHONE:
                // Each contact and social-profile action checks for an ORGANIZATION before the
                // cast and then reads getContact() or getWebProfile() without a null check.
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    f.startActivity(IntentFactory.createDialIntent(((Organization) ooiDetailed).getContact().getCellPhone()));
                }
                break;
            case CALL_PHONE:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    f.startActivity(IntentFactory.createDialIntent(((Organization) ooiDetailed).getContact().getPhone()));
                }
                break;
            case EMAIL:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    // createEmailIntent may return null, and in that case nothing opens.
                    Intent emailIntent = IntentFactory.createEmailIntent(context, ((Organization) ooiDetailed).getContact().getEmail());
                    if (emailIntent != null) {
                        f.startActivity(emailIntent);
                    }
                }
                break;
            case OPEN_HOMEPAGE:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getContact().getHomepage());
                }
                break;
            // Social profiles go through openUrlOrWeb, which falls back to the in-app web view
            // when no external app can take the URL.
            case OPEN_SOCIAL_PROFILE_YOUTUBE:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getYoutube());
                }
                break;
            case OPEN_SOCIAL_PROFILE_FACEBOOK:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getFacebook());
                }
                break;
            case OPEN_SOCIAL_PROFILE_INSTAGRAM:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getInstagram());
                }
                break;
            case OPEN_SOCIAL_PROFILE_TWITTER:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getTwitter());
                }
                break;
            case OPEN_SOCIAL_PROFILE_GOOGLE:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getGoogle());
                }
                break;
            case OPEN_SOCIAL_PROFILE_LINKED_IN:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getLinkedIn());
                }
                break;
            case OPEN_SOCIAL_PROFILE_XING:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrlOrWeb(f, ((Organization) ooiDetailed).getWebProfile().getXing());
                }
                break;
            default:
                // Reached only by constants with no case in this switch. It logs the missing
                // implementation and changes nothing on screen.
                Logger2.log(VerboseDetailAction.class.getName(), "Missing action implementation for " + this);
                break;
        }

    }

    /**
     * Access is granted when there is no meta or no premium info. Example: free content without
     * premium data returns true, while premium data with isUserAccess() false returns false.
     */
    private boolean hasPremiumAccess(@NonNull OoiDetailed ooiDetailed) {
        return ooiDetailed.getMeta() == null || //
                ooiDetailed.getMeta().getPremium() == null || //
                ooiDetailed.getMeta().getPremium().isUserAccess();
    }

    /**
     * Only the PUBLISHED workflow state counts, so drafts and items without meta are treated as
     * unpublished.
     */
    private boolean isPublished(@NonNull OoiDetailed ooiDetailed) {
        return ooiDetailed.getMeta() != null && ooiDetailed.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    /**
     * Ownership and sync state are both decided by the repository utilities for the current
     * account, not by fields of the item.
     */
    private boolean isOwnedByUser(@NonNull Context context, @NonNull OoiDetailed ooiDetailed) {
        return RepositoryManager.instance(context).utils().isOwnedContent(ooiDetailed);
    }

    private boolean isUserLoggedIn(@NonNull Context context) {
        // A logged-in user is one for whom CurrentUserHolder currently holds a non-null value.
        return CurrentUserHolder.getInstance((Application) context.getApplicationContext()).getValue() != null;
    }

    private boolean isUnsynced(@NonNull Context context, @NonNull OoiDetailed ooiDetailed) {
        return RepositoryManager.instance(context).utils().isUnsyncedContent(ooiDetailed);
    }

    private boolean isProUser(@NonNull Context context) {
        // Pro status needs a user, a membership object and isProUser() returning true. Any missing
        // link makes the result false.
        User user = CurrentUserHolder.getInstance((Application) context.getApplicationContext()).getValue();
        return user != null && user.getMembership() != null && user.getMembership().isProUser();
    }

    private boolean hasPaidMembership(@NonNull Context context) {
        User user = CurrentUserHolder.getInstance((Application) context.getApplicationContext()).getValue();
        // A paid membership means a level above 1 in either the consumer or the business level.
        // Example: level 1 with business level 2 is true, and level 1 with business level 0 is
        // false.
        return user != null && //
                user.getMembership() != null && //
                (user.getMembership().getLevel() > 1 || user.getMembership().getBusinessLevel() > 1);
    }

    private void showMoreMenu(final OoiDetailFragment f,
            @NonNull OoiDetailed ooiDetailed) {
        // The menu resource chosen for this item by OoiMenuHelper is built through
        // SpeedDialMenuBuilder into a Menu that is never shown itself. It only serves as a source
        // of items.
        @MenuRes final int menuResource = OoiMenuHelper.getMenuResId(f.requireContext(), ooiDetailed);
        SpeedDialMenuBuilder builder = new SpeedDialMenuBuilder(f.getContext());
        builder.setMenuResId(menuResource);
        Menu menu = builder.build();

        List<MenuItem> menuItems = new ArrayList<>();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            VerboseDetailAction action = VerboseDetailAction.forMenuItemId(menuItem.getItemId());
            Context context = f.requireContext();
            // Items with no matching action, or whose action is unavailable for this item, are
            // skipped before binding.
            if (action == null || !action.isAvailable(context, ooiDetailed)) {
                continue;
            }
            // Binding may update the item, including hiding it, so visibility is checked only
            // after bindMenuItem.
            OoiMenuHelper.bindMenuItem(context, menuItem, ooiDetailed);
            if (!menuItem.isVisible()) {
                continue;
            }

            menuItems.add(menuItem);
        }

        int dropDownIndex = 4;
        int numberOfVisibleMenuEntries = menuItems.size();
        // With four or fewer visible entries no dialog appears at all. Above that, entries from
        // index 3 onward go into the dialog. Example: six visible entries put indices 3, 4 and 5
        // into the list.
        if (numberOfVisibleMenuEntries > dropDownIndex) {
            List<String> labels = new ArrayList<>();
            List<String> ids = new ArrayList<>();

            for (int i = dropDownIndex - 1; i < numberOfVisibleMenuEntries; i++) {
                labels.add(menuItems.get(i).getTitle().toString());
                // Each entry's tag is its menu item id as a string, so a selection can be traced
                // back to a menu id and from there to an action through forMenuItemId.
                ids.add(Integer.toString(menuItems.get(i).getItemId()));
            }

            // The dialog shows under the fragment's child fragment manager with the SHOW_MORE_MENU
            // tag and closes as soon as an entry is picked.
            AlertDialogFragment.builder()
                    .setItems(labels)
                    .setTags(ids)
                    .setCancelableOnTouchOutside(true)
                    .setNegativeButton(f.getString(R.string.cancel))
                    .setAutoDismissOnSingleChoice(true)
                    .build()
                    .show(f.getChildFragmentManager(), SHOW_MORE_MENU.name());
        }
    }

    //
    // Misc
    //

    public static void openUrlOrWeb(@NonNull ModuleFragment moduleFragment,
            @Nullable String url) {
        // When createUrlIntent returns an intent, an external activity handles the URL. Otherwise
        // the same URL, even null, is handed to an in-app WebViewFragment through the navigation
        // delegate.
        Intent i = IntentFactory.createUrlIntent(moduleFragment.getContext(), url);
        if (i != null) {
            moduleFragment.startActivity(i);
        } else {
            moduleFragment.getNavigationDelegate().navigateTo(WebViewFragment.newInstance(url), null);
        }
    }

    /**
     * Like the other listener factories, this returns null when the fragment has no context. The
     * fragment is held only through a WeakReference, so a slow request does not keep a closed
     * screen alive. The application context, which outlives the screen, is used for the sync.
     */
    private static ResultListener<Boolean> createStarredBasketListener(@NonNull OoiDetailFragment f,
            @NonNull final OoiDetailed ooiDetailed) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        final WeakReference<OoiDetailFragment> weakF = new WeakReference<>(f);
        return hasBeenStarred -> onStarredBasketResult(weakF, ooiDetailed, applicationContext, hasBeenStarred);
    }

    private static void onStarredBasketResult(WeakReference<OoiDetailFragment> weakF,
            @NonNull OoiDetailed ooiDetailed,
            Context applicationContext,
            Boolean hasBeenStarred) {
        // Only a true result rebinds the screen and syncs starred baskets. A false result changes
        // nothing, and a fragment that is already gone skips the rebind but still gets the sync.
        if (hasBeenStarred) {
            OoiDetailFragment innerF = weakF.get();
            if (innerF != null) {
                innerF.bindDetailed(ooiDetailed);
            }

            RepositoryManager.instance(applicationContext).requestSync(Repository.Type.STARRED_BASKETS);
        }
    }

    private static ResultListener<Tour> createTourListener(@NonNull OoiDetailFragment f) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        final WeakReference<OoiDetailFragment> weakF = new WeakReference<>(f);
        return tour -> onTourResult(weakF, applicationContext, tour);
    }

    private static void onTourResult(WeakReference<OoiDetailFragment> weakF,
            Context applicationContext,
            Tour tour) {
        // After a tour update, two entries are popped off the child stack if the fragment still
        // exists. The tours sync runs in either case.
        OoiDetailFragment innerF = weakF.get();
        if (innerF != null) {
            innerF.getChildListener().pop();
            innerF.getChildListener().pop();
        }

        RepositoryManager.instance(applicationContext).requestSync(Repository.Type.TOURS);
    }

    private static ResultListener<SocialGroup> createSocialGroupListener(@NonNull OoiDetailFragment f) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        final WeakReference<OoiDetailFragment> weakF = new WeakReference<>(f);
        return socialGroup -> onSocialGroupResult(weakF, applicationContext, socialGroup);
    }

    private static void onSocialGroupResult(WeakReference<OoiDetailFragment> weakF,
            Context applicationContext,
            SocialGroup socialGroup) {
        // Publishing a social group ends the same way as a tour: two pops when the fragment still
        // exists, then a social-groups sync.
        OoiDetailFragment innerF = weakF.get();
        if (innerF != null) {
            innerF.getChildListener().pop();
            innerF.getChildListener().pop();
        }

        RepositoryManager.instance(applicationContext).requestSync(Repository.Type.SOCIAL_GROUPS);
    }

    private static ResultListener<Tour> createTourActionListener(@NonNull OoiDetailFragment f,
            final EditTourFragment.Origin origin) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        final WeakReference<OoiDetailFragment> weakF = new WeakReference<>(f);
        return tour -> onTourActionResult(weakF, origin, applicationContext, tour);
    }

    private static void onTourActionResult(WeakReference<OoiDetailFragment> weakF,
            EditTourFragment.Origin origin,
            Context applicationContext,
            Tour tour) {
        OoiDetailFragment innerF = weakF.get();
        if (innerF != null) {
            // The edit screen opens for the id of the tour the server returned. The origin tells
            // it whether the tour came from a plan or from a track import.
            innerF.getChildListener().push(EditTourFragment.newInstance(tour.getId(), origin), null);
        }

        RepositoryManager.instance(applicationContext).requestSync(Repository.Type.TOURS);
    }

    private static ResultListener<Boolean> createChallengeSignupListener(@NonNull OoiDetailFragment f,
            @NonNull final OoiDetailed ooiDetailed) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        final WeakReference<OoiDetailFragment> weakF = new WeakReference<>(f);
        return hasBeenStarred -> onChallengeSignupResult(weakF, applicationContext, ooiDetailed, hasBeenStarred);
    }

    private static void onChallengeSignupResult(WeakReference<OoiDetailFragment> weakF,
            Context applicationContext,
            @NonNull OoiDetailed ooiDetailed,
            Boolean hasBeenStarred) {
        // The toast, the challenges sync and the analytics event all need a true result and a
        // fragment that still exists. Success after the screen has closed is not recorded here.
        if (hasBeenStarred) {
            OoiDetailFragment innerF = weakF.get();
            if (innerF != null) {
                // Show Toast message.
                Toast.makeText(applicationContext, R.string.challenges_signup_success, Toast.LENGTH_LONG).show();

                RepositoryManager.instance(applicationContext).requestSync(Repository.Type.CHALLENGES);
                AnalyticsTracker.trackChallengeSignup(ooiDetailed.getId(), ooiDetailed.getTitle());
            }
        }
    }

    private static ResultListener<Facility> createFacilityListener(@NonNull OoiDetailFragment f) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        // The facility listener keeps no fragment reference, because the only follow-up work is a
        // facilities sync.
        return facility -> onFacilityResult(applicationContext, facility);
    }

    private static void onFacilityResult(Context applicationContext, Facility facility) {
        RepositoryManager.instance(applicationContext).requestSync(Repository.Type.FACILITIES);
    }

    private static ResultListener<Challenge> createChallengeListener(@NonNull OoiDetailFragment f,
            @NonNull final OoiDetailed ooiDetailed) {
        if (f.getContext() == null) {
            return null;
        }

        final Context applicationContext = f.getContext().getApplicationContext();
        return challenge -> onChallengeResult(applicationContext, ooiDetailed, challenge);
    }

    private static void onChallengeResult(@NonNull Context applicationContext,
            @NonNull OoiDetailed ooiDetailed,
            Challenge challenge) {
        // A non-null challenge means the check-in found one. Challenges are synced and a toast
        // shows the item title in place of "{title}". A null challenge shows the nothing-found
        // toast.
        if (challenge != null) {
            RepositoryManager.instance(applicationContext).requestSync(Repository.Type.CHALLENGES);
            Toast.makeText(applicationContext, TextBuilder
                            .from(applicationContext, R.string.challenges_notification_poi_title)
                            .replace("{title}", ooiDetailed.getTitle())
                            .build(),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(applicationContext, applicationContext.getString(R.string.nothing_found_title),
                    Toast.LENGTH_LONG).show();
        }
    }

// Popups

    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    private static Unit onNewConditionResult(OoiDetailFragment f,
            OoiDetailed ooiDetailed,
            Boolean hasClickedYes) {
        // A null result counts as a refusal, so the community page opens instead of the condition
        // editor.
        if (hasClickedYes != null && hasClickedYes) {
            f.getChildListener().push(EditConditionFragment.create(null, ooiDetailed.getId()), null);
        } else {
            NavigationActions.showCommunityDefault(f);
        }

        return null;
    }

    private static Unit onDownloadResult(OoiDetailFragment f,
            Context context,
            OoiDetailed ooiDetailed,
            List<Pair<View, String>> sharedElements,
            Boolean premiumAccess) {
        // The destination-app flag overrides a missing membership, so those builds can always
        // reach the download flow.
        if (premiumAccess || f.getResources().getBoolean(R.bool.destination_app__enabled)) {
            // An item already downloaded gets a removal confirmation tagged "remove_download"
            // instead of a second download.
            if (DownloadManager.isDownloaded(context, ooiDetailed.getId())) {
                f.showDialog(AlertDialogFragment.builder()
                                .setTitle(f.getString(R.string.save_offline_popup_title))
                                .setMessage(f.getString(R.string.save_offline_popup_remove_message))
                                .setNegativeButton(f.getString(R.string.cancel))
                                .setPositiveButton(f.getString(R.string.ok))
                                .setTags(CollectionUtils.wrap("remove_download"))
                                .build(),
                        REQUEST_DOWNLOAD.name()
                );
            } else if (ConnectivityUtils.isNetworkAvailable(context)) {
                // Only one download runs at a time. While the service is busy, a short toast is
                // shown and nothing new starts.
                if (!SaveOfflineService.isRunning()) {
                    // Items with more than one image, or facilities with more than one document,
                    // get a size prompt once the map is ready. Example: an item with one image and
                    // no documents downloads directly, with media.
                    if ((ooiDetailed.getImages().size() > 1) ||
                            (ooiDetailed.getType() == OoiType.FACILITY && ((Facility) ooiDetailed).getDocuments().size() > 1)) {
                        f.getMapHost().whenMapReady(mapInteraction -> onDownloadSizeLoaded(f, context, ooiDetailed, mapInteraction));
                    } else {
                        DOWNLOAD.perform(f, ooiDetailed, sharedElements);
                    }
                } else {
                    Toast.makeText(context, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast toast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                // The offline toast sits at the bottom centre, raised by 80 dp converted to
                // pixels, so it stays clear of the bottom of the screen.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPx(context, 80.0F));
                toast.show();
            }
        } else {
            // Without membership, and outside destination-app builds, the save-offline help page
            // opens instead.
            NavigationActions.showKnowledgePageDefault(f, new KnowledgePageFragment.Config(NavigationActions.HelpPage.SAVE_OFFLINE));
        }
        return null;
    }

    private static void onDownloadSizeLoaded(OoiDetailFragment f,
            Context context,
            OoiDetailed ooiDetailed,
            MapBoxFragment.MapInteraction mapInteraction) {
        // Falls back to the unknown string when the map provider has no info or no title.
        String providerName = f.getString(R.string.unknown);

        if ((mapInteraction.getProviderInfo() != null) && //
                (mapInteraction.getProviderInfo().getTitle() != null)) {
            providerName = mapInteraction.getProviderInfo().getTitle();
        }

        // The checkbox text carries the image count and starts checked. The dialog is tagged
        // "start_download" under REQUEST_DOWNLOAD.name() so its answer can be routed back to this
        // flow by that tag.
        f.showDialog(AlertDialogFragment.builder()
                        .setTitle(f.getString(R.string.download))
                        .setMessage(TextBuilder.from(context, R.string.save_offline_popup_add_message_value)
                                .append(providerName)
                                .build())
                        .setCheckbox(true)
                        .setCheckBoxText(TextBuilder.from(context, R.string.save_offline_popup_checkbox_message)
                                .append(String.valueOf(ooiDetailed.getImages().size()))
                                .build())
                        .setCheckBoxChecked(true)
                        .setPositiveButton(f.getString(R.string.download))
                        .setNegativeButton(f.getString(R.string.cancel))
                        .setTags(CollectionUtils.wrap("start_download"))
                        .build(),
                REQUEST_DOWNLOAD.name());
    }

    private static Unit onBookmarkResult(OoiDetailFragment f,
            OoiDetailed ooiDetailed,
            Boolean userLoggedIn) {
        // The Boolean is unboxed directly here, unlike the null-tolerant checks in the condition
        // and review handlers.
        if (userLoggedIn) {
            f.showDialog(BookmarkBottomSheetDialog.newInstance(ooiDetailed), BOOKMARK.name());
        } else {
            NavigationActions.showCommunityDefault(f);
        }

        return null;
    }

    private static Unit onExportGpxResult(OoiDetailFragment f,
            OoiDetailed ooiDetailed,
            Boolean hasPaidMembership) {
        // Without a paid membership the community page opens. With one, the same GPX export dialog
        // used for non-branded communities opens.
        if (!hasPaidMembership) {
            NavigationActions.showCommunityDefault(f);
        } else {
            f.showDialog(GpxDialogFragment.newExportInstance(ooiDetailed), EXPORT_GPX.name());
        }
        return null;
    }

    private static Unit onBasketStarToggled(Context context,
            OoiDetailed ooiDetailed,
            OoiDetailFragment f,
            Boolean clickedOnCommunity) {
        // The current starred state decides between unstar and star, so one action toggles. Both
        // requests share the listener that rebinds the screen and syncs starred baskets.
        if (clickedOnCommunity) {
            StarredBasketsRepository starredRepository = RepositoryManager.instance(context).getStarredBaskets();
            if (starredRepository.isStarred((Basket) ooiDetailed)) {
                RepositoryManager.instance(context)
                        .getStarredBaskets()
                        .unstar((Basket) ooiDetailed)
                        .async(createStarredBasketListener(f, ooiDetailed));
            } else {
                RepositoryManager.instance(context).getStarredBaskets()
                        .star((Basket) ooiDetailed)
                        .async(createStarredBasketListener(f, ooiDetailed));
            }
        } else {
            NavigationActions.showCommunityDefault(f);
        }
        return null;
    }

    private static Unit onFlight3dResult(OoiDetailFragment f,
            OoiDetailed ooiDetailed,
            Boolean premiumAccess) {
        // Reached only for builds other than the destination app. A false result opens the 3D
        // flight help page instead of the flight.
        if (premiumAccess) {
            f.getChildListener().push(Flight3dFragment.newInstance(ooiDetailed.getId(), ooiDetailed.getTitle()), null);
        } else {
            NavigationActions.showKnowledgePageDefault(f, new KnowledgePageFragment.Config(NavigationActions.HelpPage.FLIGHT_3D));
        }
        return null;
    }

    private static Unit onFlightVideoResult(Context context,
            OoiDetailFragment f,
            OoiDetailed ooiDetailed,
            Boolean hasClickedYes) {
        // A false result shows the video-creation info dialog. A true result continues to the
        // feature-flag check below.
        if (hasClickedYes) {
            // Until the flag is set, the help page opens with the open-feature action instead of
            // going straight to video creation.
            if (!new SettingsStore(context).isFlagEnabled("flight_3d_video_creation")) {
                NavigationActions.showKnowledgePage(f, new KnowledgePageFragment.Config(
                        NavigationActions.HelpPage.FLIGHT_3D_VIDEOS,
                        KnowledgePageFragment.PageAction.OPEN_FEATURE
                ), "dialog_flight_3d_video_creation");
            } else {
                f.getChildListener().push(
                        VideoCreationFragment.newInstance(ooiDetailed.getId(), ooiDetailed.getType(), ooiDetailed.getTitle()),
                        null);
            }
        } else {
            f.showDialog((BaseDialogFragment) VideoCreationItem.create(), (String) null);
        }
        return null;
    }

    /**
     * The analytics event needs a true result, which a null result is not. The challenges sync and
     * the navigation back happen in every case.
     */
    private static void onChallengeLeaveResult(OoiDetailed ooiDetailed,
            Context context,
            OoiDetailFragment f,
            Boolean hasClickedYes) {
        if (hasClickedYes != null && hasClickedYes) {
            AnalyticsTracker.trackChallengeLeave(((Challenge) ooiDetailed).getId().toString(), ooiDetailed.getTitle());
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
        f.navigateBack();
    }

    private static Unit onResponsibilityClaimed(OoiDetailed ooiDetailed, Context context, OoiDetailFragment f, User user) {
        // The claim is checked again against the freshly loaded user, because the user may differ
        // from the one seen when the action was offered.
        Facility facility = ooiDetailed.getType() == OoiType.FACILITY ? (Facility) ooiDetailed : null;
        if (facility != null && user != null && user.isFacilityResponsible() &&
                !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons())) {
            // The current user is appended in place to the list the facility returned, and that
            // list goes into the rebuilt facility for tryUpdate. A null request skips the
            // facilities sync.
            List<UserSnippet> responsiblePersons = facility.getResponsiblePersons();
            responsiblePersons.add(UserSnippet.from(user));
            BaseRequest<Facility> request = RepositoryManager.instance(context)
                    .getFacilities()
                    .tryUpdate(facility.newBuilder().responsiblePersons(responsiblePersons).build());
            if (request != null) {
                request.async(createFacilityListener(f));
            }
        }
        return null;
    }

    /**
     * An instance method, unlike most handlers here, because it reads this to choose between a
     * review and a question.
     */
    private Unit onReviewOrQuestionResult(OoiDetailFragment f,
            OoiDetailed ooiDetailed,
            Boolean hasClickedYes) {
        if (hasClickedYes != null && hasClickedYes) {
            EditCommentFragment.CommentType commentType = this == NEW_REVIEW //
                    ? EditCommentFragment.CommentType.REVIEW //
                    : EditCommentFragment.CommentType.QUESTION; //
            f.getChildListener().push(
                    EditCommentFragment.newInstance(commentType, SnippetExtensionsKt.toRelatedOoi((OoiSnippet) ooiDetailed)),
                    null
            );
        } else {
            NavigationActions.showCommunityDefault(f);
        }

        return null;
    }

    /**
     * The screen is updated through updateIfAttached before the request finishes, with true for
     * add and false for remove. Whether the item is already in the My Map basket decides which
     * operation is sent.
     */
    private Unit onMyMapToggled(Context context, OoiDetailed ooiDetailed, OoiDetailFragment f, Boolean hasClickedYes) {
        if (hasClickedYes) {
            RepositoryManager repositoryManager = RepositoryManager.instance(context);
            if (!repositoryManager.getBaskets().isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), ooiDetailed.getId())) {
                f.updateIfAttached(true);
                repositoryManager.getBaskets()
                        .updateItems(
                                BasketsRepository.BasketId.MY_MAP.getLocalId(),
                                BasketsRepository.Utils.BasketOp.ADD,
                                ooiDetailed.getId())
                        .async(basket -> onMyMapBasketAdded(f, ooiDetailed, repositoryManager, basket));
            } else {
                f.updateIfAttached(false);
                repositoryManager.getBaskets()
                        .updateItems(
                                BasketsRepository.BasketId.MY_MAP.getLocalId(),
                                BasketsRepository.Utils.BasketOp.REMOVE,
                                ooiDetailed.getId())
                        .async(basket -> onMyMapBasketRemoved(f, ooiDetailed, repositoryManager, basket));
            }
        } else {
            NavigationActions.showKnowledgePageDefault(f, new KnowledgePageFragment.Config(NavigationActions.HelpPage.MY_MAP));
        }
        return null;
    }

    private void onMyMapBasketAdded(OoiDetailFragment f, OoiDetailed ooiDetailed, RepositoryManager repositoryManager, Basket basket) {
        // An anonymous HashSet subclass with an initializer block builds a one-element set holding
        // the item id. The fragment is then told which item changed, and baskets and My Map are
        // synced.
        f.onBasketBookmarked(null, basket, new HashSet<String>() {{add(ooiDetailed.getId());}});
        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    private static void onMyMapBasketRemoved(OoiDetailFragment f, OoiDetailed ooiDetailed, RepositoryManager repositoryManager, Basket basket) {
        // Removal reports the same change through wrapInSet and triggers the same two syncs as
        // adding.
        f.onBasketBookmarked(null, basket, CollectionUtils.wrapInSet(ooiDetailed.getId()));
        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }
}
