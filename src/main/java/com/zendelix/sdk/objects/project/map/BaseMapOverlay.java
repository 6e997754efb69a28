package com.zendelix.sdk.objects.project.map;

public class BaseMapOverlay {
}
