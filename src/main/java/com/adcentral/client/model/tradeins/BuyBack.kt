package com.adcentral.client.model.tradeins

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

enum class Grade { A, B, C, D }

enum class DeviceStatus { IN_STOCK, RESERVED, SOLD }

enum class PaymentStatus { NOT_PAID, PAID }

/**
 * Any field may be null; a missing price, or no cost control at all, exports as a dash.
 */
data class CostControl(
    val price: Double?,
    val deviceCost: Double?,
    val shippingCost: Double?,
    val soldFor: Double?,
    val dateOfArrival: Instant?,
    val dateOfSale: Instant?,
)

data class AdditionalCost(val cost: Double)

data class Store(val name: String, val email: String)

/**
 * The trade-in export adds additionalCosts to deviceCost and shippingCost for its cost column: 100
 * + 10 + 5 + 5 gives 120.00.
 */
data class BuyBack(
    val deviceManufacturer: String,
    val deviceModel: String,
    val color: String,
    val carrierStatus: String,
    val imei: String,
    val grade: Grade?,
    val imeiStatus: String?,
    /** The device's content report as the GSM service returned it. */
    val prolog: JsonElement?,
    val costControl: CostControl?,
    val additionalCosts: List<AdditionalCost>,
    val deviceStatus: DeviceStatus,
    val paymentStatus: PaymentStatus,
    val store: Store?,
    val createdAt: Instant,
)

/** The label that the exports show for a device's stock status. */
fun getTranslation(status: DeviceStatus): String = when (status) {
    /**
     * These labels appear as-is in the trade-in export rows, so changing one changes every export
     * that shows it.
     */
    DeviceStatus.IN_STOCK -> "In stock"
    DeviceStatus.RESERVED -> "Reserved"
    DeviceStatus.SOLD -> "Sold"
}

/** The label that the exports show for a trade-in's payment status. */
fun getTranslation(status: PaymentStatus): String = when (status) {
    PaymentStatus.NOT_PAID -> "Not paid"
    PaymentStatus.PAID -> "Paid"
}
