/*
 * Runs BisonVpnService under Robolectric. ShadowVpnBuilder records the TUN settings and
 * ShadowIfaceTrafficStats supplies the byte counters. connect() builds the service with an
 * ACTION_CONNECT intent carrying the link and delivers one start command synchronously; later
 * commands go to the same instance. The assertions read the shared VpnStatus values, the shadow
 * lists and ConnectivityManager's registered callbacks.
 */
package com.raltavik.vpn

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class VpnServiceTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.stop()

    private fun connect(link: String): ServiceController<BisonVpnService> {
        val intent = Intent(host.context, BisonVpnService::class.java)
            .setAction(BisonVpnService.ACTION_CONNECT).putExtra("vless_link", link)
        // Start id 1 is the first command; the commands sent later use id 2.
        return Robolectric.buildService(BisonVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun connectOpensTheTunFromTheConfigAndDisconnectTearsDown() {
        val grpcReality = "vless://abc@[2001:db8::5]:8443?type=grpc&serviceName=svc&security=reality&pbk=KEY&sid=ab#R"
        // The same TUN settings are expected both for a ws+tls link with a domain host and for a
        // grpc+reality link with an IPv6 host.
        for (link in listOf(TestHost.KEY, grpcReality)) {
            // The shadow lists are static, so they are cleared before the second link's connect.
            ShadowVpnBuilder.reset()
            val controller = connect(link)
            assertEquals(ConnectionState.CONNECTED, VpnStatus.state.value)
            assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnBuilder.addresses)
            assertEquals(listOf("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes)
            assertEquals(listOf("1.1.1.1"), ShadowVpnBuilder.dns)
            val parsed = VlessLink.parse(link)
            assertTrue(VpnStatus.log.value.contains("outbound/vless[proxy]: ${parsed.host}:${parsed.port}"))
            assertTrue(VpnStatus.log.value.contains("startDefaultInterfaceMonitor called"))

            // The disconnect goes as a new command to the same service instance, which then stops
            // itself.
            controller.get().onStartCommand(Intent(BisonVpnService.ACTION_DISCONNECT), 0, 2)
            assertEquals(ConnectionState.DISCONNECTED, VpnStatus.state.value)
            assertTrue(VpnStatus.log.value.contains("sing-box closed"))
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    @Test
    fun aSecondConnectClosesTheRunningCoreAndItsTunFirst() {
        val service = connect(TestHost.KEY).get()
        val riga = "vless://abc@node9.example.net:2053?type=ws&security=tls#Riga"
        service.onStartCommand(Intent(BisonVpnService.ACTION_CONNECT).putExtra("vless_link", riga), 0, 2)
        assertEquals(ConnectionState.CONNECTED, VpnStatus.state.value)
        assertTrue(VpnStatus.log.value.contains("outbound/vless[proxy]: node9.example.net:2053"))
        // Two TUNs were handed out: the first has been closed, so its descriptor is invalid, and
        // the second stays open.
        assertEquals(2, ShadowVpnBuilder.tuns.size)
        assertFalse(ShadowVpnBuilder.tuns[0].fileDescriptor.valid())
        assertTrue(ShadowVpnBuilder.tuns[1].fileDescriptor.valid())
        // The old core's network monitor is closed: only the new core's callback is left.
        assertEquals(1, shadowOf(service.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    @Test
    fun losingOneOfTwoNetworksKeepsTheOtherAsTheDefaultInterface() {
        val cm = host.context.getSystemService(ConnectivityManager::class.java)
        // Registers a network with internet, not-VPN and not-metered capabilities and the given
        // interface name.
        fun network(id: Int, transport: Int, iface: String) = ShadowNetwork.newInstance(id).also {
            shadowOf(cm).addNetwork(it, null)
            shadowOf(cm).setNetworkCapabilities(it, NetworkCapabilities.Builder().addTransportType(transport)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build())
            shadowOf(cm).setLinkProperties(it, LinkProperties().apply { interfaceName = iface })
        }
        // Wi-Fi gets the loopback name so that the expected text can take its index from the JVM's
        // real "lo" interface.
        val wifi = network(100, NetworkCapabilities.TRANSPORT_WIFI, "lo")
        val cellular = network(101, NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet0")
        connect(TestHost.KEY)
        val callback = shadowOf(cm).networkCallbacks.single()
        // The service logs each change of the default interface, so the latest such line is the
        // current choice.
        val defaultInterface = { VpnStatus.log.value.lines().last { it.startsWith("default interface:") } }
        callback.onAvailable(wifi)
        val lo = "default interface: lo#${java.net.NetworkInterface.getByName("lo").index}"
        assertEquals(lo, defaultInterface())

        // Cellular goes while Wi-Fi stays: the core keeps Wi-Fi; with Wi-Fi gone too, it has none.
        shadowOf(cm).removeNetwork(cellular)
        // The network is removed from the shadow before onLost, so the service sees the networks
        // that remain.
        callback.onLost(cellular)
        assertEquals(lo, defaultInterface())
        shadowOf(cm).removeNetwork(wifi)
        callback.onLost(wifi)
        assertEquals("default interface: none", defaultInterface())
    }

    @Test
    fun failingStartReportsItsErrorRemovesTheNotificationAndStops() {
        // establish() now returns null, which the service reports as a missing VPN permission.
        ShadowVpnBuilder.allowed = false
        val service = connect(TestHost.KEY).get()
        assertEquals("VPN permission not granted", VpnStatus.error.value)
        assertEquals(ConnectionState.DISCONNECTED, VpnStatus.state.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        // The foreground notification is gone as well as the service.
        assertEquals(0, service.getSystemService(NotificationManager::class.java).activeNotifications.size)
    }

    @Test
    fun trafficIsPolledEverySecondAsRatesAndSessionTotals() {
        // These values are the baseline at connect time.
        ShadowIfaceTrafficStats.rx = 1_000
        ShadowIfaceTrafficStats.tx = 500
        val service = connect(TestHost.KEY).get()
        ShadowIfaceTrafficStats.rx = 6_000
        ShadowIfaceTrafficStats.tx = 1_500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After one second rx went from 1 000 to 6 000 and tx from 500 to 1 500: rates 5 000 and 1
        // 000, and session totals the same.
        assertEquals(VpnStatus.TrafficStats(5_000, 1_000, 5_000, 1_000), VpnStatus.traffic.value)
        ShadowIfaceTrafficStats.rx = 6_500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // rx rose by another 500 and tx did not change: rates 500 and 0, totals 5 500 and 1 000.
        assertEquals(VpnStatus.TrafficStats(500, 0, 5_500, 1_000), VpnStatus.traffic.value)

        // Revoking the permission tears the tunnel down like a disconnect, and polling stops.
        service.onRevoke()
        assertEquals(ConnectionState.DISCONNECTED, VpnStatus.state.value)
        // Revoking resets the traffic to its default values.
        assertEquals(VpnStatus.TrafficStats(), VpnStatus.traffic.value)
        ShadowIfaceTrafficStats.rx = 9_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After two more seconds with rx changed, the traffic still holds its defaults, which
        // shows that polling has stopped.
        assertEquals(VpnStatus.TrafficStats(), VpnStatus.traffic.value)
    }
}
