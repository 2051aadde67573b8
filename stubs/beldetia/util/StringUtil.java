// Stand-in for the toolkit's beldetia.util.StringUtil: only the members this project calls.
package beldetia.util;

/**
 * String helper functions.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Parses a comma separated list of integers, for example "1,4" gives {1, 4}.
     * Blanks around the numbers are ignored.
     *
     * @param s the list
     * @return the numbers in the order given
     * @throws NumberFormatException if an item is not an integer
     */
    public static int[] parseInts(String s) {
        String[] items = s.split(",", -1);
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Integer.parseInt(items[i].trim());
        }
        return result;
    }
}
