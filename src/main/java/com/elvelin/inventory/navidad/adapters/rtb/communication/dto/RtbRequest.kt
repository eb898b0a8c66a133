/*
 * Holds a bid request that Moshi maps to and from JSON, using the keys named in the @Json
 * annotations. Every field is a nullable var, so callers can fold extra data into a request after
 * it is built. Object-like fields are merged recursively through mergeNodes: incoming values win
 * when keys clash, and nested maps are combined instead of replaced. String-set fields are merged
 * as unions. The NodeType and SetType constants pick which field a merge call changes.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter for this class at compile time. Because every field defaults to
 * null, a key missing from the JSON deserializes as null.
 */
@JsonClass(generateAdapter = true)
@Keep
data class RtbRequest(
    var id: String? = null,

    var test: Int? = null,

    @Json(name = "tmax")
    var maxExchangeTimeMillis: Int? = null,

    var app: Map<String, Any?>? = null,

    var device: MutableMap<String, Any?>? = null,

    @Json(name = "ext")
    var extension: MutableMap<String, Any?>? = null,

    @Json(name = "imp")
    var impressions: MutableList<Impression>? = null,

    var user: Map<String, Any?>? = null,

    @Json(name = "regs")
    var regulations: MutableMap<String, Any?>? = null,

    var source: Map<String, Any?>? = null,

    @Json(name = "site")
    var site: MutableMap<String, Any?>? = null,

    @Json(name = "at")
    var auctionType: Int? = null,

    @Json(name = "wseat")
    var seatsWhiteList: Set<String>? = null,

    @Json(name = "bseat")
    var seatsBlackList: Set<String>? = null,

    @Json(name = "allimps")
    var allImpressions: Int? = null,

    @Json(name = "cur")
    var allowedCurrencies: Set<String>? = null,

    @Json(name = "wlang")
    var languageWhiteList: Set<String>? = null,

    @Json(name = "bcat")
    var blockedCategories: Set<String>? = null,

    @Json(name = "badv")
    var blockedAdvertisersByDomain: Set<String>? = null,

    @Json(name = "bapp")
    var blockedApplications: Set<String>? = null
) {

    /**
     * Used to match request fields.
     */
    enum class NodeType(private val systemName: String) {
        APP("app"),
        USER("user"),
        SITE("site"),
        DEVICE("device"),
        SOURCE("source"),
        REGULATIONS("regs"),
        EXTENSIONS("ext"),
    }

    /**
     * Used to match request fields.
     */
    enum class SetType(private val systemName: String) {
        W_SEAT("wseat"),
        B_SEAT("bseat"),
        CUR("cur"),
        W_LANG("wlang"),
        B_CAT("bcat"),
        B_ADV("badv"),
        B_APP("bapp")
    }

    /**
     * Overwrites nodes in [node] with the ones in [newNode] and returns the resulting structure.
     */
    private fun mergeNodes(
        node: MutableMap<String, Any?>?,
        newNode: Map<String, Any?>?
    ): MutableMap<String, Any?>? {
        // The parameter is shadowed so the method can swap in a fresh map when the target holds
        // nothing.
        var node = node
        // If the node is null or empty, create a new one.
        if (node.isNullOrEmpty() && newNode.isNullOrEmpty().not()) {
            node = mutableMapOf()
        }
        newNode?.entries?.forEach {
            // Nested maps are merged key by key. A non-map value already stored under that key
            // counts as empty. For example, {"geo": "x"} merged with {"geo": {"lat": 1}} gives
            // {"geo": {"lat": 1}}.
            if (it.value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val recursiveMap = mergeNodes(
                    (node?.get(it.key) as? Map<String, Any?> ?: emptyMap()).toMutableMap(),
                    it.value as? Map<String, Any?> ?: emptyMap()
                )
                node?.set(it.key, recursiveMap)
                // This skips the plain overwrite below, so the merged child is not replaced by the
                // raw incoming map.
                return@forEach
            }
            // Scalars, lists and nulls overwrite the existing entry. For example, {"a": 1, "b": 2}
            // merged with {"b": 3} gives {"a": 1, "b": 3}.
            node?.set(it.key, it.value)
        }
        return node
    }

    /**
     * Returns the union of both sets. For example, {"USD"} and {"EUR", "USD"} give {"USD", "EUR"}.
     * An empty union returns null, so the field stays absent and is not set to an empty set.
     */
    private fun mergeWith(current: Set<String>?, otherSet: Set<String>?): Set<String>? {
        val set = mutableSetOf<String>()
        set.addAll(current.orEmpty())
        set.addAll(otherSet.orEmpty())
        return if (set.isEmpty()) null else set.toSet()
    }

    /**
     * Extends and mutates a set-like field of the request based on the given [type].
     */
    internal fun mergeWith(type: SetType, newNode: Set<String>?) {
        when (type) {
            SetType.W_SEAT -> seatsWhiteList = mergeWith(seatsWhiteList, newNode)
            SetType.B_SEAT -> seatsBlackList = mergeWith(seatsBlackList, newNode)
            SetType.CUR -> allowedCurrencies = mergeWith(allowedCurrencies, newNode)
            SetType.W_LANG -> languageWhiteList = mergeWith(languageWhiteList, newNode)
            SetType.B_CAT -> blockedCategories = mergeWith(blockedCategories, newNode)
            SetType.B_ADV -> blockedAdvertisersByDomain =
                mergeWith(blockedAdvertisersByDomain, newNode)
            SetType.B_APP -> blockedApplications = mergeWith(blockedApplications, newNode)
        }
    }

    /**
     * Extends and mutates a node-like field of the request based on the given [type].
     */
    internal fun mergeWith(
        type: NodeType,
        newNode: Map<String, Any?>?
    ) {
        when (type) {
            // The current field is copied with toMutableMap before merging. This lets mergeNodes
            // write into fields typed as read-only Map (app, user, source), and any map object the
            // caller passed in directly is left unchanged.
            NodeType.APP -> app = mergeNodes(app?.toMutableMap(), newNode)?.toMutableMap()
            NodeType.USER -> user = mergeNodes(user?.toMutableMap(), newNode)?.toMutableMap()
            NodeType.SITE -> site = mergeNodes(site?.toMutableMap(), newNode)?.toMutableMap()
            NodeType.SOURCE -> source = mergeNodes(source?.toMutableMap(), newNode)?.toMutableMap()
            NodeType.DEVICE -> device = mergeNodes(device?.toMutableMap(), newNode)?.toMutableMap()
            NodeType.REGULATIONS -> regulations =
                mergeNodes(regulations?.toMutableMap(), newNode)?.toMutableMap()
            NodeType.EXTENSIONS -> extension = mergeNodes(extension?.toMutableMap(), newNode)?.toMutableMap()
        }
    }
}
