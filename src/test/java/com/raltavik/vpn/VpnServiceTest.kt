package com.raltavik.vpn

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class VpnServiceTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.stop()

    private fun connect(link: String): ServiceController<BisonVpnService> {
        val intent = Intent(host.context, BisonVpnService::class.java)
            .setAction(BisonVpnService.ACTION_CONNECT).putExtra("vless_link", link)
        return Robolectric.buildService(BisonVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun connectOpensTheTunFromTheConfigAndDisconnectTearsDown() {
        val grpcReality = "vless://abc@[2001:db8::5]:8443?type=grpc&serviceName=svc&security=reality&pbk=KEY&sid=ab#R"
        for (link in listOf(TestHost.KEY, grpcReality)) {
            ShadowVpnBuilder.reset()
            val controller = connect(link)
            assertEquals(ConnectionState.CONNECTED, VpnStatus.state.value)
            assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.addresses)
            assertEquals(listOf("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes)
            assertEquals(listOf("1.1.1.1"), ShadowVpnBuilder.dns)
            val parsed = VlessLink.parse(link)
            assertTrue(VpnStatus.log.value.contains("outbound/vless[proxy]: ${parsed.host}:${parsed.port}"))
            assertTrue(VpnStatus.log.value.contains("startDefaultInterfaceMonitor called"))

            controller.get().onStartCommand(Intent(BisonVpnService.ACTION_DISCONNECT), 0, 2)
            assertEquals(ConnectionState.DISCONNECTED, VpnStatus.state.value)
            assertTrue(VpnStatus.log.value.contains("sing-box closed"))
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    @Test
    fun failingStartReportsItsErrorRemovesTheNotificationAndStops() {
        ShadowVpnBuilder.allowed = false
        val service = connect(TestHost.KEY).get()
        assertEquals("VPN permission not granted", VpnStatus.error.value)
        assertEquals(ConnectionState.DISCONNECTED, VpnStatus.state.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, service.getSystemService(NotificationManager::class.java).activeNotifications.size)
    }

    @Test
    fun trafficIsPolledEverySecondAsRatesAndSessionTotals() {
        ShadowIfaceTrafficStats.rx = 1_000
        ShadowIfaceTrafficStats.tx = 500
        val service = connect(TestHost.KEY).get()
        ShadowIfaceTrafficStats.rx = 6_000
        ShadowIfaceTrafficStats.tx = 1_500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(VpnStatus.TrafficStats(5_000, 1_000, 5_000, 1_000), VpnStatus.traffic.value)
        ShadowIfaceTrafficStats.rx = 6_500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(VpnStatus.TrafficStats(500, 0, 5_500, 1_000), VpnStatus.traffic.value)

        // Revoking the permission tears the tunnel down like a disconnect, and polling stops.
        service.onRevoke()
        assertEquals(ConnectionState.DISCONNECTED, VpnStatus.state.value)
        assertEquals(VpnStatus.TrafficStats(), VpnStatus.traffic.value)
        ShadowIfaceTrafficStats.rx = 9_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(VpnStatus.TrafficStats(), VpnStatus.traffic.value)
    }
}
