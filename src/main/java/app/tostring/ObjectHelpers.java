/*
 * Builds toString text of the form SimpleName{v1, v2}. Values are appended to a singly linked list
 * of holders and are only rendered, in insertion order, when toString is called. Arrays print
 * their contents rather than an identity string.
 */
package app.tostring;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class ObjectHelpers {
  public static ToStringHelper toStringHelper(Object self) {
    // Uses the runtime class's simple name, so a subclass is reported under its own name; a null
    // self throws from getClass.
    return new ToStringHelper(self.getClass().getSimpleName());
  }

  public static final class ToStringHelper {
    private final String className;
    /**
     * Empty head node that is never printed; toString starts from holder.next.
     */
    private final ValueHolder holder = new ValueHolder();
    /**
     * Points at the last node, so each append links in constant time without walking the list.
     */
    private ValueHolder tail = holder;
    private boolean omitNullValues = false;
    private boolean omitEmptyValues = false;

    private ValueHolder addHolder() {
      ValueHolder valueHolder = new ValueHolder();
      tail.next = valueHolder;
      tail = valueHolder;
      return valueHolder;
    }

    private ToStringHelper addValue(Object value) {
      addHolder().value = value;
      return this;
    }

    /**
     * Only reached for non-null values. Anything other than text, a collection, a map, an
     * OptionalValue or an array counts as non-empty.
     */
    private static boolean isEmptyValue(Object value) {
      if (value instanceof CharSequence) {
        return ((CharSequence) value).length() == 0;
      } else if (value instanceof Collection) {
        return ((Collection) value).isEmpty();
      } else if (value instanceof Map) {
        return ((Map) value).isEmpty();
      } else if (value instanceof OptionalValue) {
        return !((OptionalValue) value).isPresent();
      } else if (value.getClass().isArray()) {
        return Array.getLength(value) == 0;
      }
      return false;
    }

    @Override
    public String toString() {
      boolean newOmitNullValues = this.omitNullValues;
      boolean newOmitEmptyValues = this.omitEmptyValues;

      StringBuilder builder = new StringBuilder(32);
      builder.append(className).append('{');
      // Starts empty and becomes a comma and space after the first printed entry, so skipped
      // entries leave no stray commas.
      String separator = "";
      for (ValueHolder valueHolder = holder.next; valueHolder != null; valueHolder = valueHolder.next) {
        Object value = valueHolder.value;
        boolean isHolderTypeUnconditional = (valueHolder instanceof UnconditionalHolder);
        // Prints an UnconditionalHolder's value, a null when nulls are kept, or a non-null when
        // empties are kept or it is not empty. With both flags false, as initialised, every value
        // prints, a null as the text null.
        if (isHolderTypeUnconditional || (value == null ? !newOmitNullValues : (!newOmitEmptyValues || !isEmptyValue(value)))) {
          builder.append(separator);
          separator = ", ";
          String name = valueHolder.name;
          if (name != null) {
            builder.append(name).append('=');
          }
          if (value != null && value.getClass().isArray()) {
            // Wrapping the value in a one-element Object[] lets Arrays.deepToString handle
            // primitive and object arrays alike; the outer brackets are then cut off, so an int
            // array {1, 2} gives [[1, 2]] and then [1, 2].
            Object[] objectArray = new Object[] { value };
            String arrayString = Arrays.deepToString(objectArray);
            builder.append(arrayString, 1, arrayString.length() - 1);
          } else {
            builder.append(value);
          }
        }
      }
      builder.append('}');
      return builder.toString();
    }

    private ToStringHelper(String className) {
      // A null class name fails at construction rather than later in toString.
      this.className = Preconditions.checkNotNull(className);
    }

    /**
     * Appends an unnamed entry, which prints as the value alone with no name= prefix.
     */
    public ToStringHelper add(Object value) {
      return addValue(value);
    }

    private static final class UnconditionalHolder extends ValueHolder {
      protected UnconditionalHolder() {
        super();
      }
    }

    private static class ValueHolder {
      String name;
      Object value;
      ValueHolder next;
    }
  }
}
