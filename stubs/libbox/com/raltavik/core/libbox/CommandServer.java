// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
// It carries no traffic: it checks the config, opens the TUN through the platform, watches the
// default network when the route asks for it, and logs what it does through the handler.
package com.raltavik.core.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;
    private boolean running;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (Libbox.options == null) throw new Exception("start service: Libbox.setup was not called");
        if (running) closeService();
        JSONObject config = new JSONObject(configContent);
        JSONObject tun = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tun = inbound;
        }
        if (tun == null) throw new Exception("start service: no tun inbound");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("start service: no outbounds");

        TunOptions tunOptions = new TunOptions(tun);
        handler.writeDebugMessage("inbound/tun[" + tun.optString("tag") + "]: " + tunOptions);
        int fd = platform.openTun(tunOptions);
        handler.writeDebugMessage("inbound/tun[" + tun.optString("tag") + "]: started, fd " + fd);
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject out = outbounds.getJSONObject(i);
            String server = out.has("server") ? " " + out.optString("server") + ":" + out.optInt("server_port") : "";
            handler.writeDebugMessage("outbound/" + out.optString("type") + "[" + out.optString("tag") + "]:" + server);
        }
        JSONObject route = config.optJSONObject("route");
        if (route != null && route.optBoolean("auto_detect_interface") && platform.usePlatformAutoDetectInterfaceControl()) {
            monitor = (name, index, expensive, constrained) -> handler.writeDebugMessage(index < 0
                ? "default interface: none"
                : "default interface: " + name + "#" + index + (expensive ? " (metered)" : ""));
            platform.startDefaultInterfaceMonitor(monitor);
        }
        running = true;
        handler.writeDebugMessage("sing-box started");
    }

    public void closeService() throws Exception {
        if (!running) return;
        running = false;
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        handler.writeDebugMessage("sing-box closed");
    }

    public void close() throws Exception {
        closeService();
    }
}
