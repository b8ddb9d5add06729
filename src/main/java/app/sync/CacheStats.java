/*
 * Immutable snapshot of memory cache figures: current and maximum size plus hit, miss and eviction
 * counts, with value-based equality, hashing and text form.
 */
package app.sync;

public final class CacheStats {
   public final int memorySize;
   public final int memoryMaxSize;
   public final long memoryHitCount;
   public final long memoryMissCount;
   public final long memoryEvictionCount;

   public CacheStats(int memorySize, int memoryMaxSize, long memoryHitCount, long memoryMissCount, long memoryEvictionCount) {
      this.memorySize = memorySize;
      this.memoryMaxSize = memoryMaxSize;
      this.memoryHitCount = memoryHitCount;
      this.memoryMissCount = memoryMissCount;
      this.memoryEvictionCount = memoryEvictionCount;
   }

   @Override
   public final String toString() {
      // The text form lists every field, e.g. CacheStats(memorySize=3, memoryMaxSize=10, ...).
      return "CacheStats(memorySize=" + this.memorySize + ", memoryMaxSize=" + this.memoryMaxSize + ", memoryHitCount=" + this.memoryHitCount + ", memoryMissCount=" + this.memoryMissCount + ", memoryEvictionCount=" + this.memoryEvictionCount + ")";
   }

   @Override
   public final int hashCode() {
      // Folds the fields in declaration order with the usual multiply-by-31 step; Long.hashCode
      // mixes the high and low 32 bits, and int overflow simply wraps.
      int result = Integer.hashCode(this.memorySize);
      result = (result * 31 + Integer.hashCode(this.memoryMaxSize)) * 31 + Long.hashCode(this.memoryHitCount);
      result = (result * 31 + Long.hashCode(this.memoryMissCount)) * 31 + Long.hashCode(this.memoryEvictionCount);
      return result;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CacheStats)) {
         return false;
      } else {
         CacheStats stats = (CacheStats)other;
         // Checks the fields in the same order as hashCode, so two snapshots with equal fields are
         // equal and hash alike; the class is final, so the instanceof test cannot match a
         // subclass.
         if (this.memorySize != stats.memorySize) {
            return false;
         } else if (this.memoryMaxSize != stats.memoryMaxSize) {
            return false;
         } else if (this.memoryHitCount != stats.memoryHitCount) {
            return false;
         } else if (this.memoryMissCount != stats.memoryMissCount) {
            return false;
         } else {
            return this.memoryEvictionCount == stats.memoryEvictionCount;
         }
      }
   }
}
