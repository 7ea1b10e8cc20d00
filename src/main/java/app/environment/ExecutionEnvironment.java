package app.environment;

import androidx.annotation.Keep;

/**
 * One set of servers the app can work against, as listed in the environments settings asset.
 */
@Keep
public class ExecutionEnvironment {
    private String name;
    private String type;
    private String mobileServiceHost;
    private String vpnServerHost;
    private String odmServerHost;
    private String pulseServerHost;
    private boolean inAppUpdateEnabled;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMobileServiceHost() {
        return mobileServiceHost;
    }

    public String getVpnServerHost() {
        return vpnServerHost;
    }

    public String getOdmServerHost() {
        return odmServerHost;
    }

    public String getPulseServerHost() {
        return pulseServerHost;
    }

    public boolean isInAppUpdateEnabled() {
        return inAppUpdateEnabled;
    }
}
