/*
 * Writes and reads comma- and tab-separated text files, and copies ready-made CSV files to a
 * destination. Each create method deletes any file at its target path, writes a header line, then
 * appends one line per record with appendText, and reports 1 for success or 0 for failure. The
 * trade-in and ticket writers then copy the finished file to a second path. Free-text fields are
 * flattened by turning commas and newlines into spaces so every row keeps the header's column
 * count; createCSV quotes values instead. The readers skip the first line and pass each remaining
 * line, split into tokens, to a caller-supplied mapper.
 */
package com.ralrovio.csv

import com.adcentral.client.model.checkin.CheckInTicket
import com.adcentral.client.model.core.UserAdminQry
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.getTranslation
import com.ralrovio.checkin.server.model.diagnostic.DeviceBatchTest
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object Csv {

    private val logger = Logger(Csv::class.simpleName!!)

    /**
     * Copies pathOrigin over pathToSave and returns 1 only if the source existed and the copy is
     * then present; a missing source returns 0, and an exception thrown by copyTo is not caught
     * here.
     */
    fun saveCSV(pathOrigin: String, pathToSave: String): Int {

        val fileToSve = File(pathOrigin)
        val savedFile = File(pathToSave)

        if (fileToSve.exists()) {
            fileToSve.copyTo(savedFile, overwrite = true)
            if (savedFile.exists()) {
                return 1
            }
        }
        return 0
    }

    /**
     * Builds a six-column device report at path; resourcesPath is not read by the body.
     */
    fun createBatchesCSV(
        resourcesPath: String,
        path: String,
        batchTests: List<DeviceBatchTest>,
    ): Int {

        val file = File(path)

        // The old file is deleted because every later write appends, so leftover rows would
        // otherwise stay in front of the new ones.
        if (file.exists()) {
            file.delete()
        }

        try {
            file.appendText("Model,Brand,IMEI,Issues,Grading,Locked\n")

            for (batchTest in batchTests) {
                // Compared with true so that a null flag is written as "No".
                val hasIssues = if (batchTest.deviceHasIssues == true) "Yes" else "No"
                // Only the exact text "Unlocked" gives "No"; any other status, including a
                // different casing, is written as "Yes".
                val isLocked = if (batchTest.deviceCarrierLockStatus == "Unlocked") "No" else "Yes"
                file.appendText(
                    batchTest.deviceModel.replace(",", " ").replace("\n", " ") + "," +
                            batchTest.deviceManufacturer.replace(",", " ").replace("\n", " ") + "," +
                            batchTest.deviceId.replace(",", " ").replace("\n", " ") + "," + hasIssues + "," +
                            batchTest.deviceGrading.replace(",", " ").replace("\n", " ") + "," + isLocked + "\n"
                )
            }

            logger.d { "Batches CSV Created" }
        } catch (e: Throwable) {
            logger.d(e) { "Error Creating Batches CSV" }
            // Any failure after deletion may leave a partly written file behind, but the caller
            // still gets 0.
            return 0
        }

        return if (file.exists()) 1 else 0
    }

    /**
     * Writes one numbered row per user, with numbering starting at 1 from the list position.
     */
    fun createUsersQryCSV(
        path: String,
        users: List<UserAdminQry>,
    ): Int {

        val file = File(path)

        if (file.exists()) {
            file.delete()
        }

        try {
            file.appendText("#,Name,Email,Phone Country Code,Phone Number,Total CheckIns,Total Diagnostics,AdCentral Coins Available,Email Verified, Phone Verified\n")

            for ((index, user) in users.withIndex()) {
                // First and last name share a single Name column joined by a space; newlines in
                // the last name are removed rather than turned into spaces, and the last field
                // carries the row's line break.
                file.appendText(
                    "${index + 1}," +
                            "${user.firstName.replace(",", " ").replace("\n", " ")} ${
                                user.lastName.replace(",", " ").replace(
                                    "\n", ""
                                )
                            }," +
                            "${user.email.replace(",", " ").replace("\n", " ")}," +
                            "${user.phoneCode.replace(",", " ").replace("\n", " ")}," +
                            "${user.phoneNumber.replace(",", " ").replace("\n", " ")}," +
                            "${user.totalCheckIns.toString().replace("\n", " ")}," +
                            "${user.totalBatches.toString().replace("\n", " ")}," +
                            "${user.credits.toString().replace("\n", " ")}," +
                            "${if (user.isEmailVerified) "Yes" else "No"}," +
                            "${if (user.isPhoneVerified) "Yes\n" else "No\n"}"
                )
            }

            logger.d { "User CSV Created" }
        } catch (e: Throwable) {
            logger.d(e) { "Error Creating User CSV" }
            return 0
        }

        return if (file.exists()) 1 else 0
    }

    /**
     * Always two decimals, rounded, for example 2.5 gives "2.50" and 3.456 gives "3.46", using the
     * default locale's number format.
     */
    fun Double.format2Decimals(): String = "%.2f".format(this)

    /**
     * Renders the instant in the machine's default time zone as abbreviated month, day, year, a
     * bar, then 12-hour time with an AM/PM marker; the comma in this pattern is why the trade-in
     * writer replaces commas afterward.
     */
    fun Instant.formatLongV2(): String {
        val javaInstant = toJavaInstant()
        val zone = ZoneId.systemDefault()
        return javaInstant.atZone(zone)
            .format(DateTimeFormatter.ofPattern("MMM dd, yyyy | hh:mm a"))
    }

    /**
     * Writes the trade-in report to path, then copies it to pathToSave, so 1 means both files
     * exist.
     */
    fun createTradeInsCSV(
        path: String,
        pathToSave: String,
        tradeIns: List<BuyBack>,
    ): Int {

        val fileToSve = File(path)
        val savedFile = File(pathToSave)

        if (fileToSve.exists()) {
            fileToSve.delete()
        }

        try {
            fileToSve.appendText("#,Brand,Model,Color,Grade,Capacity,Carrier Lock Status,IMEI,IMEI Status,Set Price,Total Costs,Sold for,Gross Profit,Stock Availability,Days in stock,Payment Status,Store name,Store email, Creation date\n")

            for ((index, tradeIn) in tradeIns.withIndex()) {

                // The capacity column comes from this decoded document's memory field; with no
                // document the column shows "-".
                val prologResponse =
                    tradeIn.prolog?.let { JSON.decodeFromJsonElement<PrologMobileContentResponse>(it) }

                // A missing costControl makes device cost, shipping cost and sale price count as
                // 0.0 in the totals.
                val costControl = tradeIn.costControl
                val deviceCost = costControl?.deviceCost ?: 0.0
                val shippingCost = costControl?.shippingCost ?: 0.0

                var additionalCosts = 0.0
                tradeIn.additionalCosts.forEach { additionalCost ->
                    additionalCosts += additionalCost.cost
                }

                // For example device 60.0, shipping 10.0 and extra costs 5.0 and 5.0 give costs of
                // 80.0.
                val costs = deviceCost + shippingCost + additionalCosts

                val soldFor = costControl?.soldFor ?: 0.0

                // Profit is clamped at zero: sold for 100.0 against costs 80.0 gives 20.00, but an
                // unsold item with 0.0 against 80.0 writes 0.00, not a loss.
                var profit = soldFor - costs
                if (profit <= 0.0) {
                    profit = 0.0
                }

                val arrivalDate = costControl?.dateOfArrival
                val saleDate = costControl?.dateOfSale

                // Days in stock: until sale, or until now if not sold yet
                val days = if (costControl != null && arrivalDate != null) {

                    // Without a sale date the count keeps running against the current clock, so
                    // the same record gives a larger value on a later export.
                    val timeInStock = if (saleDate != null) {
                        saleDate - arrivalDate
                    } else {
                        Clock.System.now() - arrivalDate
                    }
                    // The Kotlin duration is converted to java.time.Duration, whose toDays drops
                    // the remainder, so 36 hours gives 1 and 23 hours gives 0.
                    timeInStock.toComponents { seconds, nanoseconds ->
                        Duration.ofSeconds(seconds, nanoseconds.toLong())
                    }.toDays()
                } else {
                    0L
                }

                fileToSve.appendText(
                    "${index + 1}," +
                            "${tradeIn.deviceManufacturer.replace(",", " ").replace("\n", " ")}," +
                            "${tradeIn.deviceModel.replace(",", " ").replace("\n", " ")}," +
                            "${tradeIn.color.replace(",", " ").replace("\n", " ")}," +
                            "${tradeIn.grade?.name ?: "-".replace("\n", " ")}," +
                            "${prologResponse?.memory?.replace(",", " ") ?: "-".replace("\n", " ")}," +
                            "${tradeIn.carrierStatus.replace(",", " ").replace("\n", " ")}," +
                            "${tradeIn.imei.replace(",", " ").replace("\n", " ")}," +
                            "${tradeIn.imeiStatus?.replace(",", " ") ?: "-".replace("\n", " ")}," +
                            "${costControl?.price?.format2Decimals() ?: "-".replace("\n", " ")}," +
                            "${costs.format2Decimals().replace("\n", " ")}," +
                            "${costControl?.soldFor?.format2Decimals() ?: "-".replace("\n", " ")}," +
                            "${profit.format2Decimals().replace("\n", " ")}," +
                            "${getTranslation(tradeIn.deviceStatus).replace("\n", " ")}," +
                            when (days.toInt()) {
                                // Zero covers both under one full day and a missing arrival date,
                                // and both are shown as "-".
                                0 -> "-"
                                1 -> "1 day"
                                else -> "$days days"
                            } +
                            "," + getTranslation(tradeIn.paymentStatus).replace("\n", " ") + "," +
                            "${tradeIn.store?.name?.replace(",", " ")?.replace("\n", " ") ?: "-"}," +
                            "${tradeIn.store?.email?.replace("\n", " ") ?: "-"}," +
                            "${tradeIn.createdAt.formatLongV2().replace(",", " ").replace("\n", " ")}\n"
                )
            }

            logger.d { "TradeIn CSV Created" }
        } catch (e: Throwable) {
            logger.d(e) { "Error Creating TradeIn CSV" }
            return 0
        }

        // The copy runs only after every row is written without an exception.
        if (fileToSve.exists()) {
            fileToSve.copyTo(savedFile, overwrite = true)
            if (savedFile.exists()) {
                return 1
            }
        }
        return 0
    }

    /**
     * Writes one row per check-in ticket to path and copies it to pathToSave, returning 1 when the
     * copy exists.
     */
    fun createTicketsCSV(
        path: String,
        pathToSave: String,
        tickets: List<CheckInTicket>,
    ): Int {
        val fileToSve = File(path)
        val savedFile = File(pathToSave)

        if (fileToSve.exists()) {
            fileToSve.delete()
        }

        try {
            fileToSve.appendText("id, store_id, uuid, customer_id, payment_status, status, created_on, taxes\n")
            for ((index, ticket) in tickets.withIndex()) {
                // The payment status column is written as NOT_PAID for every ticket, and a missing
                // customer or missing taxes leaves that field empty.
                fileToSve.appendText(
                    "${index + 1}," +
                            "${ticket.storeId}," +
                            "${ticket.uuid.replace("\n", " ")}," +
                            "${ticket.customer?.id ?: ""}," +
                            "NOT_PAID," +
                            "${ticket.status.name.replace("\n", " ")}," +
                            "${ticket.createdOn}," +
                            "${ticket.taxes?.format2Decimals() ?: ""}" + "\n"
                )
            }
            logger.d { "Tickets CSV Created" }
        } catch (e: Throwable) {
            logger.d(e) { "Error Creating Tickets CSV" }
            return 0
        }
        if (fileToSve.exists()) {
            fileToSve.copyTo(savedFile, overwrite = true)
            if (savedFile.exists()) {
                return 1
            }
        }
        return 0
    }

    /**
     * Looks for fileName under an assets folder inside the trimmed resourcesPath and copies it
     * over pathToSave.
     */
    fun saveCsvFromResources(
        resourcesPath: String,
        pathToSave: String,
        fileName: String,
    ): Int {

        val processedPath = resourcesPath.trim()

        val fileToSve = File("$processedPath/assets/$fileName")
        val savedFile = File(pathToSave)

        if (fileToSve.exists()) {
            fileToSve.copyTo(savedFile, overwrite = true)
            if (savedFile.exists()) {
                return 1
            }
        }
        return 0
    }

    /**
     * Same copy as saveCsvFromResources, except that on Windows the file is taken straight from
     * resourcesPath without the assets folder.
     */
    fun saveCsv(
        resourcesPath: String,
        pathToSave: String,
        fileName: String,
    ): Int {

        val processedPath = resourcesPath.trim()

        val fileToSve = if (Environment.os == OS.WINDOWS) File("$processedPath/$fileName")
        else File("$processedPath/assets/$fileName")
        val savedFile = File(pathToSave)

        if (fileToSve.exists()) {
            fileToSve.copyTo(savedFile, overwrite = true)
            if (savedFile.exists()) {
                return 1
            }
        }
        return 0
    }

    /**
     * Returns one mapped item per line after the first; an empty file or one with only a header
     * gives an empty list.
     */
    fun <T> readCsvFile(fileName: String, mapper: (Array<String>) -> T): List<T> {

        val path = File(fileName).absolutePath
        val fileReader = FileReader(path, Charsets.UTF_8)
        val bufferedReader = BufferedReader(fileReader)
        val dataList = mutableListOf<T>()

        try {
            // Discards the header line.
            bufferedReader.readLine()
            var line = bufferedReader.readLine()

            while (line != null) {
                // The plain split ignores quoting, so a quoted value holding a comma becomes two
                // tokens, and a trailing comma yields a final empty token.
                val tokens = line.split(",")
                dataList.add(mapper(tokens.toTypedArray()))
                line = bufferedReader.readLine()
            }
        } finally {
            // Closed in finally so the reader is released even when mapper throws; that exception
            // still reaches the caller.
            bufferedReader.close()
        }
        return dataList
    }

    /**
     * Tab-separated counterpart of readCsvFile that reads from memory and lets the mapper suspend.
     */
    suspend fun <T> readTsvFile(byteArray: ByteArray, mapper: suspend (Array<String>) -> T): List<T> {

        val inputStream = ByteArrayInputStream(byteArray)
        val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        val dataList = mutableListOf<T>()

        // Only the blocking reads and the close are moved to the IO dispatcher; mapper runs in the
        // caller's context.
        withContext(Dispatchers.IO) {
            bufferedReader.readLine()
        } //skip header

        var line = withContext(Dispatchers.IO) { bufferedReader.readLine() }

        while (line != null) {
            // Non-breaking spaces become ordinary spaces before splitting on tabs, so tokens need
            // no further cleanup of that character.
            val tokens = line
                .replace("""[\n\xA0]""".toRegex(), " ")
                .split("\t")
            dataList.add(mapper(tokens.toTypedArray()))
            line = withContext(Dispatchers.IO) { bufferedReader.readLine() }
        }
        withContext(Dispatchers.IO) { bufferedReader.close() }
        return dataList
    }

    /**
     * Writes rows exactly as given, with no header added, so a header must be the first row if one
     * is wanted.
     */
    fun createCSV(
        pathToSave: String,
        rows: List<List<String>>,
    ): Int {
        val fileToSve = File(pathToSave)

        if (fileToSve.exists()) {
            fileToSve.delete()
        }

        try {
            // For example a value He said "hi" is written as "He said ""hi""", with the whole
            // field quoted and inner quotes doubled.
            rows.forEach { row ->
                // Quote values containing separators, quotes or line breaks
                val rowColumns = row.joinToString(",") { value ->
                    if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                        "\"${value.replace("\"", "\"\"")}\""
                    } else {
                        value
                    }
                } + "\n"
                fileToSve.appendText(rowColumns)
            }
            // Success is reported as soon as every row is appended, without checking that the file
            // exists afterward.
            return 1
        } catch (e: Throwable) {
            logger.d(e) { "Error Creating CSV" }
        }
        return 0
    }
}
