package com.zendelix.sdk.objects.platformdata;

public enum ResolvableView {
}
