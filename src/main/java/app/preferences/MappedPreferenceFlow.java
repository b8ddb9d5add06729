/*
 * Exposes a Flow<T> over a Flow of Preferences by collecting the upstream with a
 * PreferenceValueCollector that wraps the downstream collector and the key.
 */
package app.preferences;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.Preferences.Key;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MappedPreferenceFlow<V, T> implements Flow<T>
{
	public final Flow<Preferences> upstream;
	public final Key<V> key;


	public MappedPreferenceFlow(final Flow<Preferences> upstream, final Key<V> key)
	{
		this.upstream = upstream;
		this.key = key;
	}


	@Override
	public Object collect(final FlowCollector<? super T> collector,
	                      final Continuation<? super Unit> continuation)
	{
		Object result = upstream.collect(new PreferenceValueCollector((FlowCollector) collector, (Key) key), continuation);

		// A suspended upstream returns the coroutine marker unchanged; otherwise collection has
		// finished and Unit is returned, as a suspend function must.
		return result == IntrinsicsKt.getCOROUTINE_SUSPENDED()
				? result
				: Unit.INSTANCE;
	}
}
