package com.zendelix.sdk.api.util;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ResultsResponse;

/**
 * An API answer read as plain JSON objects.
 */
public class PlainJsonResponse extends ResultsResponse<ObjectNode> {
}
