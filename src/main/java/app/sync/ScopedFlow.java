/*
 * A cold string flow adapter that holds no state beyond its three constructor values, so one
 * instance can be collected many times, each time with a new wrapper around the caller's
 * collector.
 */
package app.sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Each collection runs source through a MissingStringCollector built from key and languageCode.
 */
public final class ScopedFlow implements Flow<String> {
   public final Flow<String> source;
   public final String key;
   public final String languageCode;

   public ScopedFlow(Flow<String> source, String key, String languageCode) {
      this.source = source;
      this.key = key;
      this.languageCode = languageCode;
   }

   @Override
   public final Object collect(FlowCollector<? super String> collector, Continuation<? super Unit> continuation) {
      Object result = this.source.collect(new MissingStringCollector((FlowCollector<String>) collector, this.key, this.languageCode), continuation);
      // The suspension marker is passed back unchanged when the source suspends; otherwise
      // collection has finished and Unit is returned.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
