package com.raltavik.vpn

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class MainScreenTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.stop()

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ).setup().get()

    @Test
    fun launcherStartShowsWelcomeCardWithEveryViewInPlace() {
        val activity = launch()
        val ids = listOf(
            R.id.mainScroll, R.id.backToWelcome, R.id.versionText, R.id.accountButton, R.id.accountCard,
            R.id.accountText, R.id.checkUpdateButton, R.id.updateBanner, R.id.statusText, R.id.trafficView,
            R.id.pulseGrid, R.id.connectButton, R.id.keyInputLayout, R.id.keyInput, R.id.keyReadyBanner,
            R.id.pasteButton, R.id.keyInfoText, R.id.savedKeysScroll, R.id.savedKeysGroup, R.id.openLogButton,
            R.id.welcomeAppButton, R.id.welcomeBuyButton, R.id.welcomeCard, R.id.welcomeHaveKey, R.id.welcomeLogin,
        )
        ids.forEach { assertNotNull(activity.findViewById<View>(it)) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcomeCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.accountCard).visibility)
        assertEquals("версия 1.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
    }
}
