package com.zendelix.sdk.objects.ooi;

public class RelatedOoi {

    private String id;

    public String getId() {
        return id;
    }
}
