/*
 * Compares two deltas by a built string, lexicographically and ascending.
 */
package catalog;

import com.solrinia.sdk.models.StringDelta;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders deltas by "lang:key".
public final class DeltaOrderComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      StringDelta firstDelta = (StringDelta) first;
      // For lang "en" and key "title" the id is "en:title"; the char ':' is appended as a
      // character.
      String firstId = firstDelta.getLang() + ':' + firstDelta.getKey();
      StringDelta secondDelta = (StringDelta) second;
      return ComparisonsKt.compareValues(firstId, secondDelta.getLang() + ':' + secondDelta.getKey());
   }
}
