package com.zendelix.showcase.content.verbose.views;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * A detail page part that shows the logo of the object's organization.
 */
public interface LogoView {

    /**
     * Loads through the given requests, so the load follows the lifecycle they belong to.
     */
    void loadOrganizationLogo(GlideRequests requests, String webAddress, String title, OoiType ooiType, String imageId, ApiLocation geoPoint);
}
