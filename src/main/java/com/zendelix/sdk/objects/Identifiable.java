package com.zendelix.sdk.objects;

public class Identifiable {
}
