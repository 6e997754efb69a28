/*
 * Builds the SDK entry object on top of OA, rewriting the caller's configuration before the
 * superclass receives it. The companion's createConfiguration chooses an API server from developer
 * preferences and installs a request delegate chain with two transformers. It also sets the user
 * agent and locales and adds local data sources. After the superclass constructor finishes, the
 * init block gives this instance to the delegate and data sources that need it. Each module
 * accessor returns a mock registered for that module type if there is one, and otherwise builds a
 * new API object on every call.
 */
package com.zendelix.sdk

import android.content.Context
import android.os.Build
import android.os.LocaleList

import androidx.preference.PreferenceManager

import com.zendelix.showcase.R
import com.zendelix.sdk.api.buddybeacon.BuddyBeaconApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.pushnotification.PushNotificationApi
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.RLocRequestTransformer
import com.zendelix.sdk.api.requests.TokenRequestTransformer
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.socialshareimage.SocialShareImageApi
import com.zendelix.sdk.api.staticmap.StaticMapApi
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import com.zendelix.sdk.api.util.UtilImpl
import com.zendelix.sdk.modules.BuddyBeaconModule
import com.zendelix.sdk.modules.CommunityModuleX
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.PlatformDataModuleX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.SocialShareImageModule
import com.zendelix.sdk.modules.StaticMapModule
import com.zendelix.sdk.modules.UtilModule

import java.util.Locale

import kotlin.jvm.JvmStatic

import okhttp3.Credentials

/**
 * The default configuration comes from ManifestReader, and a null result throws
 * IllegalArgumentException. createConfiguration runs as an argument to the superclass constructor,
 * before this object exists, so it lives in the companion and cannot use this.
 */
