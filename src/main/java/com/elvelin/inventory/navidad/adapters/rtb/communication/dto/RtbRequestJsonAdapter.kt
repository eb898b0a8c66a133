/*
 * Converts RtbRequest objects to and from JSON objects, mapping twenty short JSON keys such as
 * "tmax" and "imp" to the class's properties. fromJson matches each key by its index in options
 * and decodes the value with one of six shared delegate adapters. It also clears that key's bit in
 * mask. Afterwards the mask decides the constructor: the plain one when every key was present,
 * otherwise a cached constructor found by reflection that applies defaults. toJson writes all
 * twenty keys back in a fixed order, and the delegates are resolved once per adapter instance from
 * the Moshi passed in.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only while this object is constructed, to look up the delegate
 * adapters held in the fields below; every later call reuses those adapters.
 */
class RtbRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RtbRequest>() {
    /**
     * The position of each key here is the index selectName returns, so "id" lands in branch 0 and
     * "bapp" in branch 19. Inserting or reordering a key would shift every later branch and mask
     * bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "test",
        "tmax",
        "app",
        "device",
        "ext",
        "imp",
        "user",
        "regs",
        "source",
        "site",
        "at",
        "wseat",
        "bseat",
        "allimps",
        "cur",
        "wlang",
        "bcat",
        "badv",
        "bapp"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "id"
    )

    /**
     * Boxed Int so that an explicit JSON null can be held; this one adapter serves test, tmax, at
     * and allimps.
     */
    private val intAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "test"
    )

    /**
     * Shared by app, user and source, which are typed as read-only maps. deviceMapAdapter serves
     * device, ext, regs and site as mutable maps, and both resolve to the same String-to-Any map
     * type.
     */
    private val appMapAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "app"
    )

    private val deviceMapAdapter: JsonAdapter<MutableMap<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "device"
    )

    private val impressionsAdapter: JsonAdapter<MutableList<Impression>> = moshi.adapter(
        Types.newParameterizedType(
            MutableList::class.java,
            Impression::class.java
        ), emptySet(), "impressions"
    )

    /**
     * Reused for every string set: wseat, bseat, cur, wlang, bcat, badv and bapp.
     */
    private val seatSetAdapter: JsonAdapter<Set<String>> = moshi.adapter(
        Types.newParameterizedType(
            MutableSet::class.java, String::class.java
        ), emptySet(), "seatsWhiteList"
    )

    /**
     * Caches the reflective constructor on the first call that needs it. It is volatile so other
     * threads see the stored reference; a race only means the same lookup runs more than once.
     */
    @Volatile
    private var constructorRef: Constructor<RtbRequest>? = null

    /**
     * Keeps each known key's value in a local and clears its bit in mask; a repeated key
     * overwrites the earlier value and clears the same bit again. No value is checked for null, so
     * an explicit JSON null is kept as null, whereas an absent key leaves its bit set.
     */
    override fun fromJson(reader: JsonReader): RtbRequest {
        var id: String? = null

        var test: Int? = null

        var maxExchangeTimeMillis: Int? = null

        var app: Map<String, Any?>? = null

        var device: MutableMap<String, Any?>? = null

        var extension: MutableMap<String, Any?>? = null

        var impressions: MutableList<Impression>? = null

        var user: Map<String, Any?>? = null

        var regulations: MutableMap<String, Any?>? = null

        var source: Map<String, Any?>? = null

        var site: MutableMap<String, Any?>? = null

        var auctionType: Int? = null

        var seatsWhiteList: Set<String>? = null

        var seatsBlackList: Set<String>? = null

        var allImpressions: Int? = null

        var allowedCurrencies: Set<String>? = null

        var languageWhiteList: Set<String>? = null

        var blockedCategories: Set<String>? = null

        var blockedAdvertisersByDomain: Set<String>? = null

        var blockedApplications: Set<String>? = null

        // One bit per property; a cleared bit marks a property that was present in the JSON.
        var mask = -1

        // Starting from -1, with all 32 bits set, a request with all 20 keys ends at 0xfff00000.
        // One without "test" keeps bit 1 and ends at 0xfff00002.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    mask = mask and 0x1.inv()
                }

                1 -> {
                    test = intAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }

                2 -> {
                    maxExchangeTimeMillis = intAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }

                3 -> {
                    app = appMapAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }

                4 -> {
                    device = deviceMapAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }

                5 -> {
                    extension = deviceMapAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }

                6 -> {
                    impressions = impressionsAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }

                7 -> {
                    user = appMapAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }

                8 -> {
                    regulations = deviceMapAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }

                9 -> {
                    source = appMapAdapter.fromJson(reader)
                    mask = mask and 0x200.inv()
                }

                10 -> {
                    site = deviceMapAdapter.fromJson(reader)
                    mask = mask and 0x400.inv()
                }

                11 -> {
                    auctionType = intAdapter.fromJson(reader)
                    mask = mask and 0x800.inv()
                }

                12 -> {
                    seatsWhiteList = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x1000.inv()
                }

                13 -> {
                    seatsBlackList = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x2000.inv()
                }

                14 -> {
                    allImpressions = intAdapter.fromJson(reader)
                    mask = mask and 0x4000.inv()
                }

                15 -> {
                    allowedCurrencies = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x8000.inv()
                }

                16 -> {
                    languageWhiteList = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x10000.inv()
                }

                17 -> {
                    blockedCategories = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x20000.inv()
                }

                18 -> {
                    blockedAdvertisersByDomain = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x40000.inv()
                }

                19 -> {
                    blockedApplications = seatSetAdapter.fromJson(reader)
                    mask = mask and 0x80000.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: selectName leaves an unmatched name unread, so
                    // skipName consumes it and skipValue then discards its value, including any
                    // nested object or array.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bits 0 to 19 are all cleared, so every property came from the JSON and the plain
        // constructor receives each value as read.
        if (mask == 0xfff00000.toInt()) {
            return RtbRequest(
                id = id,
                test = test,
                maxExchangeTimeMillis = maxExchangeTimeMillis,
                app = app,
                device = device,
                extension = extension,
                impressions = impressions,
                user = user,
                regulations = regulations,
                source = source,
                site = site,
                auctionType = auctionType,
                seatsWhiteList = seatsWhiteList,
                seatsBlackList = seatsBlackList,
                allImpressions = allImpressions,
                allowedCurrencies = allowedCurrencies,
                languageWhiteList = languageWhiteList,
                blockedCategories = blockedCategories,
                blockedAdvertisersByDomain = blockedAdvertisersByDomain,
                blockedApplications = blockedApplications
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply.
        val localConstructor: Constructor<RtbRequest> = this.constructorRef
            ?: RtbRequest::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                MutableMap::class.java,
                MutableMap::class.java,
                MutableMap::class.java,
                MutableList::class.java,
                MutableMap::class.java,
                MutableMap::class.java,
                MutableMap::class.java,
                MutableMap::class.java,
                Int::class.javaObjectType,
                MutableSet::class.java,
                MutableSet::class.java,
                Int::class.javaObjectType,
                MutableSet::class.java,
                MutableSet::class.java,
                MutableSet::class.java,
                MutableSet::class.java,
                MutableSet::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Arguments follow the parameter order of the lookup above and end with mask and then null
        // for the marker parameter. The set bits in mask tell the constructor which parameters to
        // replace with their defaults, so the nulls passed for absent keys are not used for those
        // parameters.
        return localConstructor.newInstance(
            id,
            test,
            maxExchangeTimeMillis,
            app,
            device,
            extension,
            impressions,
            user,
            regulations,
            source,
            site,
            auctionType,
            seatsWhiteList,
            seatsBlackList,
            allImpressions,
            allowedCurrencies,
            languageWhiteList,
            blockedCategories,
            blockedAdvertisersByDomain,
            blockedApplications,
            mask,
            null
        )
    }

    /**
     * Writes every property under its JSON key, in the same order as options, through the adapter
     * that reads it. Null properties are handed to those adapters rather than skipped here. A null
     * request throws, so callers with nullable values must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, request: RtbRequest?) {
        if (request == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, request.id)

        writer.name("test")
        intAdapter.toJson(writer, request.test)

        writer.name("tmax")
        intAdapter.toJson(writer, request.maxExchangeTimeMillis)

        writer.name("app")
        appMapAdapter.toJson(writer, request.app)

        writer.name("device")
        deviceMapAdapter.toJson(writer, request.device)

        writer.name("ext")
        deviceMapAdapter.toJson(writer, request.extension)

        writer.name("imp")
        impressionsAdapter.toJson(writer, request.impressions)

        writer.name("user")
        appMapAdapter.toJson(writer, request.user)

        writer.name("regs")
        deviceMapAdapter.toJson(writer, request.regulations)

        writer.name("source")
        appMapAdapter.toJson(writer, request.source)

        writer.name("site")
        deviceMapAdapter.toJson(writer, request.site)

        writer.name("at")
        intAdapter.toJson(writer, request.auctionType)

        writer.name("wseat")
        seatSetAdapter.toJson(writer, request.seatsWhiteList)

        writer.name("bseat")
        seatSetAdapter.toJson(writer, request.seatsBlackList)

        writer.name("allimps")
        intAdapter.toJson(writer, request.allImpressions)

        writer.name("cur")
        seatSetAdapter.toJson(writer, request.allowedCurrencies)

        writer.name("wlang")
        seatSetAdapter.toJson(writer, request.languageWhiteList)

        writer.name("bcat")
        seatSetAdapter.toJson(writer, request.blockedCategories)

        writer.name("badv")
        seatSetAdapter.toJson(writer, request.blockedAdvertisersByDomain)

        writer.name("bapp")
        seatSetAdapter.toJson(writer, request.blockedApplications)
        writer.endObject()
    }

    /**
     * Fixed label returned whenever this adapter is printed.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(RtbRequest)"
    }
}
