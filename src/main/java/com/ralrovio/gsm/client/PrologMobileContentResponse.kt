package com.ralrovio.gsm.client

import kotlinx.serialization.Serializable

/**
 * A report without memory decodes to null, and the trade-in export shows a dash.
 */
@Serializable
data class PrologMobileContentResponse(
    /** The device's storage capacity, e.g. "128GB". */
    val memory: String? = null,
)
