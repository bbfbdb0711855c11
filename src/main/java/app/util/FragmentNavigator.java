/*
 * Shows a fragment in a container as described by a FragmentSpec, which callers build with
 * FragmentSpecBuilder. switchFragment finds the fragment now shown by tag, or by container id when
 * no tag is set. If that fragment has the requested class it is kept and, when it is a
 * BaseFragment, given the new arguments. Otherwise a new instance is added or swapped in through
 * one transaction. The spec's fields are set only through the builder and read through
 * package-private getters.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnenix.jalvazo.ui.BaseFragment;

public abstract class FragmentNavigator {

    public static void switchFragment(final Context context, final FragmentManager fragmentManager, final FragmentSpec fragmentSpec) {

        Fragment activeFragment;

        // With a tag set, the container id is not used for the lookup, so a fragment in that
        // container under a different tag is not found here.
        if (fragmentSpec.getTag() != null) {
            activeFragment = fragmentManager.findFragmentByTag(fragmentSpec.getTag());
        } else {
            activeFragment = fragmentManager.findFragmentById(fragmentSpec.getContainerId());
        }

        if (activeFragment != null) {
            // Only an exact class match counts; a subclass of the requested class is treated as
            // different and gets replaced.
            if (activeFragment.getClass().equals(fragmentSpec.getFragmentClass())) {

                if (activeFragment instanceof BaseFragment) {
                    ((BaseFragment) activeFragment).onArgumentsChanged(FragmentSpec.extractArgs(fragmentSpec));
                }
                // Switching to the fragment already shown creates no transaction and leaves the
                // back stack unchanged.
                return;
            }
        }

        // Begin a new transaction
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Creates a new fragment
        final Fragment newFragment = Fragment.instantiate(context, fragmentSpec.getFragmentClass().getName(), fragmentSpec.getArgs());

        // When nothing was found, the new fragment is added with the open transition; otherwise
        // replace removes what the container holds and adds the new one, with no transition set.
        if (activeFragment == null) {
            transaction.add(fragmentSpec.getContainerId(), newFragment, fragmentSpec.getTag());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        } else {
            transaction.replace(fragmentSpec.getContainerId(), newFragment, fragmentSpec.getTag());
        }

        // A back stack entry is recorded when one is requested or when a back stack name is
        // present, so pressing back undoes this transaction.
        if (fragmentSpec.isAddToBackStack() || fragmentSpec.getBackStackName() != null) {
            transaction.addToBackStack(fragmentSpec.getBackStackName());
        }

        // Commits the transaction
        if (fragmentSpec.isAddToBackStack()) {
            // Back-stack transactions are committed with state loss allowed, so they do not throw
            // after the host has saved its state; a plain commit throws in that case.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    @SuppressWarnings("InnerClassFieldHidesOuterClassField")
    public static final class FragmentSpec {

        /**
         * -1 marks an unset container id; build rejects a spec in which it is still -1 and no tag
         * is set.
         */
        private int containerId = -1;
        private String tag;
        private Class fragmentClass;
        private Bundle args;
        private boolean addToBackStack;
        private String backStackName;

        private FragmentSpec() {
        }

        /**
         * Lets switchFragment pass the new arguments to a fragment it reuses.
         */
        static Bundle extractArgs(final FragmentSpec fragmentSpec) {
            return fragmentSpec.args;
        }

        /**
         * Collects the values for one FragmentSpec; build checks them and copies them into a new
         * spec, so later setter calls do not change specs already built.
         */
        public static final class FragmentSpecBuilder {
            private int containerId = -1;
            private String tag;
            private Class fragmentClass;
            private Bundle args;
            private boolean addToBackStack;
            private String backStackName;

            public FragmentSpecBuilder setContainerId(final int containerId) {
                this.containerId = containerId;
                return this;
            }

            public FragmentSpecBuilder setTag(final String tag) {
                this.tag = tag;
                return this;
            }

            public FragmentSpecBuilder setFragmentClass(final Class fragmentClass) {
                this.fragmentClass = fragmentClass;
                return this;
            }

            public FragmentSpecBuilder setArgs(final Bundle args) {
                this.args = args;
                return this;
            }

            public FragmentSpecBuilder setAddToBackStack(final boolean addToBackStack) {
                this.addToBackStack = addToBackStack;
                return this;
            }

            public FragmentSpec build() {

                // fragmentClass is required because switchFragment compares against it and
                // instantiates it by name.
                if (this.fragmentClass == null) {
                    throw new IllegalStateException("Must call setFragmentClass() with non-null argument first");
                }

                // At least one lookup key must be present, since switchFragment finds the current
                // fragment by tag or by container id.
                if (this.containerId == -1 && this.tag == null) {
                    throw new IllegalStateException("Must call setContainerId() or setTag() first");
                }

                final FragmentSpec fragmentSpec = new FragmentSpec();

                fragmentSpec.setFragmentClass(this.fragmentClass);
                fragmentSpec.setContainerId(this.containerId);
                fragmentSpec.setTag(this.tag);
                fragmentSpec.setArgs(this.args);
                fragmentSpec.setBackStackName(this.backStackName);
                fragmentSpec.setAddToBackStack(this.addToBackStack);

                return fragmentSpec;
            }
        }

        int getContainerId() {
            return containerId;
        }

        String getTag() {
            return tag;
        }

        Class getFragmentClass() {
            return fragmentClass;
        }

        Bundle getArgs() {
            return args;
        }

        boolean isAddToBackStack() {
            return addToBackStack;
        }

        String getBackStackName() {
            return backStackName;
        }

        private void setContainerId(final int containerId) {
            this.containerId = containerId;
        }

        private void setTag(final String tag) {
            this.tag = tag;
        }

        private void setFragmentClass(final Class fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        private void setArgs(final Bundle args) {
            this.args = args;
        }

        private void setAddToBackStack(final boolean addToBackStack) {
            this.addToBackStack = addToBackStack;
        }

        private void setBackStackName(final String backStackName) {
            this.backStackName = backStackName;
        }
    }
}
