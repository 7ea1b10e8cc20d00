/*
 * Typed reads and writes on one private SharedPreferences file, each logged at DEBUG before and
 * after. A key is either a PreferenceKey, whose getKeyString text is the stored key, or a raw
 * string, so a raw string equal to that text reaches the same entry. Writes use apply, which
 * updates the in-memory copy at once and saves to disk in the background. setValues batches
 * several writes into one apply.
 */
package app.time;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.device.PreferenceKey;

public class PreferenceUtil {

    private static final Logger LOG = LoggerFactory.getLogger(PreferenceUtil.class);

    public static boolean getBoolean(Context context, PreferenceKey enumKey, boolean defaultValue) {
        LOG.debug(String.format("getBoolean enum key START key '%s' default value '%s'", enumKey, defaultValue));
        SharedPreferences prefs = getPreferences(context);
        // A missing key yields defaultValue, while a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        boolean result = prefs.getBoolean(enumKey.getKeyString(), defaultValue);
        LOG.debug(String.format("getBoolean enum key DONE, returning result '%s' for key '%s' default value '%s'", result, enumKey, defaultValue));
        return result;
    }

    public static int getInt(Context context, PreferenceKey enumKey, int defaultValue) {
        LOG.debug(String.format("getInteger enum key START key '%s' default value '%s'", enumKey, defaultValue));
        SharedPreferences prefs = getPreferences(context);
        // The same type rule holds here: an entry written with putLong cannot be read back through
        // getInt.
        int result = prefs.getInt(enumKey.getKeyString(), defaultValue);
        LOG.debug(String.format("getInteger enum key DONE, returning result '%s' for key '%s' default value '%s'", result, enumKey, defaultValue));
        return result;
    }

    public static long getLong(Context context, String stringKey, long defaultValue) {
        LOG.debug(String.format("getLong string key START key '%s' default value '%s'", stringKey, defaultValue));
        SharedPreferences prefs = getPreferences(context);
        // Uses the key text as given, with no PreferenceKey lookup.
        long result = prefs.getLong(stringKey, defaultValue);
        LOG.debug(String.format("getLong string key DONE, returning result '%s' for key '%s' default value '%s'", result, stringKey, defaultValue));
        return result;
    }

    /**
     * Same as the string-key overload, with the key text taken from getKeyString.
     */
    public static long getLong(Context context, PreferenceKey enumKey, long defaultValue) {
        LOG.debug(String.format("getLong enum key START key '%s' default value '%s'", enumKey, defaultValue));
        SharedPreferences prefs = getPreferences(context);
        long result = prefs.getLong(enumKey.getKeyString(), defaultValue);
        LOG.debug(String.format("getLong enum key DONE, returning result '%s' for key '%s' default value '%s'", result, enumKey, defaultValue));
        return result;
    }

    public static String getString(Context context, String stringKey, String defaultValue) {
        LOG.debug(String.format("getString string key START key '%s' default value '%s'", stringKey, defaultValue));
        SharedPreferences prefs = getPreferences(context);
        // When the key is absent, this returns defaultValue, which may be null.
        String result = prefs.getString(stringKey, defaultValue);
        LOG.debug(String.format("getString string key DONE, returning result '%s' for key '%s' default value '%s'", result, stringKey, defaultValue));
        return result;
    }

    public static String getString(Context context, PreferenceKey enumKey, String defaultValue) {
        LOG.debug(String.format("getString enum key START key '%s' default value '%s'", enumKey, defaultValue));
        SharedPreferences prefs = getPreferences(context);
        String result = prefs.getString(enumKey.getKeyString(), defaultValue);
        LOG.debug(String.format("getString enum key DONE, returning result '%s' for key '%s' default value '%s'", result, enumKey, defaultValue));
        return result;
    }

    public static void logAllPreferences(Context context) {
        LOG.info("logAllSharedPreferences START");
        SharedPreferences prefs = getPreferences(context);
        Map<String, ?> keyValueMap = prefs.getAll();
        // The TreeMap orders entries by key, so the dump is alphabetical whatever the storage
        // order.
        Map<String, Object> sortedMap = new TreeMap<>(keyValueMap);
        LOG.info(String.format("logAllSharedPreferences dumping %s shared preferences:", sortedMap.size()));
        for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {
            String key = entry.getKey();
            // Each value is printed through toString, so a stored string set appears in its
            // collection form.
            String value = entry.getValue().toString();
            LOG.info(String.format("   Key '%s':  Value '%s'", key, value));
        }
        LOG.info("logAllSharedPreferences DONE");
    }

