package com.dalvador.client.pulse;

import androidx.annotation.Keep;

/**
 * This class contains runtime memory info state
 * <p>
 */
@Keep
public class MemoryInfoState {
    /**
     * These nine values are copied one-to-one from android.os.Debug.MemoryInfo in
     * PulseReport.finalizeReportForSend. The platform reports them in kilobytes, grouped as dalvik
     * heap, native heap and everything else.
     */
    private int dalvikPrivateDirty;
    private int dalvikPss;
    private int dalvikSharedDirty;

    /**
     * The fields stay 0 until finalizeReportForSend fills them, so a report serialized earlier
     * shows zeros rather than missing values.
     */
    private int nativePrivateDirty;
    private int nativePss;
    private int nativeSharedDirty;

    /**
     * "Other" holds what the platform reports as everything outside the dalvik and native heaps.
     */
    private int otherPrivateDirty;
    private int otherPss;
    private int otherSharedDirty;

    /**
     * Obtain dalvik private dirty size
     *
     * @return Private dirty size
     */
    public int getDalvikPrivateDirty() {
        return dalvikPrivateDirty;
    }

    /**
     * Obtain dalvik PSS size
     *
     * @return PSS size
     */
    public int getDalvikPss() {
        return dalvikPss;
    }

    /**
     * Obtain dalvik shared dirty size
     *
     * @return Shared dirty size
     */
    public int getDalvikSharedDirty() {
        return dalvikSharedDirty;
    }

    /**
     * Obtain native private dirty size
     *
     * @return Private dirty size
     */
    public int getNativePrivateDirty() {
        return nativePrivateDirty;
    }

    /**
     * Obtain native PSS size
     *
     * @return PSS size
     */
    public int getNativePss() {
        return nativePss;
    }

    /**
     * Obtain native shared dirty size
     *
     * @return Shared dirty size
     */
    public int getNativeSharedDirty() {
        return nativeSharedDirty;
    }

    /**
     * Obtain other private dirty size
     *
     * @return Private dirty size
     */
    public int getOtherPrivateDirty() {
        return otherPrivateDirty;
    }

    /**
     * Obtain other PSS size
     *
     * @return PSS size
     */
    public int getOtherPss() {
        return otherPss;
    }

    /**
     * Obtain other shared dirty size
     *
     * @return Shared dirty size
     */
    public int getOtherSharedDirty() {
        return otherSharedDirty;
    }

    /**
     * Set dalvik private dirty size
     *
     * @param size Private dirty size
     */
    public void setDalvikPrivateDirty(int size) {
        // The setters store the value as given, with no range check or unit conversion. Each call
        // overwrites the previous snapshot rather than adding to it.
        dalvikPrivateDirty = size;
    }

    /**
     * Set dalvik PSS size
     *
     * @param size PSS size
     */
    public void setDalvikPss(int size) {
        dalvikPss = size;
    }

    /**
     * Set dalvik shared dirty size
     *
     * @param size shared dirty size
     */
    public void setDalvikSharedDirty(int size) {
        dalvikSharedDirty = size;
    }

    /**
     * Set native private dirty size
     *
     * @param size Private dirty size
     */
    public void setNativePrivateDirty(int size) {
        nativePrivateDirty = size;
    }

    /**
     * Set native Pss size
     *
     * @param size Pss size
     */
    public void setNativePss(int size) {
        nativePss = size;
    }

    /**
     * Set native shared dirty size
     *
     * @param size shared dirty size
     */
    public void setNativeSharedDirty(int size) {
        nativeSharedDirty = size;
    }

    /**
     * Set other private dirty size
     *
     * @param size private dirty size
     */
    public void setOtherPrivateDirty(int size) {
        otherPrivateDirty = size;
    }

    /**
     * Set other pss size
     *
     * @param size pss size
     */
    public void setOtherPss(int size) {
        otherPss = size;
    }

    /**
     * Set other shared dirty size
     *
     * @param size shared dirty size
     */
    public void setOtherSharedDirty(int size) {
        otherSharedDirty = size;
    }
}
