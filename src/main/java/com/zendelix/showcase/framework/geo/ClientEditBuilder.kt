package com.zendelix.showcase.framework.geo

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Metrics

/**
 * Changes a tour's client edit state (the editor's own JSON that travels with the tour), e.g. the
 * metrics after the path was routed again; the other members are kept.
 */
class ClientEditBuilder private constructor(private val node: ObjectNode) {

    /**
     * Null removes the member rather than writing a JSON null.
     */
    fun metrics(metrics: Metrics?): ClientEditBuilder {
        if (metrics == null) {
            node.remove("metrics")
        } else {
            // Serialized with the shared mapper, so its settings decide the JSON. This replaces
            // any existing "metrics" member.
            node.set<ObjectNode>("metrics", ObjectMappers.getSharedMapper().valueToTree(metrics))
        }
        return this
    }

    /**
     * Returns the working node itself, so calls on this builder after build still change the
     * returned node.
     */
    fun build(): ObjectNode = node

    companion object {
        /** Starts from a copy of the client edit state, or from an empty one. */
        @JvmStatic
        fun from(clientEdit: ObjectNode?): ClientEditBuilder =
            ClientEditBuilder(clientEdit?.deepCopy() ?: ObjectMappers.getSharedMapper().createObjectNode())
    }
}
