package com.zendelix.sdk.objects.category;

public class Icon {
}
