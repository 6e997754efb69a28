package com.zendelix.sdk.api.project;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.sync.LocalProjectDataSource;
import com.zendelix.sdk.modules.ProjectModuleX;

/**
 * The project module over the API server, with its local data source.
 */
public class ProjectApiX extends BaseApiX implements ProjectModuleX {

    private final LocalProjectDataSource localDataSource;

    public ProjectApiX(OAX oax, Configuration configuration, LocalProjectDataSource localDataSource) {
        super(oax, configuration);
        this.localDataSource = localDataSource;
    }
}
