package app.vpn;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Receives the VPN connection state from the VPN service and from the status screen, and hands it
 * to whoever observes it. It holds no value until the first state arrives.
 */
public class VpnStatusReceiver {
    private static final MutableLiveData<VpnConnectionState> connectionState = new MutableLiveData<>();

    public static LiveData<VpnConnectionState> getConnectionState() {
        return connectionState;
    }

    /**
     * On the main thread the state is set at once (observers have seen it when this returns);
     * from other threads it is posted to the main thread.
     */
    public static void setConnectionState(VpnConnectionState state) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            connectionState.setValue(state);
        } else {
            connectionState.postValue(state);
        }
    }
}
