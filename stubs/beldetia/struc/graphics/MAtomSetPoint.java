// Stand-in for the toolkit's beldetia.struc.graphics.MAtomSetPoint: a plain holder, the renderer is not rebuilt.
package beldetia.struc.graphics;

import beldetia.struc.MolAtom;

/**
 * A point of a drawing fixed to a set of atoms.
 */
public class MAtomSetPoint {
    private final MolAtom[] atoms;

    public MAtomSetPoint(MolAtom[] atoms) {
        this.atoms = atoms;
    }
}
