package com.zendelix.sdk.objects.offlinemap;

public class OfflineMap {
}
