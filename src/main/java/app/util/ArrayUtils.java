/*
 * Static helpers for int arrays: a linear membership test, and a two-level copy that clones each
 * row so the copy shares no rows with the source.
 */
package app.util;

public abstract class ArrayUtils {

    public static boolean contains(int[] array, int value) {
        for (int x : array) {
            if (x == value) return true;
        }
        return false;
    }

    public static int[][] deepCopy(int[][] array) {
        int[][] result = new int[array.length][];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].clone();
        }
        return result;
    }
}
