// Stand-in for the toolkit's beldetia.marvin.modelling.struc.ConformerEquivalenceUtils: only the members this project calls.
package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Reads and writes the atom coordinates of a molecule.
 */
public final class ConformerEquivalenceUtils {

    private ConformerEquivalenceUtils() {
    }

    /**
     * Returns the coordinates of the atoms as [atom][x, y, z] in a new array.
     */
    public static double[][] getMolCoordinates(Molecule m) {
        return getMolCoordinates(m, null);
    }

    /**
     * Returns the coordinates of the atoms as [atom][x, y, z].
     *
     * @param m the molecule
     * @param reuse an array to fill if it is non-null and has the right size, else null
     * @return reuse, or a new array if it could not be used
     */
    public static double[][] getMolCoordinates(Molecule m, double[][] reuse) {
        int n = m.getAtomCount();
        double[][] c = reuse;
        if (c == null || c.length != n) {
            c = new double[n][3];
        }
        for (int i = 0; i < n; i++) {
            if (c[i] == null || c[i].length != 3) {
                c[i] = new double[3];
            }
            MolAtom atom = m.getAtom(i);
            c[i][0] = atom.getX();
            c[i][1] = atom.getY();
            c[i][2] = atom.getZ();
        }
        return c;
    }

    /**
     * Sets the atom coordinates from an [atom][x, y, z] array.
     */
    public static void setMolCoordinates(Molecule m, double[][] coords) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            atom.setX(coords[i][0]);
            atom.setY(coords[i][1]);
            atom.setZ(coords[i][2]);
        }
    }
}
