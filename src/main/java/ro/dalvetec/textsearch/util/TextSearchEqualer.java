package ro.dalvetec.textsearch.util;

/**
 * Null-safe equality checks.
 */
public class TextSearchEqualer {

  /**
   * Checks two objects for equality.
   * 
   * @param o1 The first object, may be <code>null</code>.
   * @param o2 The second object, may be <code>null</code>.
   * @return <code>true</code> if both are <code>null</code> or they are equal.
   */
  public static boolean verifyEquals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }
}
