/*
 * Shared, initially empty, mutable map from layout tag to layout id.
 */
package app.sync;

import java.util.HashMap;

public abstract class LayoutIds {
   public static final HashMap<String, Integer> ids = new HashMap<>(0);
}
