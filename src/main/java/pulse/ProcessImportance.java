package pulse;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a process importance value, its reason code and a readable name looked up from
 * IMPORTANCE_NAMES.
 */
public class ProcessImportance {

    private int importance;

    private int reason;

    private String importanceName;

    // Maps process importance values to their names
    private static final Map<Integer, String> IMPORTANCE_NAMES = new HashMap<>();

    static {
        IMPORTANCE_NAMES.put(400, "CACHED");
        IMPORTANCE_NAMES.put(350, "CANT_SAVE_STATE");
        IMPORTANCE_NAMES.put(500, "EMPTY");
        IMPORTANCE_NAMES.put(100, "FOREGROUND");
        IMPORTANCE_NAMES.put(125, "FOREGROUND_SERVICE");
        IMPORTANCE_NAMES.put(1000, "GONE");
        IMPORTANCE_NAMES.put(230, "PERCEPTIBLE");
        IMPORTANCE_NAMES.put(130, "PERCEPTIBLE_PRE_26");
        IMPORTANCE_NAMES.put(300, "SERVICE");
        IMPORTANCE_NAMES.put(325, "TOP_SLEEPING");
        IMPORTANCE_NAMES.put(150, "TOP_SLEEPING_PRE_28");
        IMPORTANCE_NAMES.put(200, "VISIBLE");
    }

    /**
     * Takes the raw importance value, not a name, and is separate from setImportance. A value
     * missing from the table sets importanceName to null.
     */
    public void setImportanceName(int newImportance) {
        importanceName = IMPORTANCE_NAMES.get(newImportance);
    }

    public void setReason(int newReason) {
        this.reason = newReason;
    }

    public void setImportance(int newImportance) {
        this.importance = newImportance;
    }
}
