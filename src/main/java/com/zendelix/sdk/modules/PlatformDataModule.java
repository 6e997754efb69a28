package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.platformdata.ResolvableView;

import java.util.List;

/**
 * Platform data module of the SDK.
 */
public interface PlatformDataModule {

    /**
     * Loads the waypoint icons in the background.
     *
     * @param listener receives them (null when loading failed); may be null
     */
    void loadWaypointIcons(ResultListener<List<WaypointIcon>> listener);

    /** The countries (id: the country code, title: the country's name). */
    BaseRequest<List<PlatformDataObject>> loadCountryCodes();

    /** The outdoor qualifications a user can hold, by country and group. */
    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications();

    /** The entries of one list of the platform's reference data, e.g. {@code signpostpoletypes}. */
    BaseRequest<List<PlatformDataObject>> loadPlatformData(String name);

    /** The tag groups that content of the category can be tagged from. */
    BaseRequest<List<TagGroup>> loadTagGroups(String categoryId);

    /** The editing blocks the platform enables for the category. */
    BaseRequest<List<ResolvableView>> loadResolvableViews(String categoryId);

    /** The URL of the icon drawn as an image. */
    String iconFontIconUrl(IconFontIconQuery query);
}
