package app.sync;

import com.solrinia.sdk.models.CacheEntry;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders cache entries by access count, highest first; a missing count counts as 0.
public final class AccessCountComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // A null count is read as 0, so null and 3 compare as 0 against 3.
      second = ((CacheEntry) second).getAccessCount();
      if (second == null) {
         second = 0;
      }

      first = ((CacheEntry) first).getAccessCount();
      if (first == null) {
         first = 0;
      }

      // Second comes before first, which puts larger counts first.
      return ComparisonsKt.compareValues((Integer) second, (Integer) first);
   }
}
