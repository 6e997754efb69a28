package com.zendelix.sdk.objects.ooi.verbose;

public interface OoiDetailedAction {
}
