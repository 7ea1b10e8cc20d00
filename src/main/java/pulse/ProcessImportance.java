/*
 * Stores an Android process importance code, a reason code and a readable label for that
 * importance, taken from a static table keyed by RunningAppProcessInfo constants. The label and
 * the raw code are set by separate calls, so a caller must pass the same value to setImportance
 * and setImportanceName to keep them in step.
 */
package pulse;

import android.app.ActivityManager.RunningAppProcessInfo;

import java.util.HashMap;
import java.util.Map;

public class ProcessImportance {

    private int importance;

    private int reason;

    private String importanceName;

    // Maps process importance values to their names
    private static final Map<Integer, String> IMPORTANCE_NAMES = new HashMap<>();

    static {
        // The table is filled once at class load. If two constants shared a numeric value, the
        // later put would replace the earlier label.
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_CACHED, "CACHED");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE, "CANT_SAVE_STATE");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_EMPTY, "EMPTY");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "FOREGROUND");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE, "FOREGROUND_SERVICE");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_GONE, "GONE");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE, "PERCEPTIBLE");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26, "PERCEPTIBLE_PRE_26");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_SERVICE, "SERVICE");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING, "TOP_SLEEPING");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28, "TOP_SLEEPING_PRE_28");
        IMPORTANCE_NAMES.put(RunningAppProcessInfo.IMPORTANCE_VISIBLE, "VISIBLE");
    }

    public void setImportanceName(int newImportance) {
        // A value not in the table, such as an unlisted importance code, leaves the label null.
        importanceName = IMPORTANCE_NAMES.get(newImportance);
    }

    public void setReason(int newReason) {
        this.reason = newReason;
    }

    public void setImportance(int newImportance) {
        this.importance = newImportance;
    }
}
