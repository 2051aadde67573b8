// Stand-in for the toolkit's beldetia.struc.PeriodicSystem: radii from OpenChemLib's tables.
package beldetia.struc;

import com.actelion.research.chem.conf.VDWRadii;

/**
 * Atomic radii in Angstrom.
 */
public class PeriodicSystem {
    public static double getCovalentRadius(int atno) {
        return VDWRadii.getCovalentRadius(atno);
    }

    public static double getVanDerWaalsRadius(int atno) {
        return VDWRadii.getVDWRadius(atno);
    }
}
