/*
 * Runs the device VPN as a foreground service. A connect intent turns a link into a JSON config
 * and starts the libbox core through a CommandServer. The core then calls back into this class
 * through PlatformInterface to open the TUN, protect its sockets and follow the underlying default
 * network. State reaches the UI through VpnStatus: connection state, errors, a debug log and
 * per-second traffic read from interface counters on the main looper, plus a coroutine loop that
 * checks for service messages. Disconnect, revoke, destroy and failed connects all go through
 * cleanup(), which closes the core before the TUN descriptor; ensureSetup runs once in onCreate,
 * before any connect can build a CommandServer.
 */
package com.raltavik.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.raltavik.core.libbox.BridgeOptions
import com.raltavik.core.libbox.BridgeSession
import com.raltavik.core.libbox.CommandServer
import com.raltavik.core.libbox.CommandServerHandler
import com.raltavik.core.libbox.ConnectionOwner
import com.raltavik.core.libbox.InterfaceUpdateListener
import com.raltavik.core.libbox.Libbox
import com.raltavik.core.libbox.LocalDNSTransport
import com.raltavik.core.libbox.NeighborUpdateListener
import com.raltavik.core.libbox.NetworkInterfaceIterator
import com.raltavik.core.libbox.OverrideOptions
import com.raltavik.core.libbox.PlatformInterface
import com.raltavik.core.libbox.PlatformUser
import com.raltavik.core.libbox.SetupOptions
import com.raltavik.core.libbox.ShellSession
import com.raltavik.core.libbox.StringIterator
import com.raltavik.core.libbox.SystemProxyStatus
import com.raltavik.core.libbox.TunOptions
import com.raltavik.core.libbox.WIFIState

import java.net.NetworkInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves three roles at once: the Android VpnService, the platform callbacks the core uses, and
 * the handler; startVpn passes this instance twice to CommandServer.
 */
class BisonVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Non-null from just before the core starts until cleanup() nulls it, so a later connect or
     * teardown can always find and close a running core.
     */
    private var commandServer: CommandServer? = null
    /**
     * Set by openTun when the TUN is established; cleanup() closes it after the core and then
     * nulls it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Guards Libbox.setup so it runs at most once per service instance, even if ensureSetup is
     * called again.
     */
    private var setupDone = false
    /**
     * Held so the network callback and onLost can report default-interface changes;
     * closeDefaultInterfaceMonitor clears it.
     */
    private var interfaceUpdateListener: InterfaceUpdateListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Both handlers post to the main looper, so stopVpn (via serviceStop) and pollTraffic run on
     * the main thread, like onStartCommand.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val trafficHandler = Handler(Looper.getMainLooper())

    // Background scope for the periodic service-message checks. The job is
    // cancelled in stopTrafficTracking and at the start of the next connect.
    private val messageScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The single running message loop, or null; startMessageChecks replaces it and
     * stopTrafficTracking cancels it.
     */
    private var messageJob: Job? = null

    /**
     * Traffic accounting on the TUN interface.
     *
     * `trafficBaselineRx/Tx` are captured at connect so session usage
     * starts at 0 each time; `trafficLastRx/Tx` hold the previous reading
     * for the per-second rate.
     */
    private var trafficBaselineRx = 0L
    private var trafficBaselineTx = 0L
    private var trafficLastRx = 0L
    private var trafficLastTx = 0L

    /**
     * Reschedules itself after each poll, which forms a chain with a one-second period; only
     * removeCallbacks breaks it. That period makes the deltas in pollTraffic bytes per second.
     */
    private val trafficRunnable: Runnable = object : Runnable {
        override fun run() {
            pollTraffic()
            trafficHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Every 30s, posts live service messages (see Notifier.live) as
     * notifications.
     */
    private fun startMessageChecks() {
        // A reconnect therefore never leaves two loops running side by side.
        messageJob?.cancel()
        messageJob = messageScope.launch {
            // Short delay after connect before the first check.
            delay(3_000)
            // The loop only ends through cancellation; each delay is a suspension point, so a
            // cancel ends it during the current wait.
            while (true) {
                try {
                    Notifier.live(applicationContext)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // clean shutdown on disconnect -- don't report as a failure
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "message check failed", e)
                }
                delay(30_000)
            }
        }
    }

    private fun startTrafficTracking() {
        // A negative result means counters are unavailable, so the baseline falls back to 0; in
        // that case session totals later equal the raw counters.
        val initialRx = TrafficStats.getRxBytes(TUN_IFACE_NAME).takeIf { it >= 0 } ?: 0L
        val initialTx = TrafficStats.getTxBytes(TUN_IFACE_NAME).takeIf { it >= 0 } ?: 0L
        trafficBaselineRx = initialRx
        trafficBaselineTx = initialTx
        trafficLastRx = initialRx
        trafficLastTx = initialTx
        // Starts the reported totals at zero. Example: if the counters read 5,000,000 here, a
        // later reading of 5,200,000 reports totalDown 200,000.
        VpnStatus.resetTraffic()
        // A connect while already connected would otherwise leave a second poller running.
        trafficHandler.removeCallbacks(trafficRunnable)
        trafficHandler.postDelayed(trafficRunnable, 1000L)
    }

    private fun stopTrafficTracking() {
        // Cancels the message loop as well, so every disconnect path that calls this stops both
        // background tasks.
        messageJob?.cancel()
        messageJob = null
        trafficHandler.removeCallbacks(trafficRunnable)
        VpnStatus.resetTraffic()
    }

    private fun pollTraffic() {
        val currentRx = TrafficStats.getRxBytes(TUN_IFACE_NAME)
        val currentTx = TrafficStats.getTxBytes(TUN_IFACE_NAME)
        // negative means the counters are unavailable
        if (currentRx < 0 || currentTx < 0) return

        // A counter that falls below the last reading gives 0 instead of a negative speed.
        // Example: last 10,000, now 14,096, so downSpeed is 4,096 bytes for the past second.
        val deltaRx = (currentRx - trafficLastRx).coerceAtLeast(0L)
        val deltaTx = (currentTx - trafficLastTx).coerceAtLeast(0L)
        trafficLastRx = currentRx
        trafficLastTx = currentTx

        VpnStatus.updateTraffic(
            VpnStatus.TrafficStats(
                downSpeed = deltaRx,
                upSpeed = deltaTx,
                totalDown = currentRx - trafficBaselineRx,
                totalUp = currentTx - trafficBaselineTx,
            )
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per instance, so Libbox is configured before any ACTION_CONNECT arrives.
        ensureSetup()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing. START_NOT_STICKY asks the system not to
        // recreate the service after it is killed.
        when (intent?.action) {
            ACTION_CONNECT -> {
                val vlessLink = intent.getStringExtra(EXTRA_VLESS_LINK)
                if (!vlessLink.isNullOrBlank()) {
                    startVpn(vlessLink)
                } else {
                    // A missing or blank link stops the service before it ever enters the
                    // foreground.
                    VpnStatus.reportError("Пустой ключ")
                    stopSelf()
                }
            }
            ACTION_DISCONNECT -> stopVpn()
        }
        return START_NOT_STICKY
    }

    private fun ensureSetup() {
        if (setupDone) return
        val options = SetupOptions().apply {
            setBasePath(filesDir.absolutePath)
            setWorkingPath(filesDir.absolutePath)
            setTempPath(cacheDir.absolutePath)
            setDebug(true)
        }
        Libbox.setup(options)
        setupDone = true
    }

    private fun startVpn(vlessLink: String) {
        // The log is cleared before parsing, so it shows only this attempt, including any parse
        // failure.
        VpnStatus.update(ConnectionState.CONNECTING)
        VpnStatus.clearLog()
        try {
            val link = VlessLink.parse(vlessLink)
            val configJson = SingBoxConfig.build(link)

            // Goes to the foreground before the core starts; the catch below removes the
            // notification again if anything fails.
            startForeground(NOTIFICATION_ID, buildNotification(link.remark))

            // A session still running (a connect without a disconnect, e.g. switching server) is
            // closed first, its core and its TUN.
            cleanup()
            val server = CommandServer(this, this)
            // Stored before the start, so that cleanup() closes it when startOrReloadService throws.
            commandServer = server
            // Empty OverrideOptions: paths and debug come from the
            // SetupOptions passed to Libbox.setup().
            server.startOrReloadService(configJson, OverrideOptions())

            // CONNECTED is reported and the old error cleared only after startOrReloadService
            // returns without throwing.
            VpnStatus.update(ConnectionState.CONNECTED)
            VpnStatus.reportError(null)
            startTrafficTracking()
            startMessageChecks()
        } catch (e: Exception) {
            // Reached by failures in parsing, building the config, starting the foreground or
            // starting the core; cleanup() copes with commandServer still being null.
            Log.e(TAG, "failed to start VPN", e)
            VpnStatus.reportError(e.message ?: "Не удалось подключиться")
            VpnStatus.update(ConnectionState.DISCONNECTED)
            cleanup()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Shared by the disconnect intent, onRevoke and serviceStop, so all of them end in the same
     * state: stopped polling, closed core and TUN, DISCONNECTED, no notification.
     */
    private fun stopVpn() {
        stopTrafficTracking()
        cleanup()
        VpnStatus.update(ConnectionState.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Each close is wrapped on its own, so one failure still lets the next step run. The core
     * service, then the server, then the TUN descriptor are closed in that order. The fields are
     * nulled, so a second call finds nothing to close.
     */
    private fun cleanup() {
        try {
            commandServer?.closeService()
        } catch (e: Exception) {
            Log.w(TAG, "closeService error", e)
        }
        try {
            commandServer?.close()
        } catch (e: Exception) {
            Log.w(TAG, "close error", e)
        }
        commandServer = null
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.w(TAG, "tun close error", e)
        }
        vpnInterface = null
    }

    override fun onDestroy() {
        // Runs again even after stopVpn; the repeated removals and the null fields make the second
        // pass do nothing.
        stopTrafficTracking()
        cleanup()
        VpnStatus.update(ConnectionState.DISCONNECTED)
        super.onDestroy()
    }

    override fun onRevoke() {
        // Called when the system takes the VPN away, such as when the user revokes it or another
        // VPN starts; it tears down like a normal disconnect.
        stopVpn()
        super.onRevoke()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions post to CHANNEL_ID without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(serverName: String?): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the ongoing notification opens MainActivity; FLAG_IMMUTABLE keeps the wrapped
        // intent from being changed by the receiver.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_connected))
            .setContentText(serverName)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    // PlatformInterface

    override fun openTun(options: TunOptions): Int {
        // VpnService.Builder. An MTU of 0 or less from the core falls back to 1500.
        val builder = Builder()
        val mtu = options.getMTU()
        builder.setMtu(if (mtu > 0) mtu.toInt() else 1500)
        builder.setSession("RaltaVik")

        val inet4Address = options.getInet4Address()
        while (inet4Address.hasNext()) {
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6Address = options.getInet6Address()
        while (inet6Address.hasNext()) {
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // Without autoRoute, the TUN gets only its addresses: no routes and no DNS servers are
        // added.
        if (options.getAutoRoute()) {
            val inet4RouteAddress = options.getInet4RouteAddress()
            // An empty route list means a default route for the whole address family; the IPv6
            // block below does the same with "::"/0.
            if (!inet4RouteAddress.hasNext()) {
                builder.addRoute("0.0.0.0", 0)
            } else {
                while (inet4RouteAddress.hasNext()) {
                    val prefix = inet4RouteAddress.next()
                    builder.addRoute(prefix.address(), prefix.prefix())
                }
            }
            val inet6RouteAddress = options.getInet6RouteAddress()
            if (!inet6RouteAddress.hasNext()) {
                builder.addRoute("::", 0)
            } else {
                while (inet6RouteAddress.hasNext()) {
                    val prefix = inet6RouteAddress.next()
                    builder.addRoute(prefix.address(), prefix.prefix())
                }
            }

            val dnsServerAddress = options.getDNSServerAddress()
            var hasDns = false
            while (dnsServerAddress.hasNext()) {
                builder.addDnsServer(dnsServerAddress.next())
                hasDns = true
            }
            // If the core gives no DNS server, a fixed address is added.
            if (!hasDns) builder.addDnsServer("1.1.1.1")
        }
        builder.setBlocking(false)

        // establish() returns null when the app is not prepared as the VPN, and that case becomes
        // an exception the core sees.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("VPN permission not granted")
        vpnInterface = descriptor
        // Only the raw int goes to the core; the ParcelFileDescriptor kept in vpnInterface still
        // owns it and closes it in cleanup().
        return descriptor.fd
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Protects the core's socket, so its traffic leaves through the underlying network instead
        // of looping back into the tunnel.
        protect(fd)
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        diag("startDefaultInterfaceMonitor called")
        interfaceUpdateListener = listener
        val cm = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                diag("NetworkCallback.onAvailable (underlying, non-VPN)")
                notifyDefaultInterface(cm, network)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Capability changes, such as metered status, are passed on again for the same
                // network.
                notifyDefaultInterface(cm, network)
            }

            override fun onLost(network: Network) {
                diag("NetworkCallback.onLost (underlying, non-VPN)")
                // Another underlying internet network still up (e.g. Wi-Fi when cellular is lost) takes over.
                val other = cm.allNetworks.firstOrNull { it != network && cm.getNetworkCapabilities(it)?.run {
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) } == true }
                if (other != null) {
                    notifyDefaultInterface(cm, other)
                } else {
                    interfaceUpdateListener?.updateDefaultInterface("", -1, false, false)
                }
            }
        }
        networkCallback = callback
        // NOT_VPN keeps the tunnel itself from being reported as the underlying default network.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(request, callback)
    }

    private fun diag(msg: String) {
        val line = ">>> $msg"
        Log.d(TAG, line)
        VpnStatus.appendLog(line)
    }

    private fun notifyDefaultInterface(cm: ConnectivityManager, network: Network) {
        // Each missing piece returns early without telling the core, so the core keeps its last
        // default interface; diag records why.
        val capabilities = cm.getNetworkCapabilities(network) ?: run {
            diag("notifyDefaultInterface: no capabilities")
            return
        }
        val link = cm.getLinkProperties(network) ?: run {
            diag("notifyDefaultInterface: no link properties")
            return
        }
        val name = link.interfaceName ?: run {
            diag("notifyDefaultInterface: interfaceName is null")
            return
        }
        val index = try {
            NetworkInterface.getByName(name)?.index ?: -1
        } catch (e: Exception) {
            diag("notifyDefaultInterface: index lookup threw ${e.message}")
            -1
        }
        // An index of -1 from the lookup or from an exception means the interface is not reported.
        if (index < 0) {
            diag("notifyDefaultInterface: no index for $name")
            return
        }
        diag("notifyDefaultInterface: calling updateDefaultInterface($name, $index)")
        // Metered networks count as expensive; the last argument is always false here.
        val expensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        interfaceUpdateListener?.updateDefaultInterface(name, index, expensive, false)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Unregisters the stored callback; the listener passed in is not used. A failed unregister
        // is only logged, and the state is cleared anyway.
        val callback = networkCallback
        if (callback != null) {
            try {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                Log.w(TAG, "unregisterNetworkCallback failed", e)
            }
        }
        networkCallback = null
        interfaceUpdateListener = null
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = mutableListOf<com.raltavik.core.libbox.NetworkInterface>()
        val cm = getSystemService(ConnectivityManager::class.java)
        for (network in cm.allNetworks) {
            val capabilities = cm.getNetworkCapabilities(network) ?: continue
            // VPN transports are skipped, so the tunnel never shows up in the list given to the
            // core.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            // libbox interface type: 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other
            val type = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            val link = cm.getLinkProperties(network) ?: continue
            val name = link.interfaceName ?: continue
            val index = try {
                NetworkInterface.getByName(name)?.index ?: -1
            } catch (e: Exception) {
                -1
            }
            if (index < 0) continue
            result.add(com.raltavik.core.libbox.NetworkInterface().apply {
                setIndex(index)
                setName(name)
                setType(type)
                setMTU(link.mtu)
                setAddresses(SimpleStringIterator(link.linkAddresses.map { it.address.hostAddress + "/" + it.prefixLength }))
                setDNSServer(SimpleStringIterator(link.dnsServers.mapNotNull { it.hostAddress }))
                // Only routes that carry a gateway add an entry; mapNotNull drops the rest.
                setGateway(SimpleStringIterator(link.routes.mapNotNull { it.gateway?.hostAddress }))
                setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                setFlags(1)
            })
        }
        diag("getInterfaces: found ${result.size} -> ${result.map { "${it.name}#${it.index}" }.joinToString()}")
        return SimpleNetworkInterfaceIterator(result)
    }

    override fun checkPlatformShell() {
        // Unsupported features either throw, like here and in connectSSHAgent, or return null,
        // false, empty or do nothing, as in the stubs below.
        throw UnsupportedOperationException("not supported")
    }

    override fun tailscaleHostname(): String {
        return ""
    }

    override fun serviceStop() {
        // stopVpn runs on the main thread later, not on the thread that called it.
        mainHandler.post { stopVpn() }
    }

    override fun serviceReload() {}

    override fun getSystemProxyStatus(): SystemProxyStatus {
        return SystemProxyStatus().apply {
            available = false
            enabled = false
        }
    }

    override fun setSystemProxyEnabled(enabled: Boolean) {}

    override fun writeDebugMessage(message: String?) {
        // A null message is logged and appended as an empty line.
        Log.d(TAG, message ?: "")
        VpnStatus.appendLog(message ?: "")
    }

    override fun connectSSHAgent(): Int {
        throw UnsupportedOperationException("not supported")
    }

    override fun cancelNotification(identifier: String?, typeId: Int) {}

    override fun clearDNSCache() {}

    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}

    override fun createBridge(options: BridgeOptions?): BridgeSession? {
        return null
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int
    ): ConnectionOwner? {
        return null
    }

    override fun includeAllNetworks(): Boolean {
        return false
    }

    override fun localDNSTransport(): LocalDNSTransport? {
        return null
    }

    override fun lookupSFTPServer(): String? {
        return null
    }

    override fun lookupUser(username: String?): PlatformUser? {
        return null
    }

    override fun openShellSession(
        user: PlatformUser?,
        command: String?,
        environ: StringIterator?,
        term: String?,
        rows: Int,
        cols: Int
    ): ShellSession? {
        return null
    }

    override fun readSystemSSHHostKey(): String? {
        return null
    }

    override fun readWIFIState(): WIFIState? {
        return null
    }

    override fun registerMyInterface(name: String?) {}

    override fun sendNotification(notification: com.raltavik.core.libbox.Notification?) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}

    override fun triggerNativeCrash() {}

    override fun underNetworkExtension(): Boolean {
        return false
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    override fun usePlatformBridge(): Boolean {
        return false
    }

    override fun usePlatformShell(): Boolean {
        return false
    }

    override fun useProcFS(): Boolean {
        return true
    }

    companion object {
        /**
         * Callers must use these action strings and this extra key in the intents they send to
         * onStartCommand.
         */
        const val ACTION_CONNECT = "com.raltavik.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.raltavik.vpn.DISCONNECT"
        const val EXTRA_VLESS_LINK = "vless_link"
        private const val TAG = "BisonVpnService"
        private const val CHANNEL_ID = "raltavik_vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * The only name used in the TrafficStats queries; openTun does not set this name on the
         * Builder.
         */
        private const val TUN_IFACE_NAME = "tun0"
    }
}
