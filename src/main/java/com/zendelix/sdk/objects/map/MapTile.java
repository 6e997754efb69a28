package com.zendelix.sdk.objects.map;

public class MapTile {
}
