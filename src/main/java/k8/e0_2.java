package k8;

import java.util.Map;
import java.util.NoSuchElementException;

class e0_2
  {

/**
 * Returns the value for the given key.
 * @throws NoSuchElementException when the map doesn't contain a value for the specified key and doesn't supply a default.
 */
public static final <K, V> V a(Map<K, ? extends V> on, K key)
  {
  s8.i_2.e(on, "<this>");
  // Maps of type c0_2 do the lookup through their own a method.
  if (on instanceof c0_2)
    {
    return (V) ((c0_2) on).a(key);
    }
  else
    {
    V value = on.get(key);
    // A key mapped to null counts as present, so null is returned instead of throwing.
    if (value == null && !on.containsKey(key))
      throw new NoSuchElementException("Key " + key + " is missing in the map.");
    else
      return value;
    }
  }


  }
