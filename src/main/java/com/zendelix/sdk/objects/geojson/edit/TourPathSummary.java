package com.zendelix.sdk.objects.geojson.edit;

public class TourPathSummary {
}
