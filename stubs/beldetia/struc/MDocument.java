// Stand-in for the toolkit's beldetia.struc.MDocument: a holder of drawn objects, the renderer is not rebuilt.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * The document of a molecule: the molecule and the graphical objects drawn over it.
 */
public class MDocument {
    private final List<Object> objects = new ArrayList<>();

    /** Attaches itself to the molecule, so that {@link Molecule#getDocument()} returns it. */
    public MDocument(Molecule mol) {
        mol.setDocument(this);
    }

    public void addObject(Object o) {
        objects.add(o);
    }
}
