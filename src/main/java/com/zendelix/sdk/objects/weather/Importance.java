package com.zendelix.sdk.objects.weather;

public enum Importance {
}
