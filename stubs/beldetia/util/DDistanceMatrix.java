// Stand-in for the toolkit's beldetia.util.DDistanceMatrix: only the members this project calls.
package beldetia.util;

/**
 * Symmetric matrix of distances between n points.
 */
public class DDistanceMatrix {

    private final double[][] d;

    /**
     * Creates an n x n matrix filled with zeros.
     *
     * @param n the number of points
     */
    public DDistanceMatrix(int n) {
        d = new double[n][n];
    }

    /**
     * Sets the distance between points i and j (both (i, j) and (j, i)).
     */
    public void setDistance(int i, int j, double dist) {
        d[i][j] = dist;
        d[j][i] = dist;
    }

    /**
     * Returns the distance between points i and j.
     */
    public double getDistance(int i, int j) {
        return d[i][j];
    }

    /**
     * Returns the largest stored distance, 0 if there is none.
     */
    public double getMaxDistance() {
        double max = 0;
        for (int i = 0; i < d.length; i++) {
            for (int j = 0; j < i; j++) {
                if (d[i][j] > max) {
                    max = d[i][j];
                }
            }
        }
        return max;
    }

    /**
     * Returns the number of points n.
     */
    public int length() {
        return d.length;
    }
}
