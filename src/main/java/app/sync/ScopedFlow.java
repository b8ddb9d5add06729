package app.sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Each collection runs source through a MissingStringCollector built from prefix and suffix.
 */
public final class ScopedFlow implements Flow<String> {
   public final Flow<String> source;
   public final String prefix;
   public final String suffix;

   public ScopedFlow(Flow<String> source, String prefix, String suffix) {
      this.source = source;
      this.prefix = prefix;
      this.suffix = suffix;
   }

   @Override
   public final Object collect(FlowCollector<? super String> collector, Continuation<? super Unit> continuation) {
      Object result = this.source.collect(new MissingStringCollector((FlowCollector<String>) collector, this.prefix, this.suffix), continuation);
      // A suspended marker passes through so the caller resumes later; otherwise collection has
      // finished.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
