package com.zendelix.sdk.objects.community.authentication;

public enum SingleSignOnProvider {
}
