package com.zendelix.sdk.api.navigation;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.sync.LocalNavigationDataSource;
import com.zendelix.sdk.modules.NavigationModule;

/**
 * The navigation module over the API server (with its own timeouts), with its local data source.
 */
public class NavigationApi extends BaseApiX implements NavigationModule {

    private final LocalNavigationDataSource localDataSource;

    public NavigationApi(OAX oax, Configuration configuration, LocalNavigationDataSource localDataSource) {
        super(oax, configuration);
        this.localDataSource = localDataSource;
    }
}
