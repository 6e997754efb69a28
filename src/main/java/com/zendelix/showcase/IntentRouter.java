/*
 * Routes incoming Android intents to screens, dialogs or deferred actions through the host
 * navigator. handleIntent copies the intent, clears the action on the activity's own intent, and
 * then branches on the action. VIEW intents are split first by URI scheme and then by host or
 * path. Some branches navigate at once. Others post a method to a Handler, and that method later
 * reads the current module from host and does nothing if there is none. handleClickAction wraps a
 * "click_action" extra in a VIEW intent and passes it through the same path. A true result means
 * the router consumed the intent.
 */
package com.zendelix.showcase;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.showcase.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.buddybeacon.BuddyBeaconController;
import com.zendelix.showcase.community.ProLandingBottomSheet;
import com.zendelix.showcase.community.login.LoginFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.dialogs.FragmentLauncher;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.modules.ChangePasswordModule;
import com.zendelix.showcase.modules.ListMapModuleFragment;
import com.zendelix.showcase.modules.LoginModule;
import com.zendelix.showcase.modules.MyChallengesModule;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.OfflineDownloadsModule;
import com.zendelix.showcase.modules.OnboardingFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.ProjectPageFragment;
import com.zendelix.showcase.modules.RecommendedChallengesFragment;
import com.zendelix.showcase.modules.SearchResultsFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.modules.WebLoginFragment;
import com.zendelix.showcase.offline.OfflineDownloadTask.TargetType;
import com.zendelix.showcase.offline.SaveOfflineFragment;

import java.util.Arrays;

public class IntentRouter {

    /**
     * The navigator that receives every navigation. The deferred methods call its getModule() when
     * they run, not when the intent arrives.
     */
    private final BaseFragment.Navigator host;

    public IntentRouter(BaseFragment.Navigator host) {
        this.host = host;
    }

    /**
     * Returns true only on branches that explicitly return it. A null action, an unmatched scheme
     * or host, or a missing id or token falls through and returns false.
     */
    public boolean handleIntent(final AppCompatActivity context, final Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return false;
        }

        // The copy keeps the original action, data and extras. The VIEW branch reads its URI from
        // the copy, and the posted search lambda receives the copy, because the next line clears
        // the action on the passed intent.
        final Intent originalIntent = new Intent(intent);
        // The cleared intent is stored as the activity's intent. If the activity's intent is
        // routed again, the null-action check returns false, so the same action is not dispatched
        // a second time.
        intent.setAction(null);

        context.setIntent(intent);

