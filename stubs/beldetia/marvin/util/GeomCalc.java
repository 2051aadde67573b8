// Stand-in for the toolkit's beldetia.marvin.util.GeomCalc: only the members this project calls.
package beldetia.marvin.util;

/**
 * Geometry of points given as double[3] {x, y, z}.
 */
public final class GeomCalc {

    private GeomCalc() {
    }

    /**
     * Returns the Euclidean distance between a and b.
     */
    public static double distance(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the angle a-b-c at b in degrees.
     */
    public static double angle(double[] a, double[] b, double[] c) {
        double[] u = sub(a, b);
        double[] v = sub(c, b);
        double[] n = cross(u, v);
        return Math.toDegrees(Math.atan2(Math.sqrt(dot(n, n)), dot(u, v)));
    }

    /**
     * Returns the signed torsion angle a-b-c-d in degrees, in (-180, 180].
     * Looking along b to c, a clockwise turn of a onto d is positive.
     */
    public static double dihedral(double[] a, double[] b, double[] c, double[] d) {
        double[] b1 = sub(b, a);
        double[] b2 = sub(c, b);
        double[] b3 = sub(d, c);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double y = dot(cross(n1, n2), b2) / Math.sqrt(dot(b2, b2));
        double x = dot(n1, n2);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return deg <= -180.0 ? deg + 360.0 : deg;
    }

    private static double[] sub(double[] p, double[] q) {
        return new double[] {p[0] - q[0], p[1] - q[1], p[2] - q[2]};
    }

    private static double dot(double[] p, double[] q) {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    private static double[] cross(double[] p, double[] q) {
        return new double[] {
            p[1] * q[2] - p[2] * q[1],
            p[2] * q[0] - p[0] * q[2],
            p[0] * q[1] - p[1] * q[0]
        };
    }
}
