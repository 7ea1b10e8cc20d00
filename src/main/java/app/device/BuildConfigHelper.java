/*
 * Holds fixed build constants for a release build and hands them out through one lazily created
 * shared instance. Callers such as the version accessors reach it through getInstance rather than
 * constructing it themselves.
 */
package app.device;

public class BuildConfigHelper {

    private static BuildConfigHelper instance = null;

    private final boolean DEBUG = false;
    private final String APPLICATION_ID = "com.example.client";
    private final String BUILD_TYPE = "release";
    private final int VERSION_CODE = 110;
    private final String VERSION_NAME = "4.11";
    private final String REVISION = "8935_4_11";

    // The diagnostics screens' own controls (the ODM screen's sampling button, the VPN screen's
    // state labels) are part of this build.
    private final boolean featureEnabled = true;

    public BuildConfigHelper() {
        super();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * public constructor still allows separate instances, and those hold identical constant
     * values.
     */
    public static BuildConfigHelper getInstance() {
        if (instance==null) {
            instance = new BuildConfigHelper();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public boolean isDebug() {
        return DEBUG;
    }

    @SuppressWarnings("unchecked")
    public String getBuildType() {
        return BUILD_TYPE;
    }

    @SuppressWarnings("unchecked")
    public String getRevision() {
        return REVISION;
    }

    @SuppressWarnings("unchecked")
    public int getVersionCode() {
        return VERSION_CODE;
    }

    @SuppressWarnings("unchecked")
    public String getVersionName() {
        return VERSION_NAME;
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    @SuppressWarnings("unchecked")
    public boolean isReleaseBuild() {
        // Compares against the literal "release", so with BUILD_TYPE as set here it returns true.
        // The literal comes first, so a null build type would give false rather than throw.
        return "release".equals(getBuildType());
    }

    @Override
    public String toString() {
        return  "BuildConfigHelper{" +
                "DEBUG=" + DEBUG +
                ", APPLICATION_ID='" + APPLICATION_ID + '\'' +
                ", BUILD_TYPE='" + BUILD_TYPE + '\'' +
                ", VERSION_CODE=" + VERSION_CODE +
                ", VERSION_NAME='" + VERSION_NAME + '\'' +
                ", REVISION='" + REVISION + '\'' +
                '}';
    }
}
