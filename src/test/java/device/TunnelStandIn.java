/*
 * Replaces VpnService.Builder through a Robolectric shadow so the app's tunnel setup runs on a
 * desktop JVM. Each builder gets its own Tunnel record. The shadowed setters append the requested
 * session, addresses, routes, DNS servers and app filters to it as text, and return the real
 * builder so the app's call chains keep working. establish() checks consent through
 * VpnService.prepare, then publishes the record in the static established field for tests to read
 * and returns a file-backed descriptor in the cache directory.
 */
package device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tunnel the system gives a VPN app (VpnService.Builder), which the Robolectric
 * host lacks: its address methods need Android's InetAddress and there is no tun device. The
 * settings are kept as the system would take them; establish() gives nothing to an app without
 * VPN consent, as on a device, else a file standing in for the tun device.
 */
@Implements(VpnService.Builder.class)
public class TunnelStandIn {
    /** What the app asked for when it last established a tunnel. */
    public static volatile Tunnel established;

    public static class Tunnel {
        public String session;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
    }

    /**
     * The builder being shadowed. Each setter returns it, so chained calls stay on the app's own
     * object.
     */
    @RealObject
    private VpnService.Builder builder;
    private final Tunnel tunnel = new Tunnel();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tunnel.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tunnel.addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        tunnel.allowedApps.add(installed(packageName));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        tunnel.disallowedApps.add(installed(packageName));
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // A non-null prepare intent means consent is missing. Then established keeps the previous
        // tunnel, and null is returned.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        established = tunnel;
        // Each establish opens tun0 in the cache directory for writing, which truncates whatever
        // an earlier tunnel wrote.
        return new TunDevice(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0"));
    }

    /**
     * The tun device: a file. It closes its own stream, as Robolectric's close needs reflection
     * into java.io that Java 17 does not open.
     */
    private static class TunDevice extends ParcelFileDescriptor {
        private final FileOutputStream device;

        TunDevice(File file) throws IOException {
            this(new FileOutputStream(file));
        }

        private TunDevice(FileOutputStream device) throws IOException {
            super(device.getFD());
            this.device = device;
        }

        @Override
        public void close() throws IOException {
            // Closing the stream also releases the descriptor handed to the superclass, since both
            // share it.
            device.close();
        }
    }

    private static String installed(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package the Robolectric package manager does not
        // know, as the real builder does for an app that is not installed; otherwise the name is
        // kept unchanged.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return packageName;
    }
}
