package com.zendelix.sdk.objects.ooi.verbose;

public class Region {
}