class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context) ?: throw IllegalArgumentException("Configuration must not be null")
) : com.zendelix.sdk.OA(context, createConfiguration(context, configuration)) {

    /**
     * Runs after OA's constructor, so configuration is the rebuilt one, and the local sources it
     * holds were created without an OA reference. A null field is skipped by the safe call. A
     * non-null value of another type makes the cast throw ClassCastException.
     */
    init {
        (this.configuration.requestDelegate as OARequestDelegate?)?.setOA(this)
        (this.configuration.contentsDataSource as LocalContentsDataSource?)?.setOA(this)
        (this.configuration.communityDataSource as LocalCommunityDataSource?)?.setOA(this)
        (this.configuration.contentReachDataSource as LocalContentReachDataSource?)?.setOA(this)
        (this.configuration.weatherDataSource as LocalWeatherDataSource?)?.setOA(this)
    }

    /**
     * Nothing is cached here: each call looks up a mock by module class and otherwise constructs a
     * fresh InAppPurchasesApi with the shared configuration.
     */
    fun inAppPurchases(): InAppPurchasesModule {
        return configuration.getModuleMock(InAppPurchasesModule::class.java) ?: InAppPurchasesApi(this, configuration)
    }

    fun communityX(): CommunityModuleX {
        return configuration.getModuleMock(CommunityModuleX::class.java) ?: CommunityApiX(this, configuration)
    }

    fun util(): UtilModule {
        return configuration.getModuleMock(UtilModule::class.java) ?: UtilImpl(this, configuration)
    }

    fun filterX(): FilterModule {
        return configuration.getModuleMock(FilterModule::class.java) ?: FilterApiX(this, configuration)
    }

    fun platformDataX(): PlatformDataModuleX {
        return configuration.getModuleMock(PlatformDataModuleX::class.java) ?: PlatformDataApiX(this, configuration)
    }

    /**
     * Each call creates its own LocalProjectDataSource and wires it with setOA before handing it
     * to ProjectApiX.
     */
    fun projectX(): ProjectModuleX {
        return configuration.getModuleMock(ProjectModuleX::class.java) ?: ProjectApiX(
            this, configuration,
            LocalProjectDataSource().also {
                it.setOA(this)
            }
        )
    }

    fun routing(): RoutingModule {
        return configuration.getModuleMock(RoutingModule::class.java) ?: RoutingApi(this, configuration)
    }

    fun staticMap(): StaticMapModule {
        return configuration.getModuleMock(StaticMapModule::class.java) ?: StaticMapApi(this, configuration)
    }

    /**
     * Navigation gets its own configuration built from a new builder, with 60000 for each of the
     * connect, write and read timeouts. Every other accessor uses the shared configuration.
     */
    fun navigation(): NavigationModule {
        return configuration.getModuleMock(NavigationModule::class.java) ?:
                NavigationApi(
                    this,
                    configuration.newBuilder()
                            .connectTimeout(60000L)
                            .writeTimeout(60000L)
                            .readTimeout(60000L)
                            .build(),
                    LocalNavigationDataSource().also {
                        it.setOA(this)
                    }
                )
    }

    fun buddyBeacon(): BuddyBeaconModule {
        return configuration.getModuleMock(BuddyBeaconModule::class.java) ?: BuddyBeaconApi(this, configuration)
    }

    fun socialShareImage(): SocialShareImageModule {
        return configuration.getModuleMock(SocialShareImageModule::class.java) ?: SocialShareImageApi(this, configuration)
    }

    fun pushNotification(): PushNotificationModule {
        return configuration.getModuleMock(PushNotificationModule::class.java) ?: PushNotificationApi(this, configuration)
    }

    /**
     * The superclass cache is cleared first, then every entry in the ApiCache instance for this
     * context is evicted.
     */
    override fun clearCache() {
        super.clearCache()

        ApiCache.instance(context).evictAll()
    }

    companion object {
        /**
         * These are used only for approval or development servers, and only when the base
         * configuration carries no credentials.
         */
        const val API_CREDENTIALS_USERNAME = "api-username-placeholder"
        const val API_CREDENTIALS_PASSWORD = "api-password-placeholder"

        private fun createConfiguration(context: Context, baseConfiguration: Configuration): Configuration {

            // The developer settings are read from the default shared preferences.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // Developer settings may select a different API server
            val apiServer = if (preferences.getBoolean(context.getString(R.string.preference_key_developer_mode), false)) {
                // The stage is read only when developer mode is on; otherwise apiServer is null
                // and the base server is kept.
                val stage = preferences.getString(context.getString(R.string.preference_key_developer_api_server), null)
                val defaultStageValue = context.getString(R.string.developer_api_server_default)
                // A missing stage, or one equal to the default value, leaves apiServer null. An
                // unrecognised value also gives null through the else branch.
                if (stage != null && stage != defaultStageValue) {
                    when (stage) {
                        context.getString(R.string.developer_api_server_production) -> Configuration.ApiServer.production()
                        context.getString(R.string.developer_api_server_approval) -> Configuration.ApiServer.approval()
                        context.getString(R.string.developer_api_server_development) -> Configuration.ApiServer.development()
                        // The "other" stage needs a custom server value in a second preference; if
                        // that is absent, apiServer is null.
                        context.getString(R.string.developer_api_server_other) -> preferences.getString(context.getString(R.string.preference_key_developer_api_server_other), null)?.let { Configuration.ApiServer.other(it) }
                        else -> null
                    }
                } else {
                    null
                }
            } else {
                null
            }

            // The predicate returns true, so this transformer applies to every request.
            val tokenRequestTransformer = TokenRequestTransformer { true }

            // The transformer applies only when an API name can be extracted from the encoded path
            // and ends with "geosearch/regions" or "suggest". For example, a name ending in
            // "suggest" gives true, and a path with no extractable name gives false.
            val fuzzySearchRequestTransformer = RLocRequestTransformer { request ->
                when (val apiName = CmsRequestDelegate.extractApiName(request.url().encodedPath())) {
                    null -> false
                    else -> when {
                        apiName.endsWith("geosearch/regions") -> true
                        apiName.endsWith("suggest") -> true
                        else -> false
                    }
                }
            }

            val requestTransformers = listOf(tokenRequestTransformer, fuzzySearchRequestTransformer)

            // The resource flag decides whether CmsRequestDelegate sits between the transformers
            // and ApiCacheRequestDelegate. In both cases the transformer wrapper is outermost.
            val requestDelegate =
                    if (context.resources.getBoolean(R.bool.use_cms_request_delegate)) WrapAndTransformRequestDelegate(CmsRequestDelegate(ApiCacheRequestDelegate(context)), requestTransformers)
                    else WrapAndTransformRequestDelegate(ApiCacheRequestDelegate(context), requestTransformers)

            // The SDK locale comes from the app_language resource, not from the device; device
            // locales are passed separately.
            val configurationBuilder = baseConfiguration
                    .newBuilder()
                    .userAgent(userAgent(context))
                    .locale(Locale(context.resources.getString(R.string.app_language)))
                    .deviceLocales(deviceLocales())
                    .requestDelegate(requestDelegate)
                    .contentsDataSource(LocalContentsDataSource())
                    .communityDataSource(LocalCommunityDataSource())
                    .contentReachDataSource(LocalContentReachDataSource())
                    .weatherDataSource(LocalWeatherDataSource())
                    .locationDataSource(OALocationDataSource(context))

            // The server is replaced only when its value differs from the base one. For example,
            // choosing approval over a production base switches the server and attaches
            // credentials.
            if (apiServer != null && apiServer.value != baseConfiguration.apiServer.value) {
                // Production and custom servers are set with null credentials.
                if (!apiServer.isApproval && !apiServer.isDevelopment) {
                    configurationBuilder.apiServer(apiServer, null)
                } else {
                    // The base configuration's credentials take precedence; basic credentials
                    // built from the companion constants are the fallback.
                    configurationBuilder.apiServer(
                            apiServer,
                            baseConfiguration.credentials ?: Credentials.basic(API_CREDENTIALS_USERNAME, API_CREDENTIALS_PASSWORD)
                    )
                }
            }

            return configurationBuilder.build()
        }

        /**
         * Only the model, OS release and default locale language vary at runtime; the name comes
         * from a string resource and the version text is fixed.
         */
        @JvmStatic
        fun userAgent(context: Context): String {
            // For example: "<name>/3.8.3-2654731 (zendelix; Pixel 7; Android 14; en)".
            return "${context.getString(R.string.user_agent_name)}/3.8.3-2654731" +
                    " (zendelix; ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ${Locale.getDefault().language})"
        }

        /**
         * Returns the device's preferred locales in order, so the SDK can match more than the
         * single app language.
         */
        private fun deviceLocales(): List<Locale> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // LocaleList.getAdjustedDefault needs API level 24 (N) or higher, which the check
                // above guarantees.
                val localeList = LocaleList.getAdjustedDefault()
                mutableListOf<Locale>().apply {
                    var i = 0

                    // i and count advance together, so each index from 0 to size minus one is read
                    // exactly once, in order.
                    for (count in 0 until localeList.size()) {
                        add(localeList.get(i++))
                    }
                }
            } else {
                // Below API level 24, only the single default locale is reported.
                listOf(Locale.getDefault())
            }
        }
    }
}
