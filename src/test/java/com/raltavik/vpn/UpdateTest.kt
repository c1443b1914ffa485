/*
 * Tests the in-app update flow against releases published on the test server: the check and offer,
 * the download, the PackageInstaller session and UpdateReceiver's handling of installer results.
 * publish(code) posts a release with a 300 000-byte size; release 1 counts as not newer and
 * release 2 as newer. Dialogs and toasts are read through Robolectric's shadows, and waitUntil
 * drives the main looper while the network work runs on real threads.
 */
package com.raltavik.vpn

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class UpdateTest {
    private val host = TestHost()
    private val ctx get() = host.context

    @After
    fun tearDown() = host.stop()

    /**
     * The size of 300 000 bytes is what the full download's length is checked against, and what
     * the offer shows as 0.3.
     */
    private fun publish(code: Int) = host.admin(
        "/admin/release",
        JSONObject().put("version_code", code).put("name", "1.$code").put("notes", "Быстрее подключение").put("size", 300_000),
    )

    private fun launch() = host.launch(MainActivity::class.java)
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the body text of an AlertDialog from its android.R.id.message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Sets what the shadow package manager reports for canRequestPackageInstalls.
     */
    private fun canInstall(allowed: Boolean) =
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun cancelledDownloadStopsPartWay() {
        publish(2)
        val release = runBlocking { Updater.check(ctx, false) }!!
        lateinit var job: Job
        runBlocking {
            // launch only queues the child on runBlocking's single thread, so job is assigned
            // before the first progress callback can run and cancel it.
            job = launch { Updater.download(ctx, release) { _, _ -> job.cancel() } }  // «Отмена» at the first progress
            job.join()
        }
        // A file shorter than the full 300 000 bytes shows that the download stopped part way.
        assertTrue(File(ctx.filesDir, "update.apk").length() < 300_000)
    }

    @Test
    fun manualCheckOffersTheReleaseDownloadsItAndHandsItToTheInstaller() {
        canInstall(true)
        publish(2)
        // Marks release 2 as already offered, so the launch shows only the banner, and the manual
        // check below must offer it anyway.
        Updater.shouldOffer(ctx, runBlocking { Updater.check(ctx, false) }!!) // offered once already
        val activity = launch().get()
        host.waitUntil { activity.findViewById<View>(R.id.updateBanner).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.checkUpdateButton).performClick()
        // The checking toast is shown synchronously on the click.
        assertEquals("🔎 Проверяем обновления…", ShadowToast.getTextOfLatestToast())
        host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = latestDialog()
        assertTrue(offer.message(), offer.message().startsWith("Быстрее подключение\n\nОбновление скачается прямо в приложении (0.3 МБ)"))

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // First waits for the installer session to exist.
        host.waitUntil { ctx.packageManager.packageInstaller.allSessions.isNotEmpty() }
        host.waitUntil {
            // idleFor moves the looper clock forward 500 ms per round, so delayed posts run until
            // the dialog closes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            !latestDialog().isShowing
        }
        assertEquals(300_000L, File(activity.filesDir, "update.apk").length())
        val session = ctx.packageManager.packageInstaller.allSessions.single()
        assertEquals(ctx.packageName, session.appPackageName)

        // The installer's answer reaches UpdateReceiver: a failure is shown to the user.
        shadowOf(ctx.packageManager.packageInstaller).setSessionFails(session.sessionId)
        host.waitUntil { VpnStatus.error.value != null }
        assertTrue(VpnStatus.error.value!!.startsWith("Обновление не установилось"))
    }

    @Test
    fun noNewerReleaseOrNoServerGiveTheirToasts() {
        val activity = launch().get()
        // Lets the startup check finish before release 1 is published.
        host.waitUntil { true }
        publish(1)
        activity.findViewById<View>(R.id.checkUpdateButton).performClick()
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "✅ У вас последняя версия" }
        // With only release 1 published, the check returns null.
        assertNull(runBlocking { Updater.check(ctx, true) })
        // With the server stopped, the next manual check fails to connect and shows the
        // no-connection toast.
        host.server.stop()
        activity.findViewById<View>(R.id.checkUpdateButton).performClick()
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "Нет связи с сервером" }
    }

    @Test
    fun silentCheckOffersEachReleaseOnceThenOnlyShowsTheBanner() {
        publish(2)
        val controller = launch()
        host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // After the dismissal, resume runs the check again; the same release is not offered a
        // second time, and only the banner stays.
        latestDialog().dismiss()
        controller.pause().resume()
        host.waitUntil { true }
        assertFalse(latestDialog().isShowing)
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.updateBanner).visibility)
    }

    @Test
    fun withoutInstallPermissionTheSettingsRoundTripResumesTheUpdate() {
        canInstall(false)
        publish(2)
        val controller = launch()
        host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Accepting without install permission brings up an explanation dialog instead of starting
        // the download.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitUntil { true }
        assertTrue(latestDialog().message().startsWith("Чтобы RaltaVik мог обновляться сам"))
        // Accepting the explanation opens the unknown-sources settings screen.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitUntil { true }
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        canInstall(true)
        // Coming back with permission granted resumes the pending update, which creates an
        // installer session.
        controller.pause().resume()
        host.waitUntil { ctx.packageManager.packageInstaller.allSessions.isNotEmpty() }
    }

    @Test
    fun updateReceiverHandlesEachInstallStatusAndThePackageReplaced() {
        val receiver = UpdateReceiver()
        // Builds the installer's status broadcast with the given status code.
        fun status(code: Int) = Intent(UpdateReceiver.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, code)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirm intent carried in EXTRA_INTENT; it is started
        // from a non-activity context, so FLAG_ACTIVITY_NEW_TASK must be set.
        receiver.onReceive(ctx, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Success and a user abort leave the error empty.
        receiver.onReceive(ctx, status(PackageInstaller.STATUS_SUCCESS))
        receiver.onReceive(ctx, status(PackageInstaller.STATUS_FAILURE_ABORTED))
        assertNull(VpnStatus.error.value)
        // Any other failure sets the error to a prefix followed by the installer's status message.
        receiver.onReceive(ctx, status(PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "мало места"))
        assertEquals("Обновление не установилось: мало места", VpnStatus.error.value)

        // A package-replaced broadcast deletes the leftover update.apk and posts a single
        // notification.
        File(ctx.filesDir, "update.apk").writeText("apk")
        receiver.onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertFalse(File(ctx.filesDir, "update.apk").exists())
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("✅ RaltaVik обновлён", posted.extras.getString("android.title"))
    }
}
