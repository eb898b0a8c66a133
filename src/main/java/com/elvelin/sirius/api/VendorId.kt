package com.elvelin.sirius.api

/** Sirius entity for ad provider SDK identifiers. */
@JvmInline value class VendorId(val value: String)
