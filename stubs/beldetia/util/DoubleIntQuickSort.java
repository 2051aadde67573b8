// Stand-in for the toolkit's beldetia.util.DoubleIntQuickSort: only the members this project calls.
package beldetia.util;

/**
 * Sorts an array of double keys in place with quicksort, moving an int array along with it.
 */
public class DoubleIntQuickSort {

    private final boolean ascending;
    private final double[] keys;
    private final int[] values;

    /**
     * @param order 1 for ascending order, any other value for descending order
     * @param keys the keys to sort
     * @param values the values moved together with the keys
     */
    public DoubleIntQuickSort(int order, double[] keys, int[] values) {
        this.ascending = order == 1;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sorts the keys in place and moves the values with them.
     */
    public void qsort() {
        sort(0, keys.length - 1);
    }

    private void sort(int lo, int hi) {
        while (lo < hi) {
            double pivot = keys[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                while (before(keys[i], pivot)) {
                    i++;
                }
                while (before(pivot, keys[j])) {
                    j--;
                }
                if (i <= j) {
                    swap(i, j);
                    i++;
                    j--;
                }
            }
            // Recurse into the smaller part, loop over the larger one.
            if (j - lo < hi - i) {
                sort(lo, j);
                lo = i;
            } else {
                sort(i, hi);
                hi = j;
            }
        }
    }

    private boolean before(double a, double b) {
        return ascending ? a < b : a > b;
    }

    private void swap(int i, int j) {
        double k = keys[i];
        keys[i] = keys[j];
        keys[j] = k;
        int v = values[i];
        values[i] = values[j];
        values[j] = v;
    }
}
