// Stand-in for the toolkit's beldetia.marvin.modelling.struc.MolGeom: only the members this project calls.
package beldetia.marvin.modelling.struc;

/**
 * Geometric transformations of coordinate arrays.
 */
public final class MolGeom {

    private MolGeom() {
    }

    /**
     * Rotates every point in place by the given angle about the axis through
     * (cx, cy, cz) along (ux, uy, uz), using Rodrigues' formula. The axis is
     * normalised; a zero angle or a zero axis leaves the points unchanged.
     *
     * @param coords the points as [point][x, y, z], changed in place
     * @param angle the rotation angle in radians
     * @return coords
     */
    public static double[][] rot(double[][] coords, double angle,
                                 double cx, double cy, double cz,
                                 double ux, double uy, double uz) {
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (angle == 0 || len == 0) {
            return coords;
        }
        double kx = ux / len;
        double ky = uy / len;
        double kz = uz / len;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (double[] p : coords) {
            double vx = p[0] - cx;
            double vy = p[1] - cy;
            double vz = p[2] - cz;
            double dot = kx * vx + ky * vy + kz * vz;
            double crx = ky * vz - kz * vy;
            double cry = kz * vx - kx * vz;
            double crz = kx * vy - ky * vx;
            double f = dot * (1 - cos);
            p[0] = cx + vx * cos + crx * sin + kx * f;
            p[1] = cy + vy * cos + cry * sin + ky * f;
            p[2] = cz + vz * cos + crz * sin + kz * f;
        }
        return coords;
    }
}
