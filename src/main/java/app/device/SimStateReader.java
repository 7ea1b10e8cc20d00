/*
 * Returns the SIM's operator code when the SIM is ready, and otherwise a text name for the SIM
 * state, both in the same String result. getOperatorForType also supports the network operator,
 * but only the SIM variant is public. Callers must tell an operator code from a state name by its
 * content, for example "SIM_STATE_ABSENT" when no card is present.
 */
package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimStateReader {
    private static String getOperatorForType(Context context, OperatorType operatorType) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        int simState = telephonyManager.getSimState();

        if (simState == TelephonyManager.SIM_STATE_READY) {
            // The enum constants are compared directly; their int type values are not consulted
            // here.
            if (operatorType.equals(OperatorType.SIM))
                return telephonyManager.getSimOperator();

            else if (operatorType.equals(OperatorType.NETWORK))
                return telephonyManager.getNetworkOperator();
        }

        return describeSimState(simState);
    }

    public static String getSimOperator(Context context) {
        return getOperatorForType(context, OperatorType.SIM);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String describeSimState(int simState) {
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return "SIM_STATE_ABSENT";

            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return "SIM_STATE_NETWORK_LOCKED";

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return "SIM_STATE_PIN_REQUIRED";

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return "SIM_STATE_PUK_REQUIRED";

            case TelephonyManager.SIM_STATE_READY:
                return "SIM_STATE_READY";

            case TelephonyManager.SIM_STATE_UNKNOWN:
                return "SIM_STATE_UNKNOWN";

            // Any state not listed above, not only a card I/O error, is reported as
            // "SIM_STATE_CARD_IO_ERROR".
            default:
                return "SIM_STATE_CARD_IO_ERROR";
        }
    }

    private enum OperatorType {
        SIM(1), NETWORK(2);

        private int type;

        OperatorType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }
}
