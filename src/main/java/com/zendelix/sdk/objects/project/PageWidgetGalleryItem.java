package com.zendelix.sdk.objects.project;

public class PageWidgetGalleryItem {
}
