package cl.ixlarix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.NetworkType
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PanelApiStandIn

@RunWith(RobolectricTestRunner::class)
class ExpiryCheckTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, because the TemporaryFolder rule creates its directory only once the test has started.
     */
    private val clients by lazy { folder.newFile("clients.csv") }
    private var api: PanelApiStandIn? = null
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The worker's notifications are expected only while this permission is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        api?.close()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    /** Clients expiring the given numbers of days from today. */
    private fun writeClients(vararg days: Long) =
        clients.writeText(days.mapIndexed { i, d -> "cliente$i,${LocalDate.now().plusDays(d)}" }.joinToString("\n"))

    /** Points the panel's host at the stand-in: a setting of this run, as the JVM's https proxy. */
    private fun startApi(unavailable: Set<String> = emptySet()): PanelApiStandIn {
        val started = PanelApiStandIn(clients, unavailable = unavailable).start()
        api = started
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", started.port.toString())
        return started
    }

    private fun runWorker(slotHour: Int? = 10): Result {
        val builder = TestListenableWorkerBuilder<DailyExpiryCheckWorker>(context)
        // A null slotHour leaves the input data empty, which slotNames expects to be recorded like
        // an unlisted hour.
        slotHour?.let { builder.setInputData(workDataOf(DailyExpiryCheckWorker.KEY_SLOT_HOUR to it)) }
        return runBlocking { builder.build().doWork() }
    }

    @Test
    fun schedulesTwoDailyConnectedChecksOnce() {
        ExpiryNotificationScheduler.schedule(context)
        // Called twice to show that each slot's unique work keeps a single entry.
        ExpiryNotificationScheduler.schedule(context)

        val specs = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
        // Each hour gets its own unique work, named after it, needing a connection, carrying the
        // hour as slot_hour and repeating every 86,400,000 ms (24 hours).
        listOf(10, 19).forEach { hour ->
            val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("daily_expiry_check_$hour").get()
            assertEquals(1, infos.size)
            assertEquals(NetworkType.CONNECTED, infos[0].constraints.requiredNetworkType)
            val spec = specs.getWorkSpec(infos[0].id.toString())!!
            assertEquals(hour, spec.input.getInt("slot_hour", -1))
            assertEquals(24 * 60 * 60 * 1000L, spec.intervalDuration)
        }
    }

    @Test
    fun notifiesOfClientsExpiringWithinThreeDaysOncePerSlotAndCount() {
        // Offsets of 0, 2, 3, 4 and -1 days: only 0, 2 and 3 fall in the 0 to 3 day window, hence
        // a count of 3.
        writeClients(0, 2, 3, 4, -1)
        val api = startApi()
        CookieManager.getInstance().setCookie("https://vendor-app.example", "PHPSESSID=s1; Path=/; Secure")
        // The session cookie and the last access target come back as the request's cookie and
        // access-target headers.
        SecurityPrefs.setLastAccessTarget(context, AccessTarget.CLIENTES)

        assertEquals(Result.success(), runWorker())
        val posted = notifications.allNotifications.single()
        assertEquals("Clientes por vencer", posted.extras.getString("android.title"))
        assertEquals("Tienes 3 clientes que vencen entre 0 y 3 dias.", posted.extras.getString("android.text"))
        val sent = api.requests.single()
        assertEquals("/clientesCRM/api/mobile/expiring_0_3.php", sent.path)
        assertEquals(SecurityPrefs.getOrCreateDeviceId(context), sent.headers["x-sp-device"])
        assertEquals("clientes", sent.headers["x-sp-access-target"])
        assertEquals("PHPSESSID=s1", sent.headers["cookie"])

        manager.cancelAll()
        // A second run in the same slot with an unchanged count posts nothing, even though the
        // earlier notification was cancelled.
        runWorker()
        assertTrue(notifications.allNotifications.isEmpty())
        writeClients(1)
        // A changed count, now one client one day away, posts again within the same slot.
        runWorker()
        assertEquals("Tienes 1 clientes que vencen entre 0 y 3 dias.", notifications.allNotifications.single().extras.getString("android.text"))

        // Tapping the first notification starts the panel, which loads the clients URL.
        posted.contentIntent.send()
        val opened = launchPanel(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(AccessTarget.CLIENTES.url, shadowOf(opened.web).lastLoadedUrl)
    }

    @Test
    fun workerOutcomesWhenEndpointsFail() {
        writeClients(2, 3)
        val first = "/clientesCRM/api/mobile/expiring_0_3.php"
        // With the clients endpoint failing, the worker tries the second path and still reports
        // the count of 2.
        val api = startApi(unavailable = setOf(first))
        assertEquals(Result.success(), runWorker())
        assertEquals(listOf(first, "/api/mobile/expiring_0_3.php"), api.requests.map { it.path })
        assertEquals("Tienes 2 clientes que vencen entre 0 y 3 dias.", notifications.allNotifications.single().extras.getString("android.text"))
        manager.cancelAll()

        api.close()
        startApi(unavailable = PanelApiStandIn.ENDPOINTS)
        writeClients(0)
        assertEquals(Result.success(), runWorker(19))
        assertTrue(notifications.allNotifications.isEmpty())

        System.setProperty("https.proxyPort", api.port.toString())
        assertEquals(Result.retry(), runWorker(19))
    }

    @Test
    fun slotNames() {
        val prefs = context.getSharedPreferences("sp_notifications", Context.MODE_PRIVATE)
        writeClients(0)
        startApi()
        // Hours 10 and 19 each record their own slot suffix, while any other hour, or none, is
        // recorded as manual.
        mapOf(10 to "-10", 19 to "-19", 7 to "-manual", null to "-manual").forEach { (hour, slot) ->
            prefs.edit().clear().commit()
            runWorker(hour)
            assertTrue(prefs.getString("last_expiry_slot", "")!!.endsWith(slot))
        }
    }

    @Test
    fun countParsing() {
        // The parser is private, so it is reached by reflection and invoked on the ExpirySqlApi
        // object.
        val parse = ExpirySqlApi::class.java.getDeclaredMethod("parseCountFromJson", String::class.java)
            .apply { isAccessible = true }
        // count_0_3 wins over count, and expiring_0_3 over vencen_0_3. Upper-case keys and spaces
        // around the colon still parse. A quoted "3" is not taken, so count supplies 1. A negative
        // value or no known key gives null.
        val cases = mapOf(
            """{"count":5,"count_0_3":2}""" to 2,
            """{"vencen_0_3":9,"expiring_0_3":4}""" to 4,
            """{"VENCEN_0_3" : 7}""" to 7,
            """{"count_0_3":"3","count":1}""" to 1,
            """{"count_0_3":-2}""" to null,
            """{"ok":false}""" to null,
        )
        cases.forEach { (body, count) -> assertEquals(body, count, parse.invoke(ExpirySqlApi, body)) }
    }
}
