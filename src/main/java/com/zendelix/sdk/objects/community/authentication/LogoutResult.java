/*
 * An empty logout outcome that holds no values.
 */
package com.zendelix.sdk.objects.community.authentication;

public class LogoutResult {
}
