/*
 * Checks that throw at once. checkNotNull returns its argument or throws a NullPointerException
 * with no message, and checkState formats its message only when the check fails.
 */
package app.tostring;

public final class Preconditions {
  public static <T> T checkNotNull(T argument) {
    if (argument == null) {
      throw new NullPointerException();
    }
    return argument;
  }

  public static void checkState(boolean expression, String errorMessageTemplate, Object errorMessageArg) {
    if (!expression) {
      throw new IllegalStateException(MessageFormatter.format(errorMessageTemplate, errorMessageArg));
    }
  }
}
