/*
 * A plain data holder that Gson fills from one entry of the environments asset. It has only
 * getters, so an environment never changes after it is read.
 */
package app.environment;

import androidx.annotation.Keep;

/**
 * One set of servers the app can work against, as listed in the environments settings asset.
 */
@Keep
public class ExecutionEnvironment {
    private String name;
    /**
     * Environments that share a type are offered together by
     * ExecutionEnvironments.getEnvironmentNamesOfActiveType.
     */
    private String type;
    private String mobileServiceHost;
    private String vpnServerHost;
    private String odmServerHost;
    private String pulseServerHost;
    private boolean inAppUpdateEnabled;
    private String snsEndpoint;
    private String cognitoIdentityEndpoint;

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

    /** Where the AWS SDK's SNS client sends its calls. */
    public String getSnsEndpoint() {
        return snsEndpoint;
    }

    /** Where the AWS SDK's Cognito Identity client sends its calls. */
    public String getCognitoIdentityEndpoint() {
        return cognitoIdentityEndpoint;
    }
}
