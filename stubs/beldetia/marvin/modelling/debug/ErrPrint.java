// Stand-in for the toolkit's beldetia.marvin.modelling.debug.ErrPrint: only the members this project calls.
package beldetia.marvin.modelling.debug;

/**
 * Debug output to the standard error stream.
 */
public final class ErrPrint {

    private ErrPrint() {
    }

    /**
     * Prints the label and the values, separated by blanks, on one line on System.err.
     */
    public static void errPrint(String label, double[] values) {
        StringBuilder sb = new StringBuilder(label);
        for (double v : values) {
            sb.append(' ').append(v);
        }
        System.err.println(sb);
    }
}
