package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;

import com.zendelix.sdk.objects.ooi.ConnectedAccount;

import java.util.List;
import java.util.Set;

/**
 * The signed-in user of the community: the pending sign-in that the next community sync performs,
 * the stored session, and the community's web pages (registration, password reset, onboarding,
 * single sign-on) under the API server.
 */
public interface UserModule {

    /**
     * Stores the credentials for the next community sync to sign in with.
     */
    void prepareLogin(String username, String password);

    /**
     * Stores the user name (an email) for the next sign-in, e.g. to prefill the login form; a
     * stored password is dropped.
     */
    void prepareLogin(String email);

    /** The name of the user who signs in (or signed in) last, or null. */
    String getUserName();

    /** The session of the signed-in user, or null when nobody is signed in. */
    LoginResult.Session getActiveSession();

    /** The outside accounts the signed-in user can connect, and whether each is connected. */
    BaseRequest<List<ConnectedAccount>> getConnectedAccounts();

    /**
     * @param darkMode      whether the page is shown in dark colors
     * @param singleSignOn  whether the page offers single sign-on
     * @param ssoProviders  the single sign-on providers offered
     */
    String getRegistrationUrl(boolean darkMode, boolean singleSignOn, Set<SingleSignOnProvider> ssoProviders);

    /**
     * @param token the token the password reset mail gave
     */
    String getResetPasswordUrl(boolean darkMode, String token);

    /**
     * @param token the session token of the user who just signed in
     */
    String getOnBoardingUrl(boolean darkMode, String token);

    /** The page that signs in with the provider's own web login. */
    String getDirectSingleSignOnUrl(boolean darkMode, SingleSignOnProvider provider);

    /**
     * The page that signs in with a token the provider's app login gave.
     *
     * @param idToken the provider's id token
     */
    String getNativeSingleSignOnUrl(boolean darkMode, SingleSignOnProvider provider, String idToken);

    /**
     * Asks the server to send the account's activation mail again.
     *
     * @param username the user name (an email) the account was registered with
     */
    BaseRequest<ResendActivationResult> resendActivation(String username);
}
