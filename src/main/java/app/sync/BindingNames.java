/*
 * Maps binding id 0 to the name "_all" for lookup.
 */
package app.sync;

import android.util.SparseArray;

public abstract class BindingNames {
   public static final SparseArray<String> names = new SparseArray<>(1);

   static {
      names.put(0, "_all");
   }
}
