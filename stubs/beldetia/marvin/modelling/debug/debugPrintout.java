// Stand-in for the toolkit's beldetia.marvin.modelling.debug.debugPrintout: only the members this project calls.
package beldetia.marvin.modelling.debug;

import java.util.Locale;

/**
 * Number formatting for debug output.
 */
public final class debugPrintout {

    private debugPrintout() {
    }

    /**
     * Formats a number in fixed-point notation with a dot as decimal separator,
     * right-aligned in at least the given width.
     *
     * @param width the minimal width in characters
     * @param decimals the number of decimals
     * @param value the number
     * @return the formatted text
     */
    public static String formatNumber(int width, int decimals, double value) {
        String text = String.format(Locale.ROOT, "%." + decimals + "f", value);
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(text).toString();
    }
}