    public static void removeKey(Context context, PreferenceKey enumKey) {
        LOG.debug(String.format("removeSharedPreferenceKey START key '%s' ", enumKey));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that is not present has no effect, though apply still runs.
        editor.remove(enumKey.getKeyString());
        // apply returns before the disk write, yet a read right after this already sees the key
        // gone, because the in-memory map is updated first.
        editor.apply();
        LOG.debug(String.format("removeSharedPreferenceKey DONE key '%s' ", enumKey));
    }

    public static void setBoolean(Context context, PreferenceKey enumKey, boolean value) {
        LOG.debug(String.format("setBoolean enum key START key '%s' value '%s'", enumKey, value));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A later getBoolean on this key returns the new value even before the background save
        // finishes.
        editor.putBoolean(enumKey.getKeyString(), value);
        editor.apply();
        LOG.debug(String.format("setBoolean enum key DONE, for key '%s' value '%s'", enumKey, value));
    }

    public static void setInt(Context context, PreferenceKey enumKey, int value) {
        LOG.debug(String.format("setInteger enum key START key '%s' value '%s'", enumKey, value));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The value is stored as an int, so a later getLong on this key throws ClassCastException.
        editor.putInt(enumKey.getKeyString(), value);
        editor.apply();
        LOG.debug(String.format("setInteger enum key DONE, for key '%s' value '%s'", enumKey, value));
    }

    public static void setLong(Context context, String stringKey, long value) {
        LOG.debug(String.format("setLong string key START key '%s' value '%s'", stringKey, value));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(stringKey, value);
        editor.apply();
        LOG.debug(String.format("setLong string key DONE, for key '%s' value '%s'", stringKey, value));
    }

    public static void setLong(Context context, PreferenceKey enumKey, long value) {
        LOG.debug(String.format("setLong enum key START key '%s' value '%s'", enumKey, value));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(enumKey.getKeyString(), value);
        editor.apply();
        LOG.debug(String.format("setLong enum key DONE, for key '%s' value '%s'", enumKey, value));
    }

    public static void setString(Context context, String stringKey, String value) {
        LOG.debug(String.format("setString string key START key '%s' value '%s'", stringKey, value));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null to putString removes the key instead of storing a null value.
        editor.putString(stringKey, value);
        editor.apply();
        LOG.debug(String.format("setString string key DONE, for key '%s' value '%s'", stringKey, value));
    }

    public static void setString(Context context, PreferenceKey enumKey, String value) {
        LOG.debug(String.format("setString enum key START key '%s' value '%s'", enumKey, value));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(enumKey.getKeyString(), value);
        editor.apply();
        LOG.debug(String.format("setString enum key DONE, for key '%s' value '%s'", enumKey, value));
    }

    /**
     * Call this to write multiple values to shared prefs; a null value removes the key.
     */
    @SafeVarargs
    public static void setValues(Context context, Pair<PreferenceKey, Object>... keyValues) {
        // keyValues is the varargs array; with no pairs, the editor applies no changes.
        LOG.debug(String.format("setValues START writing %s keys", keyValues.length));
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Edits collect in one editor and are applied together at the end, so the whole batch
        // reaches the in-memory map in one step.
        for (Pair<PreferenceKey, Object> keyValue : keyValues) {
            // A null pair or null key throws NullPointerException before apply runs, so no part of
            // the batch is saved.
            PreferenceKey key = keyValue.first;
            Object value = keyValue.second;
            LOG.debug(String.format("setValues writing key '%s' value '%s'", key, value));
            // The boxed type picks the put method. Pair.create(key, 5) stores an int and
            // Pair.create(key, 5L) stores a long, and only the matching getter reads each back.
            // Values of any other type, such as Double, are passed over and not written.
            if (value == null) {
                // A null value removes the key, just as removeKey does.
                editor.remove(key.getKeyString());
            } else if (value instanceof Integer) {
                editor.putInt(key.getKeyString(), (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key.getKeyString(), (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key.getKeyString(), (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key.getKeyString(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key.getKeyString(), (Float) value);
            }
        }
        editor.apply();
        LOG.debug(String.format("setValues DONE writing %s keys", keyValues.length));
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every method opens this same named file in MODE_PRIVATE, so they all share one store
        // that only this app can read.
        return context.getSharedPreferences("LuthSharedPrefs", Context.MODE_PRIVATE);
    }

}
