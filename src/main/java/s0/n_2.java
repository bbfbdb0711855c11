/*
 * Wraps a single value, whatever j_2.d returns for the given data. It reports a size of 1 and the
 * value's runtime class.
 */
package s0;

import F0.j_2;

import m0.c_2;

public abstract class n_2 implements c_2 {

    protected final Object c;

    public n_2(Object data) {
        this.c = j_2.d(data);
    }

    @Override
    public final Object get() {
        return c;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    // Nothing to release.
    @Override
    public void b() {
    }

    @Override
    public Class c() {
        return c.getClass();
    }
}
