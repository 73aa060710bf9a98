/*
 * Runs every Csv export once on sample data, copies one result, and prints each output file. It
 * then reads users.csv back as CSV and a small in-memory table as TSV. The trade-in and ticket
 * exports each take a working path and a saved path, and only the saved files are printed.
 */
package com.ralrovio.csv

import com.adcentral.client.model.checkin.CheckInStatus
import com.adcentral.client.model.checkin.CheckInTicket
import com.adcentral.client.model.checkin.Customer
import com.adcentral.client.model.core.UserAdminQry
import com.adcentral.client.model.tradeins.AdditionalCost
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.CostControl
import com.adcentral.client.model.tradeins.DeviceStatus
import com.adcentral.client.model.tradeins.Grade
import com.adcentral.client.model.tradeins.PaymentStatus
import com.adcentral.client.model.tradeins.Store
import com.ralrovio.checkin.server.model.diagnostic.DeviceBatchTest
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.time.Duration.Companion.days

/** Writes each export into the folder given as the first argument (or a new temporary one) and reads two back. */
suspend fun main(args: Array<String>) {
    // Uses the first argument as the output folder, creating it if needed. With no argument, it
    // uses a fresh temporary folder.
    val dir = args.firstOrNull()?.let { File(it).apply { mkdirs() } } ?: createTempDirectory("csv-example").toFile()
    fun path(name: String) = File(dir, name).path
    val now = Clock.System.now()

    Csv.createBatchesCSV("", path("batches.csv"), listOf(
        DeviceBatchTest("Pixel 7", "Google", "351234567890123", "A", false, "Unlocked"),
        DeviceBatchTest("Galaxy S21", "Samsung", "352345678901234", "B", true, "Locked"),
    ))
    Csv.createUsersQryCSV(path("users.csv"), listOf(
        UserAdminQry("Ana", "Lee", "ana@example.com", "+1", "5550100", 4, 2, 30, true, true),
        UserAdminQry("Bo", "Kim", "bo@example.com", "+44", "7700900", 1, 0, 0, true, false),
    ))
    val store = Store("Downtown Repairs", "downtown@example.com")
    // For the first trade-in, cost should come to 300 + 12.5 + 25 = 337.50 and profit to 450 −
    // 337.50 = 112.50, with 8 days in stock. The second has no grade, report or IMEI status, so
    // those columns read -.
    Csv.createTradeInsCSV(path("tradeins.tmp.csv"), path("tradeins.csv"), listOf(
        BuyBack("Apple", "iPhone 13", "Blue", "Unlocked", "356789012345678", Grade.A, "Clean",
            Json.parseToJsonElement("""{"memory":"128GB"}"""),
            CostControl(420.0, 300.0, 12.5, 450.0, now - 10.days, now - 2.days),
            listOf(AdditionalCost(25.0)), DeviceStatus.SOLD, PaymentStatus.PAID, store, now - 10.days),
        BuyBack("Samsung", "Galaxy A52", "Black", "Locked", "357890123456789", null, null, null,
            null, listOf(), DeviceStatus.IN_STOCK, PaymentStatus.NOT_PAID, store, now),
    ))
    Csv.createTicketsCSV(path("tickets.tmp.csv"), path("tickets.csv"), listOf(
        CheckInTicket("store-1", "7f3c2a", Customer("cust-9"), CheckInStatus.OPEN, now, 3.25),
        CheckInTicket("store-1", "8a4d3b", null, CheckInStatus.COMPLETED, now - 1.days, null),
    ))
    // The note holds a comma, so createCSV writes it quoted.
    Csv.createCSV(path("rows.csv"), listOf(listOf("Item", "Note"), listOf("Charger", "USB-C, 20W")))
    Csv.saveCSV(path("users.csv"), path("users-copy.csv"))

    for (name in listOf("batches.csv", "users.csv", "users-copy.csv", "tradeins.csv", "tickets.csv", "rows.csv")) {
        println("== ${path(name)}\n${File(path(name)).readText()}")
    }

    // Field 0 is the row number, so fields 1 and 2 are the user's name and email.
    val users = Csv.readCsvFile(path("users.csv")) { "${it[1]} <${it[2]}>" }
    println("Read from users.csv: $users")
    // The no-break space comes back as an ordinary space, giving iPhone 13 paired with 420.
    val prices = Csv.readTsvFile("Model\tPrice\niPhone\u00A013\t420\nGalaxy A52\t180\n".toByteArray()) { it[0] to it[1].toInt() }
    println("Read from TSV: $prices")
}
