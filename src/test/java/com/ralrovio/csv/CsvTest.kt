/*
 * Checks the Csv exports, copies and readers against files in a per-test temporary folder. Each
 * export should answer 1 when it writes and 0 when it can't. Calling an export twice on one path
 * must leave the rows once, not twice. Row exports turn a comma or line break inside a value into
 * a space, so "Google, LLC" becomes "Google  LLC", while createCSV quotes such values instead.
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
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours

class CsvTest {

    /**
     * JUnit injects a fresh folder for each test, so files from one test never reach another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Resolves name inside dir. With text, it first creates missing parent folders and writes the
     * text, so one helper both seeds inputs and names outputs.
     */
    private fun file(name: String, text: String? = null) =
        File(dir, name).also { f -> text?.let { f.parentFile.mkdirs(); f.writeText(it) } }

    /**
     * A fixed creation time keeps the date and timestamp columns predictable.
     */
    private val created = Instant.parse("2026-03-04T05:06:07Z")

    /**
     * Builds a sold, unpaid trade-in whose report gives memory 128GB. Only the cost data and the
     * extra costs vary between callers.
     */
    private fun tradeIn(costControl: CostControl?, additionalCosts: List<Double>) = BuyBack(
        "Apple", "iPhone 13", "Blue", "Unlocked", "356789", Grade.A, "Clean",
        Json.parseToJsonElement("""{"memory":"128GB","model":"A2633"}"""), costControl,
        additionalCosts.map { AdditionalCost(it) }, DeviceStatus.SOLD, PaymentStatus.NOT_PAID,
        Store("Shop, Inc", "shop@example.com"), created,
    )

    @Test
    fun `saveCSV copies an existing file and answers 0 for a missing one`() {
        file("a.csv", "x,y\n")
        assertEquals(1, Csv.saveCSV(file("a.csv").path, file("b.csv").path))
        assertEquals("x,y\n", file("b.csv").readText())
        // A missing source answers 0 and must not create the destination.
        assertEquals(0, Csv.saveCSV(file("missing.csv").path, file("c.csv").path))
        assertEquals(false, file("c.csv").exists())
    }

    @Test
    fun `createBatchesCSV writes a row per test`() {
        // The first test holds a comma and a line break. The second has null issues and a null
        // lock status.
        val tests = listOf(
            DeviceBatchTest("Pixel\n7", "Google, LLC", "111", "A", true, "Unlocked"),
            DeviceBatchTest("S21", "Samsung", "222", "B", null, null),
        )
        repeat(2) { assertEquals(1, Csv.createBatchesCSV("", file("batches.csv").path, tests)) }
        // True issues read Yes and null reads No. Lock status Unlocked reads No and null reads
        // Yes.
        assertEquals(
            "Model,Brand,IMEI,Issues,Grading,Locked\nPixel 7,Google  LLC,111,Yes,A,No\nS21,Samsung,222,No,B,Yes\n",
            file("batches.csv").readText(),
        )
    }

    @Test
    fun `createUsersQryCSV numbers the rows and shows the verified flags`() {
        val users = listOf(
            UserAdminQry("Ana", "Lee, Jr", "ana@example.com", "+1", "555", 3, 2, 10, true, false),
            UserAdminQry("Bo", "Kim", "bo@example.com", "+44", "777", 0, 0, 0, false, true),
        )
        repeat(2) { assertEquals(1, Csv.createUsersQryCSV(file("users.csv").path, users)) }
        // Rows are numbered from 1 after the header, and the names join with a space. The flags
        // read Yes or No, email first, then phone.
        assertEquals(
            listOf("1,Ana Lee  Jr,ana@example.com,+1,555,3,2,10,Yes,No", "2,Bo Kim,bo@example.com,+44,777,0,0,0,No,Yes"),
            file("users.csv").readLines().drop(1),
        )
    }

    @Test
    fun `createTradeInsCSV writes costs, profit, days in stock and statuses, and copies the file`() {
        val arrival = Instant.parse("2026-01-01T00:00:00Z")
        val tradeIns = listOf(
            tradeIn(CostControl(200.0, 100.0, 10.0, 150.0, arrival, arrival + 47.hours), listOf(5.0, 5.0))
                .copy(color = "Sierra, Blue"),
            tradeIn(CostControl(null, 100.0, 20.0, 100.0, Clock.System.now() - 3.days - 1.hours, null), listOf()),
        )
        repeat(2) { assertEquals(1, Csv.createTradeInsCSV(file("t.csv").path, file("saved.csv").path, tradeIns)) }
        // The creation date is expected in the system time zone with its commas turned into
        // spaces, so the test builds it the same way.
        val date = java.time.Instant.parse("2026-03-04T05:06:07Z").atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM dd, yyyy | hh:mm a")).replace(",", " ")
        val rest = ",Not paid,Shop  Inc,shop@example.com,$date"
        // Row 1: cost is 100 + 10 + 5 + 5 = 120.00, profit is 150 − 120 = 30.00, and 47 hours
        // count as 1 day. Row 2 has no price, so it shows -, and its profit reads 0.00 even though
        // it sold for 100 against 120. Its days run up to now.
        assertEquals(
            listOf(
                "1,Apple,iPhone 13,Sierra  Blue,A,128GB,Unlocked,356789,Clean,200.00,120.00,150.00,30.00,Sold,1 day$rest",
                "2,Apple,iPhone 13,Blue,A,128GB,Unlocked,356789,Clean,-,120.00,100.00,0.00,Sold,3 days$rest",
            ),
            file("saved.csv").readLines().drop(1),
        )
        val saved = file("saved.csv").readText()
        assertEquals(file("t.csv").readText(), saved)
        // A trade-in that fails partway leaves the saved report as it was.
        val broken = tradeIns[1].copy(prolog = Json.parseToJsonElement("""{"memory":128}"""))
        // The second trade-in's memory is a number, not text, so the export must answer 0 even
        // though the first row is fine.
        assertEquals(0, Csv.createTradeInsCSV(file("t.csv").path, file("saved.csv").path, listOf(tradeIns[0], broken)))
        assertEquals(saved, file("saved.csv").readText())
    }

    @Test
    fun `createTicketsCSV writes a row per ticket`() {
        val ticket = CheckInTicket("store-1", "uuid-1", Customer("c-1"), CheckInStatus.OPEN, created, 1.5)
        repeat(2) { assertEquals(1, Csv.createTicketsCSV(file("k.csv").path, file("ks.csv").path, listOf(ticket))) }
        // The payment column reads NOT_PAID, the time is ISO-8601 in UTC, and taxes get two
        // decimals.
        assertEquals(
            listOf("1,store-1,uuid-1,c-1,NOT_PAID,OPEN,2026-03-04T05:06:07Z,1.50"),
            file("ks.csv").readLines().drop(1),
        )
    }

    @Test
    fun `trade-ins and tickets with their nullable parts missing`() {
        // With no cost control, grade, IMEI status or report, those columns read -. The cost is
        // just the 7.00 extra cost, profit reads 0.00 and days read -.
        val bare = tradeIn(null, listOf(7.0)).copy(grade = null, imeiStatus = null, prolog = null)
        Csv.createTradeInsCSV(file("t.csv").path, file("saved.csv").path, listOf(bare))
        assertEquals(
            "1,Apple,iPhone 13,Blue,-,-,Unlocked,356789,-,-,7.00,-,0.00,Sold,-,Not paid",
            file("saved.csv").readLines()[1].substringBefore(",Shop"),
        )
        val ticket = CheckInTicket("s", "u", null, CheckInStatus.CANCELLED, created, null)
        Csv.createTicketsCSV(file("k.csv").path, file("ks.csv").path, listOf(ticket))
        // A missing customer leaves its column empty rather than writing -.
        assertEquals("1,s,u,,NOT_PAID,CANCELLED", file("ks.csv").readLines()[1].substringBefore(",2026"))
    }

    @Test
    fun `exports answer 0 when their file can't be written`() {
        // The missing folder is never created, so every write to this path fails.
        val path = file("missing/out.csv").path
        assertEquals(0, Csv.createBatchesCSV("", path, listOf()))
        assertEquals(0, Csv.createUsersQryCSV(path, listOf()))
        // Even empty inputs answer 0 here, so the result reflects the write, not the row count.
        assertEquals(0, Csv.createTradeInsCSV(path, file("saved.csv").path, listOf()))
        assertEquals(0, Csv.createTicketsCSV(path, file("saved.csv").path, listOf()))
        assertEquals(0, Csv.createCSV(path, listOf(listOf("a"))))
    }

    @Test
    fun `saveCsvFromResources copies the template from assets of the trimmed path`() {
        file("res/assets/template.csv", "a,b\n")
        // The folder is passed with surrounding spaces and a newline, yet the template must still
        // come from its assets subfolder.
        assertEquals(1, Csv.saveCsvFromResources(" ${dir.path}/res \n", file("out.csv").path, "template.csv"))
        assertEquals("a,b\n", file("out.csv").readText())
    }

    @Test
    fun `saveCsv copies the template from assets on this system`() {
        file("res/assets/template.csv", "a,b\n")
        assertEquals(1, Csv.saveCsv("${dir.path}/res", file("out.csv").path, "template.csv"))
        assertEquals("a,b\n", file("out.csv").readText())
    }

    @Test
    fun `readCsvFile skips the header and returns the mapped rows`() {
        file("in.csv", "name,qty\napple,1\npear,2\n")
        // The header row is dropped, and each remaining row reaches the mapper with its fields
        // indexed by column.
        assertEquals(listOf("apple" to 1, "pear" to 2), Csv.readCsvFile(file("in.csv").path) { it[0] to it[1].toInt() })
    }

    @Test
    fun `readTsvFile skips the header, splits on tabs and turns no-break spaces into spaces`() {
        val bytes = "name\tqty\nred\u00A0apple\t1\npear\t2\n".toByteArray()
        // readTsvFile suspends, so it runs inside runBlocking.
        assertEquals(listOf(listOf("red apple", "1"), listOf("pear", "2")), runBlocking { Csv.readTsvFile(bytes) { it.toList() } })
    }

    @Test
    fun `createCSV quotes values that hold a comma, a quote or a line break`() {
        val rows = listOf(listOf("plain", "a,b", "say \"hi\"", "two\nlines"))
        repeat(2) { assertEquals(1, Csv.createCSV(file("rows.csv").path, rows)) }
        // Quoted fields are wrapped in double quotes and inner quotes are doubled. Plain values
        // stay bare.
        assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\"\n", file("rows.csv").readText())
    }
}
