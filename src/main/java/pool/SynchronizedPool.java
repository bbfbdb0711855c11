/*
 * Makes androidx SimplePool usable from several threads by running acquire and release under one
 * private lock. release throws on a null instance before taking the lock.
 */
package pool;

import androidx.core.util.Pools;
import kotlin.jvm.internal.Intrinsics;

public class SynchronizedPool extends Pools.SimplePool {

	private final Object lock = new Object();

	public SynchronizedPool(int maxPoolSize) {
		super(maxPoolSize);
	}

	@Override
	public boolean release(Object instance) {
		Intrinsics.checkNotNullParameter(instance, "instance");
		synchronized (this.lock) {
			boolean _result = super.release(instance);
			return _result;
		}
	}

	@Override
	public Object acquire() {
		Object acquired;
		synchronized (this.lock) {
			acquired = super.acquire();
		}

		return acquired;
	}
}
