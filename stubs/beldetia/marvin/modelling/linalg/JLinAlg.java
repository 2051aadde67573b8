// Stand-in for the toolkit's beldetia.marvin.modelling.linalg.JLinAlg: only the members this project calls.
package beldetia.marvin.modelling.linalg;

import Jama.EigenvalueDecomposition;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Small vector and matrix helpers.
 */
public final class JLinAlg {

    private JLinAlg() {
    }

    /**
     * Returns the Euclidean length of v.
     */
    public static double VLength(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x * x;
        }
        return Math.sqrt(s);
    }

    /**
     * Returns the unit vector of v[offset .. offset + n).
     * A zero vector gives zeros.
     *
     * @param n the number of components
     * @param v the source array
     * @param offset the index of the first component in v
     * @param result the array to write into, or null to allocate one of length n
     * @return result
     */
    public static double[] VectUnit(int n, double[] v, int offset, double[] result) {
        if (result == null) {
            result = new double[n];
        }
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += v[offset + i] * v[offset + i];
        }
        double len = Math.sqrt(s);
        for (int i = 0; i < n; i++) {
            result[i] = len == 0 ? 0 : v[offset + i] / len;
        }
        return result;
    }

    /**
     * Returns the product m·v.
     */
    public static double[] mVMultiply(double[][] m, double[] v) {
        double[] result = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            double s = 0;
            for (int j = 0; j < v.length; j++) {
                s += m[i][j] * v[j];
            }
            result[i] = s;
        }
        return result;
    }

    /**
     * Dense matrix that can be diagonalized as a symmetric matrix.
     */
    public static class Matrix {

        /**
         * After {@link #diagonalize(double, double)}: the unit eigenvectors as rows,
         * in ascending order of eigenvalue.
         */
        public double[][] aREV;

        private final double[][] a;

        /**
         * Creates a zero matrix.
         *
         * @param rows the number of rows
         * @param cols the number of columns
         * @param flags ignored by this stand-in
         */
        public Matrix(int rows, int cols, BitSet flags) {
            a = new double[rows][cols];
        }

        /**
         * Returns the element at row r, column c.
         */
        public double getElement(int r, int c) {
            return a[r][c];
        }

        /**
         * Sets the element at row r, column c.
         */
        public void setElement(int r, int c, double v) {
            a[r][c] = v;
        }

        /**
         * Diagonalizes the square matrix as a symmetric one: only the diagonal and
         * the lower triangle are read. Sets {@link #aREV} to the unit eigenvectors
         * as rows in ascending order of eigenvalue, with the last row negated if
         * needed so that aREV is a proper rotation (determinant +1).
         *
         * @param a1 ignored by this stand-in
         * @param a2 ignored by this stand-in
         */
        public void diagonalize(double a1, double a2) {
            int n = a.length;
            double[][] s = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= i; j++) {
                    s[i][j] = a[i][j];
                    s[j][i] = a[i][j];
                }
            }
            EigenvalueDecomposition eig = new EigenvalueDecomposition(new Jama.Matrix(s));
            double[] values = eig.getRealEigenvalues();
            double[][] vectors = eig.getV().getArray();
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            Arrays.sort(order, (p, q) -> Double.compare(values[p], values[q]));
            aREV = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    aREV[i][j] = vectors[j][order[i]];
                }
            }
            if (n > 0 && new Jama.Matrix(aREV).det() < 0) {
                for (int j = 0; j < n; j++) {
                    aREV[n - 1][j] = -aREV[n - 1][j];
                }
            }
        }
    }
}
