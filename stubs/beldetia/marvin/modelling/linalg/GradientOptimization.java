// Stand-in for the toolkit's beldetia.marvin.modelling.linalg.GradientOptimization: only the members this project calls.
package beldetia.marvin.modelling.linalg;

/**
 * Steepest descent minimiser with a backtracking line search.
 */
public class GradientOptimization {

    /**
     * A function of several variables to be minimised.
     */
    public interface FunctionToMinimize {

        /**
         * Returns the gradient at the current variables. May change the variables
         * internally but leaves them as it found them.
         */
        double[] getFunctionGradient();

        /**
         * Returns the function value at the current variables.
         */
        double getFunctionValue();

        /**
         * Returns the array of current variables; the minimiser writes new points into it.
         */
        double[] getVariables();

        /**
         * Returns true if the minimisation should stop.
         */
        boolean isCancelled();

        /**
         * Prints the state of the function.
         */
        void print();

        /**
         * Prints a message.
         */
        void print(String s);

        /**
         * Makes the given array the current variables.
         */
        boolean setVariables(double[] coord);
    }

    /**
     * Thrown when the minimisation is cancelled or does not converge.
     */
    public static class GradientOptimizationException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * @param message the reason
         */
        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private static final int MAX_ITERATIONS = 1000;
    private static final double MAX_STEP = 0.5;
    private static final double MIN_T = 1e-10;

    private final FunctionToMinimize f;
    private double gradientRMSLimit = 1e-4;

    /**
     * @param f the function to minimise
     */
    public GradientOptimization(FunctionToMinimize f) {
        this.f = f;
    }

    /**
     * Sets the gradient RMS below which the minimisation stops.
     */
    public void setGradientRMSLimit(double limit) {
        this.gradientRMSLimit = limit;
    }

    /**
     * Runs steepest descent from the function's current variables. New points are
     * written into the array returned by {@code f.getVariables()}, which is then
     * passed to {@code f.setVariables}. Returns when the gradient RMS is below the
     * limit or when no step lowers the value.
     *
     * @throws GradientOptimizationException if cancelled or the iteration cap is passed
     */
    public void run() throws GradientOptimizationException {
        for (int iter = 0; ; iter++) {
            if (f.isCancelled()) {
                throw new GradientOptimizationException("cancelled");
            }
            double[] g = f.getFunctionGradient().clone();
            double sum = 0;
            for (double gi : g) {
                sum += gi * gi;
            }
            if (g.length == 0 || Math.sqrt(sum / g.length) < gradientRMSLimit) {
                return;
            }
            if (iter >= MAX_ITERATIONS) {
                throw new GradientOptimizationException(
                    "no convergence in " + MAX_ITERATIONS + " iterations");
            }
            double[] x = f.getVariables();
            double[] old = x.clone();
            double value = f.getFunctionValue();
            double t = Math.min(1.0, MAX_STEP / Math.sqrt(sum));
            boolean improved = false;
            while (t >= MIN_T) {
                for (int i = 0; i < x.length; i++) {
                    x[i] = old[i] - t * g[i];
                }
                f.setVariables(x);
                if (f.getFunctionValue() < value) {
                    improved = true;
                    break;
                }
                System.arraycopy(old, 0, x, 0, x.length);
                f.setVariables(x);
                t /= 2;
            }
            if (!improved) {
                return;
            }
        }
    }
}
