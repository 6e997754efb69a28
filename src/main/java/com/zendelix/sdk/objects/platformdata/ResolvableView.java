package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Editing blocks the platform enables for a category; the raw value is the name the API uses.
 */
public enum ResolvableView {
    BELAY_BLOCK_EDIT,
    EXPOSITION_AND_RISK_POTENTIAL_EDIT,
    CROSS_COUNTRY_SKIING_LAST_GROOMING,
    CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT;

    @JsonValue
    public final String mRawValue;

    ResolvableView() {
        // BELAY_BLOCK_EDIT becomes "belay_block_edit"; Locale.ROOT keeps the result the same
        // whatever the default locale.
        mRawValue = name().toLowerCase(Locale.ROOT);
    }
}
