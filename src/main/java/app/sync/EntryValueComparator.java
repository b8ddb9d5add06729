package app.sync;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

// Orders map entries by their Integer value, highest first.
public final class EntryValueComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // Arguments are reversed for descending order, and null values sort last.
      return ComparisonsKt.compareValues((Integer)((Map.Entry)second).getValue(), (Integer)((Map.Entry)first).getValue());
   }
}
