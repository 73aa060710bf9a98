/*
 * Describes one tested device: its model, maker, id and grading, plus optional issue and
 * carrier-lock results.
 */
package com.ralrovio.checkin.server.model.diagnostic

data class DeviceBatchTest(
    val deviceModel: String,
    val deviceManufacturer: String,
    val deviceId: String,
    val deviceGrading: String,
    val deviceHasIssues: Boolean?,
    val deviceCarrierLockStatus: String?,
)
