package com.zendelix.sdk.objects.geojson.edit;

public enum InputType {
}
