/*
 * Stand-in for the unserved androidx.databinding:databinding-runtime library (the data binding
 * compiler normally generates this type): only the members the app calls, which are none; the
 * bindings only pass it along.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
