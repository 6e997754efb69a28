package com.zendelix.sdk.objects.ooi;

/**
 * A label the API puts on content, authors and users (plans, premium and top content, comment
 * kinds, Pro memberships ...). Written in JSON under its name.
 */
public enum Label {
    /**
     * Constant names are the JSON values, so renaming one breaks reading that label.
     */
    ANSWER,
    CLASSIFIED_POI,
    PLAN,
    POST,
    PREMIUM,
    PRO,
    PRO_PLUS,
    PUBLIC_TRANSPORT_FRIENDLY,
    QUESTION,
    REVIEW,
    TOP,
    VERIFIED
}
