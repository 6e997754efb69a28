/*
 * Keeps the device-local sign-in state in a private SharedPreferences store and builds the
 * community's REST requests and web page URLs. The two-argument prepareLogin writes a user name
 * and password. The one-argument form clears any earlier password, so only the email remains.
 * getUserName and getActiveSession only read values back, and a session object exists only while a
 * token is stored. Every web URL passes through webUrl, which fixes the community/web/ prefix and
 * the darkMode flag. singleSignOn is package-visible so CommunityApiX can add the same sso and
 * provider parameters.
 */
package com.zendelix.sdk.api.community;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.UserModule;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The user of the community on this device: the pending credentials and the session token live in
 * the SDK store ({@link BaseApiX#KEY_LOGIN_USERNAME}, {@link BaseApiX#KEY_LOGIN_PASSWORD},
 * {@link BaseApiX#KEY_TOKEN}); the community sync signs in with the pending credentials and stores
 * the token. The web pages are {@code <server>v2/community/web/<page>}.
 */
public class UserApi extends BaseApiX implements UserModule {

    /**
     * Path prefix for every web page this class links to; webUrl prepends it to the page name.
     */
    private static final String WEB = "community/web/";

    public UserApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public void prepareLogin(String username, String password) {
        // Written at once: the sync that signs in with them is requested right after.
        store().edit()
                .putString(KEY_LOGIN_USERNAME, username)
                .putString(KEY_LOGIN_PASSWORD, password)
                .commit();
    }

    @Override
    public void prepareLogin(String email) {
        // Removing the stored password keeps a password from an earlier two-argument call from
        // being paired with this email. commit() writes synchronously, as in the other overload.
        store().edit()
                .putString(KEY_LOGIN_USERNAME, email)
                .remove(KEY_LOGIN_PASSWORD)
                .commit();
    }

    @Override
    public String getUserName() {
        return getValue(KEY_LOGIN_USERNAME);
    }

    @Override
    public LoginResult.Session getActiveSession() {
        final String token = getValue(KEY_TOKEN);

        // With no stored token there is no session, and the result is null rather than a session
        // around an empty token.
        return token != null ? new LoginResult.Session(token) : null;
    }

    @Override
    public BaseRequest<List<ConnectedAccount>> getConnectedAccounts() {
        final Request request = new Request.Builder()
                .url(apiUrl("community/connectedaccounts").build())
                .build();

        // createResultsRequest yields the whole results list of the envelope, unlike the
        // single-result helper used for resendActivation.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ConnectedAccount>>() {}, null));
    }

    @Override
    public String getRegistrationUrl(boolean darkMode, boolean singleSignOn, Set<SingleSignOnProvider> ssoProviders) {
        // For example, darkMode false with sso on and an empty provider set gives
        // community/web/registration?darkMode=false&sso=true, since an empty set adds no providers
        // parameter.
        return singleSignOn(webUrl("registration", darkMode), singleSignOn, ssoProviders).build().toString();
    }

    @Override
    public String getResetPasswordUrl(boolean darkMode, String token) {
        // The token is appended after darkMode as a plain query parameter; OkHttp percent-encodes
        // it.
        return webUrl("resetpassword", darkMode).addQueryParameter("token", token).build().toString();
    }

    @Override
    public String getOnBoardingUrl(boolean darkMode, String token) {
        return webUrl("onboarding", darkMode).addQueryParameter("token", token).build().toString();
    }

    @Override
    public String getDirectSingleSignOnUrl(boolean darkMode, SingleSignOnProvider provider) {
        // The provider's raw value becomes a path segment after sso/, so provider must not be
        // null, or reading mRawValue throws.
        return webUrl("sso/" + provider.mRawValue, darkMode).build().toString();
    }

    @Override
    public String getNativeSingleSignOnUrl(boolean darkMode, SingleSignOnProvider provider, String idToken) {
        // The native variant adds /native after the provider and passes the ID token from the
        // platform sign-in as a query parameter.
        return webUrl("sso/" + provider.mRawValue + "/native", darkMode)
                .addQueryParameter("idToken", idToken)
                .build()
                .toString();
    }

    /** {@code POST v2/community/activation/resend} with the user name. */
    @Override
    public BaseRequest<ResendActivationResult> resendActivation(String username) {
        // The body is a one-field JSON object built with the shared Jackson mapper; a null
        // username is written as JSON null.
        final String json = ObjectMappers.getSharedMapper().createObjectNode().put("username", username).toString();
        final Request request = new Request.Builder()
                .url(apiUrl("community/activation/resend").build())
                .post(RequestBody.create(MediaType.get("application/json"), json))
                .build();

        // The answer is a results envelope reduced to its single ResendActivationResult.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ResendActivationResult>>() {}, null));
    }

    private HttpUrl.Builder webUrl(String page, boolean darkMode) {
        // Prefixes WEB to the page, so all pages sit under community/web/, then adds darkMode as
        // the literal true or false.
        return pageUrl(WEB + page).addQueryParameter("darkMode", String.valueOf(darkMode));
    }

    /**
     * Adds {@code sso=<true|false>} and, with single sign-on, {@code providers=<raw values>}.
     */
    static HttpUrl.Builder singleSignOn(HttpUrl.Builder url, boolean singleSignOn, Set<SingleSignOnProvider> ssoProviders) {
        // sso is always added, true or false, even when no providers follow.
        url.addQueryParameter("sso", String.valueOf(singleSignOn));

        // Providers are listed only with single sign-on on and a non-null, non-empty set; with sso
        // off, any given providers are ignored.
        if (singleSignOn && ssoProviders != null && !ssoProviders.isEmpty()) {
            final List<String> names = new ArrayList<>();

            for (SingleSignOnProvider provider : ssoProviders) {
                names.add(provider.mRawValue);
            }

            // The raw values are joined with commas in the set's iteration order, so two providers
            // give one providers parameter holding both, separated by a comma.
            url.addQueryParameter("providers", String.join(",", names));
        }

        return url;
    }

    private SharedPreferences store() {
        // Looked up from the OA's Android context on each call rather than cached; MODE_PRIVATE
        // limits the file to the calling app.
        return oa.getContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }
}
