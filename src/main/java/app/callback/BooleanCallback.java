/*
 * Delivers a single true-or-false outcome to a supplied handler.
 */
package app.callback;

public interface BooleanCallback {

  void onResult(boolean result);

}
