/*
 * Returns (value.hashCode() + offset) * multiplier; int overflow wraps silently.
 */
package app.sync;

public abstract class Hashing {
   public static int combineHash(String value, int offset, int multiplier) {
      return (value.hashCode() + offset) * multiplier;
   }
}
