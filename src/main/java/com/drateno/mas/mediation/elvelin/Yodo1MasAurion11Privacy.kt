package com.drateno.mas.mediation.elvelin

import com.elvelin.sirius.api.UserConsent
import com.elvelin.sirius.api.Vendor

/**
 * The host's one GDPR consent flag as A11's user consent. It is written in Kotlin because VendorId is an inline value
 * class, which Java cannot build.
 */
internal object Yodo1MasAurion11Privacy {
    /** The host's flag stands for every vendor A11 knows. */
    @JvmStatic
    fun buildGdprUserConsent(consent: Boolean): UserConsent =
        UserConsent(UserConsent.Jurisdiction.GDPR, Vendor.entries.associate { it.vendorId to consent })
}
