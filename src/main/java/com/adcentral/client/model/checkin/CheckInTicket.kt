/*
 * Models a check-in ticket with its store, optional customer, status, creation time and optional
 * taxes.
 */
package com.adcentral.client.model.checkin

import kotlinx.datetime.Instant

enum class CheckInStatus { OPEN, IN_PROGRESS, COMPLETED, CANCELLED }

data class Customer(val id: String)

data class CheckInTicket(
    val storeId: String,
    val uuid: String,
    val customer: Customer?,
    val status: CheckInStatus,
    val createdOn: Instant,
    val taxes: Double?,
)
