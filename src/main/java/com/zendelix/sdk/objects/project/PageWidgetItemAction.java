package com.zendelix.sdk.objects.project;

public interface PageWidgetItemAction {
}
