/*
 * Describes one OpenVPN client profile and turns it into what the VPN service needs: getConfig
 * renders the option text, buildArgv writes that text to a file and returns the arguments that
 * name it, and getStartServiceIntent carries the whole profile to the service as a Serializable
 * extra. The fields are fixed at construction, so every call renders the same configuration.
 */
package app.vpn;

import android.content.Intent;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.openvpn.core.LuthNetworkService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OpenVPN client settings for one VPN server. The credentials are not part of it: OpenVPN asks
 * for them through its management interface.
 */
public class VpnProfile implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(VpnProfile.class);
    /**
     * One fixed name: each buildArgv overwrites the file the previous call wrote, whatever the
     * profile.
     */
    private static final String CONFIG_FILE_NAME = "android.conf";
    public static final int DEFAULT_PORT = 1194;

    private final String name;
    private final String serverHost;
    private final int serverPort;

    public VpnProfile(String name, String serverHost, int serverPort) {
        this.name = name;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
    }

    public String getName() {
        return name;
    }

    /** The OpenVPN configuration of this profile, one option a line. */
    String getConfig() {
        // The name appears only in a comment line; with host H and the default port the remote
        // line reads "remote H 1194", and auth-user-pass names no file, so no credentials are
        // written here.
        return "# " + name + "\n"
                + "client\n"
                + "dev tun\n"
                + "proto udp\n"
                + "remote " + serverHost + " " + serverPort + "\n"
                + "nobind\n"
                + "persist-tun\n"
                + "auth-user-pass\n"
                + "verb 3\n";
    }

    /**
     * Writes the configuration into the cache directory and returns the OpenVPN arguments that
     * read it; null when it cannot be written.
     */
    public Vector<String> buildArgv(File cacheDir) {
        File configFile = new File(cacheDir, CONFIG_FILE_NAME);
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(getConfig());
        } catch (IOException e) {
            LOG.error(String.format("buildArgv unable to write '%s': '%s'", configFile, e.getMessage()));
            // Null tells the caller there are no arguments to start OpenVPN with.
            return null;
        }
        Vector<String> args = new Vector<>();
        args.add("--config");
        args.add(configFile.getPath());
        return args;
    }

    /** The intent that starts the VPN service with this profile. */
    public Intent getStartServiceIntent() {
        // Being Serializable is what lets putExtra take the whole profile.
        return new Intent(SavvyConnectApplication.getAppContext(), LuthNetworkService.class)
                .putExtra(LuthNetworkService.EXTRA_PROFILE, this);
    }

    @Override
    public String toString() {
        return String.format("%s (%s:%d)", name, serverHost, serverPort);
    }
}
