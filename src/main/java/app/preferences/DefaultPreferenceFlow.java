/*
 * Adapts a Flow of Preferences into a Flow<T> by handing each upstream collection to a
 * DefaultValueCollector built from the downstream collector, the key and the default value; no
 * state is kept between collections.
 */
package app.preferences;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.Preferences.Key;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class DefaultPreferenceFlow<T extends Number> implements Flow<T>
{
	public final Flow<Preferences> upstream;
	public final Key<T> key;
	public final Object defaultValue;


	public DefaultPreferenceFlow(final Flow<Preferences> upstream,
	                             final Key<T> key,
	                             final Number defaultValue)
	{
		this.upstream = upstream;
		this.key = key;
		this.defaultValue = defaultValue;
	}


	@Override
	public Object collect(final FlowCollector<? super T> collector,
	                      final Continuation<? super Unit> continuation)
	{
		Object result = upstream.collect(new DefaultValueCollector((FlowCollector) collector, (Key) key, defaultValue), continuation);

		// Follows the Kotlin suspend-call convention: the suspension marker is passed back so the
		// caller suspends, and a completed collection is reported as Unit.
		return result == IntrinsicsKt.getCOROUTINE_SUSPENDED()
				? result
				: Unit.INSTANCE;
	}
}
