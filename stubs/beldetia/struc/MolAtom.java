// Stand-in for the toolkit's beldetia.struc.MolAtom: only the members this project calls.
package beldetia.struc;

import com.actelion.research.chem.Coordinates;

/**
 * An atom of a {@link Molecule}: atomic number, formal charge and coordinates in the file's frame.
 */
public class MolAtom {
    /** The atomic number given to an R-group atom ("R#" in a molfile). */
    public static final int RGROUP = 128;

    private final int atno;
    private int charge;
    private double x, y, z;
    private String extraLabel;

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getAtno() { return atno; }

    public int getCharge() { return charge; }

    public void setCharge(int charge) { this.charge = charge; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public void setZ(double z) { this.z = z; }

    public Coordinates getLocation() {
        return new Coordinates(x, y, z);
    }

    /** The label is kept on the atom for the display. */
    public void setExtraLabel(String label) {
        extraLabel = label;
    }
}
