/*
 * Builds a credentials provider for an unauthenticated Cognito identity: an identity client with
 * anonymous credentials, fixed to one region and pointed at the current environment's endpoint, is
 * handed to the caching provider. The endpoint is read on each call, so a provider made after
 * switching environments uses the new endpoint.
 */
package app.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.dalvador.client.SavvyConnectApplication;

/**
 * Gives the AWS credentials the SNS client signs with: an unauthenticated identity of the app's
 * Cognito identity pool (the SDK's enhanced flow: GetId, then GetCredentialsForIdentity), which the
 * SDK caches on the device. Cognito Identity is reached at the active environment's endpoint.
 */
public class CognitoProvider {
    private static final Regions REGION = Regions.US_EAST_1;
    private static final String IDENTITY_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";

    /**
     * No account id, no role ARNs and no STS client select the enhanced flow on the given client.
     */
    public static CognitoCachingCredentialsProvider getCredentialsProvider() {
        AmazonCognitoIdentityClient identityClient =
                new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        identityClient.setRegion(Region.getRegion(REGION));
        // Set after setRegion so that the environment's endpoint replaces the region's default
        // host.
        identityClient.setEndpoint(
                SavvyConnectApplication.getExecutionEnvironmentManager().getCurrentEnvironment().getCognitoIdentityEndpoint());
        return new CognitoCachingCredentialsProvider(SavvyConnectApplication.getAppContext(),
                null, IDENTITY_POOL_ID, null, null, identityClient, null);
    }
}
