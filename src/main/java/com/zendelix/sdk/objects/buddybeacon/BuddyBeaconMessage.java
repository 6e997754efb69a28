package com.zendelix.sdk.objects.buddybeacon;

public class BuddyBeaconMessage {
}