        switch (action) {
            case "android.intent.action.VIEW":
                Uri uri = originalIntent.getData();

                if (uri != null ) {
                    // Both the app-specific scheme and the generic app scheme lead into the same
                    // host checks.
                    if (context.getString(R.string.app__url_scheme).equals(uri.getScheme())
                            || context.getString(com.zendelix.showcase.R.string.app_uri_scheme_generic).equals(uri.getScheme())) {

                        // A null result means the host names no OOI type. The generic OOI host
                        // still enters the next branch, and a null type is passed on.
                        final OoiType ooiType = OoiType.from(uri.getHost());

                        //
                        // Handle OOIs
                        //
                        if (context.getString(com.zendelix.showcase.R.string.app_uri_host_ooi).equals(uri.getHost()) || ooiType != null) {
                            // When challenges are disabled by the resource flag, challenge links
                            // are rejected outright rather than falling through to other hosts.
                            if (ooiType == OoiType.CHALLENGE && !context.getResources().getBoolean(R.bool.challenges__enabled)) {
                                return false;
                            }

                            final String title = uri.getQueryParameter("title");
                            final String shareParam = uri.getQueryParameter("share");
                            final String id = uri.getLastPathSegment();

                            if (id != null) {
                                // User links open a profile. Every other OOI type opens the detail
                                // screen with the optional title and share query values.
                                if (ooiType == OoiType.USER) {
                                    host.navigateTo(UserProfileModule.newInstance(context, id), null);
                                } else {
                                    host.navigateTo(OoiDetailFragment.newInstance(id, title, ooiType, null, shareParam, null), null);
                                }
                                return true;
                            }

                            //
                            // Handle OOI lists
                            //
                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_oois).equals(uri.getHost())) {
                            final String listTitle = uri.getQueryParameter("title");
                            // The last path segment carries comma-separated ids, so ".../5,7,9"
                            // becomes the snippet ids ["5","7","9"]. A null or empty segment skips
                            // this and returns false.
                            final String listIds = uri.getLastPathSegment();

                            if (listIds != null && !listIds.isEmpty()) {
                                ListMapModuleFragment fragment = ListMapModuleFragment.Companion.newInstance(listTitle, SnippetListFragment
                                        .builder()
                                        .setSnippetIds(Arrays.asList(listIds.split(","))));
                                host.navigateTo(fragment, null);
                                return true;
                            }

                            //
                            // Handle MyPage and the community
                            //
                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_community).equals(uri.getHost())
                                || context.getString(com.zendelix.showcase.R.string.app_uri_host_mypage).equals(uri.getHost())) {
                            final String title = uri.getQueryParameter("title");
                            final String action2 = uri.getLastPathSegment();

                            // navigateToTag reports whether an existing "community" screen was
                            // reached. If none exists, MyPage is pushed first, so the registration
                            // or login step opens on top of it.
                            if (!host.navigateToTag("community")) {
                                host.navigateTo(MyPageModule.newInstance(), null);
                            }

                            if (context.getString(com.zendelix.showcase.R.string.app_uri_path_registration).equals(action2)) {
                                // Registration builds a new OAX from the activity and passes along
                                // the optional title query value.
                                host.navigateTo(LoginModule.newRegistration(new OAX(context), title), null);
                            } else if (context.getString(com.zendelix.showcase.R.string.app_uri_path_login).equals(action2)) {
                                // Login is posted to a later message, so openCommunity runs after
                                // handleIntent returns and reads whichever module host reports at
                                // that point.
                                new Handler().post(this::openCommunity);
                            }

                            // Community and MyPage links count as handled even when the path
                            // matches neither registration nor login.
                            return true;

                            //
                            // Handle user activation and password resets
                            //
                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_activated_user).equals(uri.getHost())) {
                            host.navigateTo(OnboardingFragment.newInstance("community"), null);
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_reset_password).equals(uri.getHost())) {
                            // A reset link without a "token" query value opens nothing and returns
                            // false.
                            final String token = uri.getQueryParameter("token");

                            if (token != null) {
                                host.navigateTo(ChangePasswordModule.newResetPassword(new OAX(context), token), null);
                                return true;
                            }

                            //
                            // Handle the remaining app hosts
                            //
                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_tourplanner).equals(uri.getHost())
                                || context.getString(com.zendelix.showcase.R.string.app_uri_host_tourplanner_de).equals(uri.getHost())) {
                            NavigationActions.openRoutePlannerFromDelegate(host);
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_trackrecorder).equals(uri.getHost())) {
                            // The track recorder screen is reused if it already exists under its
                            // tag; only otherwise is a new one created.
                            if (!host.navigateToTag("track_recorder")) {
                                host.navigateTo(TrackRecorderModuleFragment.newInstance(context), null);
                            }
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_pro).equals(uri.getHost())) {
                            new Handler().post(this::showCommunity);
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_login).equals(uri.getHost())) {
                            // This branch has no return, so after posting it falls through to
                            // break and handleIntent returns false.
                            new Handler().post(this::openCommunityAfterLogin);

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_map).equals(uri.getHost())
                                || context.getString(com.zendelix.showcase.R.string.app_uri_host_map_de).equals(uri.getHost())) {
                            // Map hosts, in both variants, reuse the "search" screen if present;
                            // otherwise they open a fresh search results screen.
                            if (!host.navigateToTag("search")) {
                                host.navigateTo(new SearchResultsFragment(), null);
                            }
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_discover).equals(uri.getHost())) {
                            if (!host.navigateToTag("discover_page")) {
                                host.navigateTo(new ProjectPageFragment(), null);
                            }
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_places_to_visit).equals(uri.getHost())
                                || context.getString(com.zendelix.showcase.R.string.app_uri_host_places_to_visit_with_divider).equals(uri.getHost())) {

                            // Places-to-visit links open search results filtered to the POI search
                            // type, with no initial query.
                            host.navigateTo(SearchResultsFragment.newInstance(null, SnippetListFragment.builder().setFilterQuery(FilterQueryX.builder()
                                    .type(SearchType.POI)
                                    .build())), null);
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_viewranger).equals(uri.getHost())
                                && context.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
                            // The host match alone is not enough; the merge flag must also be set.
                            // Otherwise the chain continues and, since no later host matches, the
                            // method returns false.
                            return handleViewRangerMerge(context, uri, host);

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_challenges).equals(uri.getHost())
                                && context.getResources().getBoolean(R.bool.challenges__enabled)) {
                            host.navigateTo(RecommendedChallengesFragment.newInstance(), null);
                            return true;

                        } else if (context.getString(com.zendelix.showcase.R.string.app_uri_host_mychallenges).equals(uri.getHost())
                                && context.getResources().getBoolean(R.bool.challenges__enabled)) {
                            // My-challenges needs the login check in openChallenges, so it is
                            // deferred like the other module-dependent actions.
                            new Handler().post(this::openChallenges);
                            return true;
                        }
                        //
                        // Handle content and file URIs
                        //
                    } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                            || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        // Content and file URIs are offered to the import dialog. The tag lookup
                        // keeps a second dialog from stacking on an open one; if a dialog already
                        // exists, this returns false.
                        FragmentManager fragmentManager = context.getSupportFragmentManager();

                        if (fragmentManager.findFragmentByTag(GpxDialogFragment.class.getName()) == null) {
                            GpxDialogFragment fragment = GpxDialogFragment.newImportInstance(uri);
                            fragment.show(context.getSupportFragmentManager(), GpxDialogFragment.class.getName());
                            return true;
                        }

                    } else if ("https".equals(uri.getScheme())) {
                        // Check for deeplinks
                        int id = ResourceUtils.getResourceId(context, "app__associated_domains", "array");
                        // A resource id of 0 is treated as the array not being defined, and the
                        // domain check is skipped.
                        if (id != 0) {
                            String[] ooiAssociatedDomains = context.getResources().getStringArray(id);
                            for (String associatedDomain : ooiAssociatedDomains) {
                                if (associatedDomain.equals(uri.getHost())) {
                                    // The path test is a substring match, so any path containing
                                    // "bb" on an associated domain starts following, provided
                                    // buddy beacon is enabled.
                                    if (uri.getPath() != null && uri.getPath().contains("bb") && context.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                                        AppLogger.log("start following using deeplink");
                                        // The lambda captures the URI, so the full link string
                                        // reaches openBuddyBeacon when the posted message runs.
                                        new Handler().post(() -> openBuddyBeacon(uri));
                                        return true;
                                    }
                                }
                            }
                        }

                        // The id variable is reused for the optional site string. A value of 0
                        // again means the resource is absent.
                        id = ResourceUtils.getResourceId(context, "app__associated_site", "string");
                        if (id != 0) {
                            String site = context.getString(id);

                            if (site.equals(uri.getHost())) {
                                // Paths are matched by suffix. "/x/pro.html" shows the pro sheet
                                // and "/x/routeplanner/" opens the route planner; any other path
                                // falls through and returns false.
                                if (uri.getPath() != null && uri.getPath().endsWith("/pro.html")) {
                                    new Handler().post(this::showCommunityScreen);
                                    return true;
                                } else if (uri.getPath() != null && uri.getPath().endsWith("/routeplanner/")) {
                                    NavigationActions.openRoutePlannerFromDelegate(host);
                                    return true;
                                }
                            }
                        }
                    } else if ((context.getString(R.string.app__url_scheme)+"vr").equals(uri.getScheme())
                            && context.getString(com.zendelix.showcase.R.string.app_uri_host_viewranger).equals(uri.getHost())
                            && context.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
                        return handleViewRangerMerge(context, uri, host);
                    }
                }
                break;

            case "com.google.android.gms.actions.SEARCH_ACTION":
            case "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION":
            case "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION":
            case "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION":
                // All four search-like actions go through searchFromIntent with the copy, so the
                // handler still sees the original action and extras.
                new Handler().post(() -> searchFromIntent(originalIntent));
                return true;

            case "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION":
                FragmentManager fragmentManager = context.getSupportFragmentManager();
                // The dialog tag is its class name, so only one save-offline dialog exists at a
                // time. If one is already shown, this breaks and returns false.
                if (fragmentManager.findFragmentByTag(SaveOfflineFragment.class.getName()) == null) {
                    DialogFragment d = SaveOfflineFragment.newInstance();
                    d.show(context.getSupportFragmentManager(), SaveOfflineFragment.class.getName());
                    return true;
                }
                break;

            case "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION":
                host.navigateTo(OfflineDownloadsModule.newInstance(context, TargetType.MAP), null);
                // Navigation happens, but the case ends with break, so handleIntent returns false
                // for this action.
                break;

            case "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION":
                // Extras survive the cleared action, so the extra is read from the passed intent.
                // The navigateToTag result is ignored and true is returned.
                if (intent.hasExtra("target_menu_item")) {
                    String menuItem = intent.getStringExtra("target_menu_item");
                    host.navigateToTag(menuItem);
                    return true;
                }

                break;

            case Intent.ACTION_APPLICATION_PREFERENCES:
                host.navigateToTag("settings");
                return true;

            default:
                break;

        }

        return false;
    }

    @MainThread
    private void openCommunity() {
        // Does nothing when host has no current module.
        ModuleFragment module = host.getModule();
        if (module != null) {
            NavigationActions.showCommunityWithTagOptional(module, "community");
        }
    }

    @MainThread
    private void showCommunity() {
        ModuleFragment module = host.getModule();
        if (module != null) {
            // Shows the pro landing bottom sheet as a dialog on the current module, the same way
            // showCommunityScreen does.
            module.showDialog(ProLandingBottomSheet.newInstance(), null);
        }
    }

    @MainThread
    private void openCommunityAfterLogin() {
        ModuleFragment module = host.getModule();
        // The module is only checked for presence; the login screen itself is pushed through host.
        if (module != null) {
            host.navigateTo(LoginFragment.newInstance(), null);
        }
    }

    @MainThread
    private void openChallenges() {
        ModuleFragment module = host.getModule();
        if (module != null) {
            // The callback receives whether the user is logged in. Logged-in users get their
            // challenges; others get the challenges help page with a login action. Returning null
            // completes the Kotlin lambda's result.
            FragmentLauncher.requireLogin(module, loggedIn -> {
                if (loggedIn) {
                    host.navigateTo(MyChallengesModule.newInstance(), null);
                } else {
                    NavigationActions.showKnowledgePageDefault(module, new KnowledgePageFragment.Config(NavigationActions.HelpPage.CHALLENGES, KnowledgePageFragment.PageAction.LOGIN));
                }
                return null;
            });
        }
    }

    private void openBuddyBeacon(Uri uri) {
        ModuleFragment module = host.getModule();
        if (module != null) {
            // The full URI string is passed, so the following logic gets the whole deep link,
            // including path and query.
            BuddyBeaconController.startFollowing(module, uri.toString());
        }
    }

    @MainThread
    private void showCommunityScreen() {
        ModuleFragment module = host.getModule();
        if (module != null) {
            module.showDialog(ProLandingBottomSheet.newInstance(), null);
        }
    }

    @MainThread
    private void searchFromIntent(Intent intent) {
        ModuleFragment module = host.getModule();

        boolean searchIntentHandled = false;

        // The current module gets the first chance to handle the search extras. This is skipped
        // when its state is already saved or it is detached, and the router then falls back to
        // navigation.
        if (module != null) {
            if (module.isStateSaved() || module.isDetached()) {
                // Do nothing
            } else {
                if (module.handleIntentData(intentExtrasWithAction(intent))) {
                    searchIntentHandled = true;
                }
            }
        }

        // If the intent has not been handled, navigate to a new search screen.
        if (!searchIntentHandled && !host.navigateToTag("search", intent)) {
            host.navigateTo(SearchResultsFragment.newInstance((String) null), intent, null);
        }
    }

    /**
     * Returns the intent's extras, or a new Bundle when there are none, with the action added
     * under "intent_action". For a search intent the bundle thus carries both the original extras
     * and the action string.
     */
    public static Bundle intentExtrasWithAction(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        if (extras != null) {
            extras.putString("intent_action", intent.getAction());
        }

        return extras;
    }

    /**
     * True only when every bit of flag is set. For example, flag 0x3 with intent flags 0x1 gives
     * 0x1 != 0x3, so the result is false.
     */
    static boolean hasFlag(Intent intent, int flag) {
        return (intent.getFlags() & flag) == flag;
    }

    /**
     * Static, so it navigates through the passed navigator rather than the field. It needs a path
     * containing "/merge" and a "token" query value; otherwise it returns false.
     */
    private static boolean handleViewRangerMerge(AppCompatActivity context, Uri uri, BaseFragment.Navigator navigator) {
        // Expects a merge path with a token query parameter.
        if (uri.getPath() != null && uri.getPath().contains("/merge") && uri.getQueryParameter("token") != null) {
            final String token = uri.getQueryParameter("token");
            if (token != null) {
                OAX oax = new OAX(context);
                // Requests the merge URL with the single sign-on flag from resources and Google as
                // the only provider. The request runs asynchronously, and the method returns true
                // as soon as it has started, before any URL arrives.
                oax.communityX()
                        .getViewrangerMergeUrl(false, token, context.getResources().getBoolean(R.bool.community__single_sign_on__enabled), kotlin.collections.SetsKt.setOf(SingleSignOnProvider.GOOGLE))
                        .async(new ResultListener<String>() {
                            @Override
                            public void onResult(String result) {
                                onMergeUrlReceived(result);
                            }

                            // An extra method on the anonymous listener, called only from
                            // onResult. It opens the web login with the same token, the merge
                            // profile title and the received URL.
                            public void onMergeUrlReceived(@NonNull final String url) {
                                navigator.navigateTo(WebLoginFragment.create(token, context.getString(R.string.viewranger_merge_profile), url), null);
                            }
                        });
                return true;
            }
        }
        return false;
    }

    // Handles the click action URI of the intent as a VIEW intent
    public boolean handleClickAction(AppCompatActivity context, Intent intent) {
        // Without a "click_action" extra there is nothing to route, and false is returned.
        if (!intent.hasExtra("click_action")) {
            return false;
        }
        // The new intent carries the VIEW action and the parsed URI, so it takes the VIEW branch
        // of handleIntent. There it is cleared and stored as the activity's intent in place of the
        // original one.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("click_action")));
        return handleIntent(context, appIntent);
    }
}
