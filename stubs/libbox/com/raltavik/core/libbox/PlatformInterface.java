// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** What the core asks of the device: the TUN, the networks and the rest of the platform. */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void checkPlatformShell() throws Exception;

    String tailscaleHostname();

    int connectSSHAgent() throws Exception;

    void cancelNotification(String identifier, int typeId);

    void clearDNSCache();

    void closeNeighborMonitor(NeighborUpdateListener listener);

    BridgeSession createBridge(BridgeOptions options);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort);

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    String lookupSFTPServer();

    PlatformUser lookupUser(String username);

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term,
                                  int rows, int cols);

    String readSystemSSHHostKey();

    WIFIState readWIFIState();

    void registerMyInterface(String name);

    void sendNotification(Notification notification);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void triggerNativeCrash();

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    boolean useProcFS();
}
