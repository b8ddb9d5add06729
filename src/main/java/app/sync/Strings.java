/*
 * Appends value and separator, returning the builder's whole content, not just these.
 */
package app.sync;

public abstract class Strings {
   public static String join(StringBuilder builder, String value, char separator) {
      return builder.append(value).append(separator).toString();
   }
}
