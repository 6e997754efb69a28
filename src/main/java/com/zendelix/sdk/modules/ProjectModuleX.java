package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.MediaValue;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.io.InputStream;
import java.util.List;

/**
 * Project module of the SDK: the project's portal pages (imprint, privacy ...) and inquiries.
 */
public interface ProjectModuleX {

    /** The pages of the project's portal; the lower-case name is the page's name in the API. */
    enum PortalPage {
        /**
         * Each constant's lower-case name is sent as the page name in the API, so
         * TERMS_AND_CONDITIONS becomes terms_and_conditions. Renaming or rewording a constant
         * changes which page is requested.
         */
        PRIVACY,
        TERMS_AND_CONDITIONS,
        PRO,
        MAP_COPYRIGHT,
        COMMUNITY,
        IMPRINT,
        IMAGE_HANDLING,
        CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION,
        TERMS_OF_PAYMENT
    }

    /**
     * The URL of the page. It carries the query parameter {@code apiCacheKey}: a web view may serve
     * it from {@link #portalPage} (the SDK's cache) instead of loading it.
     */
    String portalPageUrl(PortalPage page);

    /** The page's HTML (cached; the caller closes the stream), or null when it cannot be loaded. */
    BaseRequest<InputStream> portalPage(PortalPage page);

    /** The URL of the page that sends an inquiry about the content object. */
    String inquireUrl(OoiDetailed ooi);

    /** The music a flight video may have in the background (each track's name, title and URL). */
    BaseRequest<List<MediaValue>> loadFlightVideoMusic();
}
