/*
 * Adds a fragment into a container view through a single committed transaction, with one method
 * for the platform fragment classes and one for the androidx ones. Each method checks both
 * arguments for null before it begins the transaction.
 */
package app.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import util.Preconditions;

public abstract class FragmentUtils {

    public static void addFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @IdRes int containerResId) {
        Preconditions.requireNonNull(fragmentManager);
        Preconditions.requireNonNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerResId, fragment);
        // commit schedules the add rather than running it at once, so the fragment is not yet
        // attached when this method returns.
        transaction.commit();
    }

    public static void addFragmentSupport(@NonNull androidx.fragment.app.FragmentManager fragmentManager, @NonNull androidx.fragment.app.Fragment fragment, @IdRes int containerResId) {
        Preconditions.requireNonNull(fragmentManager);
        Preconditions.requireNonNull(fragment);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerResId, fragment);
        transaction.commit();
    }
}
