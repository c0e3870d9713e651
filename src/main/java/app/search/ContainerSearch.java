/*
 * Binary searches for sorted int and long arrays. Only the first N elements are searched, and
 * those must be ascending. A hit returns its index; a miss returns the bitwise complement of the
 * insertion point, which is always negative.
 */
package app.search;

import app.runtime.NullChecks;

public abstract class ContainerSearch {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    // Binary search over the first N elements; returns the index, or ~insertionPoint when absent
    public static final int binarySearchInts(int N, int key, int[] array) {
        // A null array throws NullPointerException naming "array". N must not be more than the
        // array's length.
        NullChecks.checkParameterNotNull(array, "array");

        int lowerBound = 0;
        int upperBound = N - 1;

        while (lowerBound <= upperBound) {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int midPoint = (lowerBound + upperBound) >>> 1;
            int midValue = array[midPoint];

            if (midValue < key) {
                lowerBound = midPoint + 1;
            } else if (midValue > key) {
                upperBound = midPoint - 1;
            } else {
                return midPoint;
            }
        }
        // Example: searching [2, 5, 9] for 6 ends with lowerBound 2 and returns ~2 = -3. With
        // duplicate keys, any one matching index may be returned.
        return ~lowerBound;
    }

    /**
     * Works like binarySearchInts, but over long values and with the parameters in a different
     * order.
     */
    public static final int binarySearchLongs(long[] array, int N, long key) {
        NullChecks.checkParameterNotNull(array, "array");

        int lowerBound = 0;
        int upperBound = N - 1;

        while (lowerBound <= upperBound) {
            int midPoint = (lowerBound + upperBound) >>> 1;
            long midValue = array[midPoint];

            if (midValue < key) {
                lowerBound = midPoint + 1;
            } else if (midValue > key) {
                upperBound = midPoint - 1;
            } else {
                return midPoint;
            }
        }
        return ~lowerBound;
    }
}
