// Stand-in for the toolkit's beldetia.calculations.HBondViewer: only the members GeometryPlugin calls.
package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the intramolecular hydrogen bonds of a 3D molecule: a hydrogen on N or O within 2.5 Å of
 * another N or O that is not bonded to its donor. Only the molecule's own coordinates are taken,
 * as one conformer.
 */
public class HBondViewer {
    private static final double MAX_DISTANCE = 2.5;

    private Molecule molecule;
    private final List<int[]> couples = new ArrayList<>();

    /** Conformer generation is not part of this stand-in; the molecule counts as one conformer. */
    public void setTakeConformers(boolean take) {
    }

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    public void calcDACouples() {
        couples.clear();
        for (int h = 0; h < molecule.getAtomCount(); h++) {
            int donor = molecule.getAtom(h).getAtno() == 1 ? nearest(h) : -1;
            if (donor < 0 || !isNOrO(donor)) {
                continue;
            }
            for (int a = 0; a < molecule.getAtomCount(); a++) {
                if (a != donor && isNOrO(a) && distance(h, a) <= MAX_DISTANCE && !bonded(donor, a)) {
                    couples.add(new int[]{a, h});
                }
            }
        }
    }

    public int getConformerCount() {
        return molecule.getDim() == 3 ? 1 : 0;
    }

    public int getHBondCountOfConformer(int conformer) {
        return couples.size();
    }

    /** @return {acceptor, hydrogen} */
    public int[] getADCoupleOfConformer(int conformer, int i) {
        return couples.get(i);
    }

    private boolean isNOrO(int i) {
        int atno = molecule.getAtom(i).getAtno();
        return atno == 7 || atno == 8;
    }

    private double distance(int i, int j) {
        return molecule.getAtom(i).getLocation().distance(molecule.getAtom(j).getLocation());
    }

    /** Two atoms closer than their covalent radii and 0.4 Å count as bonded. */
    private boolean bonded(int i, int j) {
        return distance(i, j) < PeriodicSystem.getCovalentRadius(molecule.getAtom(i).getAtno())
                + PeriodicSystem.getCovalentRadius(molecule.getAtom(j).getAtno()) + 0.4;
    }

    /** The atom nearest to i, the one a hydrogen is bonded to. */
    private int nearest(int i) {
        int best = -1;
        for (int j = 0; j < molecule.getAtomCount(); j++) {
            if (j != i && (best < 0 || distance(i, j) < distance(i, best))) {
                best = j;
            }
        }
        return best;
    }
}
