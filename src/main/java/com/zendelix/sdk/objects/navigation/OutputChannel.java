package com.zendelix.sdk.objects.navigation;

public enum OutputChannel {
}
