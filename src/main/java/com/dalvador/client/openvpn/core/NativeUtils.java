/*
 * Loads the native library "opvpnutil" when the class is initialized and exposes its JNI calls.
 * Under Robolectric, which is detected by the build fingerprint, the library is skipped and
 * getApiName returns a fixed string instead.
 */
package com.dalvador.client.openvpn.core;

import android.os.Build;

public class NativeUtils {


    static {
        if (!isRobolectric())
            System.loadLibrary("opvpnutil");
    }

    public static String getApiName()
    {
        // Never calls into native code under Robolectric, where the library was not loaded.
        if (isRobolectric())
            return "ROBO";
        else
            return getJNIAPI();
    }

    public static boolean isRobolectric()
    {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    public static native String[] getIfconfig();


    private static native String getJNIAPI();
    static native void jniclose(int fdint);

    public static final int bufferSizes[] = new int[] {16,64,256,1024,8192,16384};
}
