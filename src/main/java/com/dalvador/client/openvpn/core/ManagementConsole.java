package com.dalvador.client.openvpn.core;

import com.dalvador.client.SavvyConnectApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import activation.DeviceActivationManager;
import app.interaction.InteractionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's end of OpenVPN's management interface, one per OpenVPN process. The app listens on a
 * loopback port and OpenVPN connects to it (--management-client). OpenVPN then waits until the app
 * releases its hold (--management-hold), asks for the credentials (--management-query-passwords)
 * and for the tunnel (NEED-OK), and reports its states and byte counts. A pause is a SIGUSR1
 * restart that the app leaves on hold until it may connect again.
 */
public class ManagementConsole implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ManagementConsole.class);
    private static final int BYTECOUNT_INTERVAL_SECS = 2;
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;

    public enum PauseReason {
        noNetwork, userPause, screenOff
    }

    /** Says whether the VPN may connect now (network up, not paused by the user). */
    public interface ConnectedStateSource {
        boolean isConnectAllowed();
    }

    private final LuthNetworkService service;
    private final ServerSocket serverSocket;
    /** Commands are written from this thread, never from the caller's (often the main) thread. */
    private final ExecutorService commandSender = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile ConnectedStateSource connectedStateSource;
    private volatile boolean waitingForRelease;
    private volatile PauseReason lastPauseReason = PauseReason.noNetwork;

    ManagementConsole(LuthNetworkService service) throws IOException {
        this.service = service;
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(CONNECT_TIMEOUT_MILLIS);
    }

    /** The OpenVPN options that make it connect to this console and wait for it. */
    String[] getOpenvpnArgs() {
        return new String[]{"--management", serverSocket.getInetAddress().getHostAddress(),
                Integer.toString(serverSocket.getLocalPort()), "--management-client",
                "--management-hold", "--management-query-passwords"};
    }

    /** Waits for OpenVPN to connect, then handles what it sends until it closes the connection. */
    @Override
    public void run() {
        try (Socket s = serverSocket.accept()) {
            socket = s;
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_TCP_CONNECTED, "");
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                processLine(line);
            }
        } catch (IOException e) {
            StatusLog.logInfo(String.format("management connection ended: '%s'", e.getMessage()));
        } finally {
            socket = null;
            close();
        }
    }

    void close() {
        commandSender.shutdown();
        try {
            serverSocket.close();
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            LOG.warn(String.format("close '%s'", e.getMessage()));
        }
    }

    public void setConnectedStateSource(ConnectedStateSource source) {
        connectedStateSource = source;
    }

    /** Pauses the VPN: OpenVPN restarts and is kept on hold. */
    public void pause(PauseReason reason) {
        lastPauseReason = reason;
        if (waitingForRelease) {
            showPause(reason);
        } else {
            managementCommand("signal SIGUSR1\n");
        }
    }

    /**
     * Lets OpenVPN connect again. A forced resume releases the hold even before OpenVPN is seen to
     * hold (a pause may still be on its way), so it does not stay held.
     */
    public void resume(boolean force) {
        lastPauseReason = PauseReason.noNetwork;
        if (waitingForRelease || force) {
            releaseHold();
        }
    }

    /** A held OpenVPN is released; a running one is told the network changed. */
    public void networkChange(boolean sameNetwork) {
        if (waitingForRelease) {
            releaseHold();
        } else {
            managementCommand(sameNetwork ? "network-change samenetwork\n" : "network-change\n");
        }
    }

    public void updatePauseReason(PauseReason reason) {
        lastPauseReason = reason;
        if (waitingForRelease) {
            showPause(reason);
        }
    }

    /** Asks OpenVPN to exit; false when it is not connected to this console. */
    boolean stop() {
        return managementCommand("signal SIGINT\n");
    }

    private void processLine(String line) {
        LOG.debug(String.format("processLine '%s'", line));
        if (!line.startsWith(">")) {
            // SUCCESS: or ERROR: in answer to a command
            if (line.startsWith("ERROR")) {
                StatusLog.logWarning(line);
            }
            return;
        }
        int colon = line.indexOf(':');
        String type = colon < 0 ? line.substring(1) : line.substring(1, colon);
        String argument = colon < 0 ? "" : line.substring(colon + 1);
        switch (type) {
            case "INFO":
                break;
            case "HOLD":
                processHold();
                break;
            case "PASSWORD":
                processPassword(argument);
                break;
            case "STATE":
                processState(argument);
                break;
            case "BYTECOUNT":
                String[] counts = argument.split(",");
                StatusLog.updateByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                break;
            case "NEED-OK":
                processNeedOk(argument);
                break;
            case "LOG":
                StatusLog.logInfo(argument);
                break;
            case "FATAL":
                StatusLog.logError(argument);
                break;
            default:
                StatusLog.logWarning(String.format("unknown management message '%s'", line));
        }
    }

    private void processHold() {
        ConnectedStateSource source = connectedStateSource;
        if (source == null || source.isConnectAllowed()) {
            releaseHold();
        } else {
            waitingForRelease = true;
            showPause(lastPauseReason);
        }
    }

    private void releaseHold() {
        waitingForRelease = false;
        managementCommand("state on\nbytecount " + BYTECOUNT_INTERVAL_SECS + "\nhold release\n");
    }

    /** No network shows as such; the other reasons show as paused. */
    private void showPause(PauseReason reason) {
        if (reason == PauseReason.noNetwork) {
            LuthNetworkService.updateState(ConnectionLevel.LEVEL_NONETWORK, "NONETWORK", "");
        } else {
            LuthNetworkService.updateState(ConnectionLevel.LEVEL_VPNPAUSED, reason == PauseReason.userPause ? "USERPAUSE" : "SCREENOFF", "");
        }
    }

    /** "Need 'Auth' username/password", or "Verification Failed: 'Auth'" after a refusal. */
    private void processPassword(String argument) {
        if (argument.startsWith("Verification Failed")) {
            LuthNetworkService.updateState(ConnectionLevel.LEVEL_AUTH_FAILED, "AUTH_FAILED", argument);
            return;
        }
        int start = argument.indexOf('\'');
        String type = argument.substring(start + 1, argument.indexOf('\'', start + 1));
        managementCommand(String.format("username '%s' %s\npassword '%s' %s\n",
                type, quote(DeviceActivationManager.getVpnUsername()),
                type, quote(DeviceActivationManager.getVpnPassword())));
    }

    /** "time,NAME,description,local IP,remote IP,..." */
    private void processState(String argument) {
        String[] fields = argument.split(",", -1);
        String state = fields[1];
        String description = fields.length > 2 ? fields[2] : "";
        ConnectionLevel level = StatusLog.getLevel(state);
        if (level == ConnectionLevel.LEVEL_CONNECTED) {
            SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_INIT_SEQUENCE_DONE, "");
        }
        LuthNetworkService.updateState(level, state, description);
    }

    /** "Need 'IFCONFIG' confirmation MSG:10.8.0.2 255.255.255.0 1500 subnet" and the like. */
    private void processNeedOk(String argument) {
        int start = argument.indexOf('\'');
        String needed = argument.substring(start + 1, argument.indexOf('\'', start + 1));
        int message = argument.indexOf("MSG:");
        String[] values = message < 0 ? new String[0] : argument.substring(message + 4).trim().split(" ");
        String response = "ok";
        switch (needed) {
            case "IFCONFIG":
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_IFCONFIG_REQUESTED, "");
                service.setLocalAddress(values[0], CidrAddress.netmaskToPrefixLength(values[1]));
                break;
            case "ROUTE":
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_ROUTE_REQUESTED, "");
                service.addRoute(new CidrAddress(values[0], values[1]));
                break;
            case "DNSSERVER":
                service.addDnsServer(values[0]);
                break;
            case "OPENTUN":
                SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.OPENVPN_OPENTUN_REQUESTED, "");
                if (!service.openTun()) {
                    response = "cancel";
                }
                break;
            default:
                StatusLog.logWarning(String.format("confirming unknown NEED-OK '%s'", needed));
        }
        managementCommand(String.format("needok '%s' %s\n", needed, response));
    }

    /** OpenVPN's quoting: double quotes, with backslash before a double quote or backslash. */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The first word only: the commands may hold the credentials. */
    private static String commandName(String command) {
        return command.split("[ \n]", 2)[0];
    }

    private boolean managementCommand(String command) {
        Socket s = socket;
        if (s == null) {
            LOG.info(String.format("managementCommand no OpenVPN connected, dropping '%s'", commandName(command)));
            return false;
        }
        try {
            commandSender.execute(() -> {
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(command.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    LOG.warn(String.format("managementCommand unable to send '%s': '%s'", commandName(command), e.getMessage()));
                }
            });
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }
}
