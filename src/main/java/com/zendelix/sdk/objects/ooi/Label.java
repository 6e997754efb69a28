package com.zendelix.sdk.objects.ooi;

public enum Label {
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
