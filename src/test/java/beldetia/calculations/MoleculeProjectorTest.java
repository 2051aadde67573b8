/*
 * Tests of MoleculeProjector in three areas. The first runs its command-line main on a temporary
 * SD file. The second compares the projected area of two overlapping atoms with the
 * circle-intersection formula. The third checks that the swapped state switches the molecule
 * between the minimal and maximal orientations. Output from main is captured by redirecting
 * System.out and parsed back by splitting on $$$$ and matching SD data fields.
 */
package beldetia.calculations;

import static beldetia.TestMolecules.read;
import static beldetia.TestMolecules.sdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoleculeProjectorTest {

    @Test
    public void mainWritesInputMinimalAndMaximalRecordsAndSkipsMultiFragmentMolecules() throws Exception {
        File file = File.createTempFile("projector", ".sdf");
        file.deleteOnExit();
        // There are three records: a bent three-atom chain, two unbonded neon atoms forming two
        // fragments, and a linear C–C≡N chain. Each has one nonzero z coordinate, so no record
        // lies flat in the z = 0 plane.
        Files.writeString(file.toPath(),
                sdf("O 0 0 0.1, C 1.43 0 0, C 2 1.3 0.4", "1 2 1, 2 3 1")
                        + sdf("Ne 0 0 0.1, Ne 5 0 0", "")
                        + sdf("C 0 0 0.1, C 1.2 0 0, N 2.35 0 0", "1 2 1, 2 3 3"));
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(captured, true));
            // Standard error goes to a throwaway buffer, which keeps anything main reports there
            // out of the test log. Both streams are restored in finally even if main throws.
            System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
            MoleculeProjector.main(new String[]{file.getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Two projectable molecules times three records each (input, minimal, maximal) gives 6,
        // which means the two-fragment neon record writes nothing.
        String[] records = captured.toString().split("\\$\\$\\$\\$\n");
        assertEquals(6, records.length);
        for (int mol = 0; mol < 2; mol++) {
            // Record 3·mol is the input copy and carries no projection area. Record 3·mol+1 holds
            // the minimal orientation and 3·mol+2 the maximal one, whose area must be positive and
            // not below the minimal.
            assertFalse(records[3 * mol].contains("projectionarea"));
            double min = value(records[3 * mol + 1], "projectionarea");
            double max = value(records[3 * mol + 2], "projectionarea");
            assertTrue(min > 0 && min <= max);
            assertTrue(value(records[3 * mol + 2], "projectionradius") > 0);
        }
        // Record 3 is the input copy of the second molecule written; its nitrogen shows it is the
        // C–C≡N record and not the neon pair.
        assertTrue(records[3].contains(" N "));
    }

    private static double value(String record, String property) {
        // An SD data field is a "> <name>" line followed by its value, and the group takes the
        // first non-blank token after the header.
        Matcher m = Pattern.compile("> <" + property + ">\n\\s*(\\S+)").matcher(record);
        assertTrue(property + " in " + record, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void areaOfTwoOverlappingAtomsIsTwoDiscsLessTheirLens() throws Exception {
        double d = 1.5;
        // The projection is taken as given, along z, so the carbons' 0.5 z offset drops out and
        // their projected distance d is 1.5.
        MoleculeProjector projector = new MoleculeProjector(read(sdf("C 0 0 0, C 1.5 0 0.5", "1 2 1")));
        double r = PeriodicSystem.getVanDerWaalsRadius(6);
        // Two discs of radius r with centres d apart overlap in a lens of area 2r²·acos(d/2r) −
        // (d/2)·√(4r² − d²), and the union is 2πr² less that lens.
        double lens = 2 * r * r * Math.acos(d / (2 * r)) - d / 2 * Math.sqrt(4 * r * r - d * d);
        assertEquals(2 * Math.PI * r * r - lens, projector.calculateArea(), 1e-9);
        // The enclosing circle is centred between the two atoms, so its radius is half the
        // distance plus one atomic radius, r + 0.75.
        assertEquals(r + d / 2, projector.circleRadius, 1e-9);
    }

    @Test
    public void swappedStateHoldsTheMinimalAndUnswappedTheMaximalOrientation() throws Exception {
        MoleculeProjector projector = new MoleculeProjector(
                read(sdf("C 0 0 0, C 1.5 0 0.2, C 2.2 1.3 0, O 3.6 1.4 0.3", "1 2 1, 2 3 1, 3 4 1")));
        // After run, setSwapped(true) must leave the molecule in the minimal-area orientation and
        // setSwapped(false) in the maximal one.
        projector.run();
        projector.setSwapped(true);
        Molecule mol = projector.getMolecule();
        double x = mol.getAtom(3).getX(), y = mol.getAtom(3).getY(), z = mol.getAtom(3).getZ();
        assertEquals(projector.getMinimalArea(), projector.calculateArea(), 1e-9);
        projector.setSwapped(false);
        assertEquals(projector.getMaximalArea(), projector.calculateArea(), 1e-9);
        // Leaving the swapped state is expected to cycle the axes: the new x is the old y, the new
        // y the old z and the new z the old x.
        assertEquals(y, mol.getAtom(3).getX(), 1e-12);
        assertEquals(z, mol.getAtom(3).getY(), 1e-12);
        assertEquals(x, mol.getAtom(3).getZ(), 1e-12);
        assertTrue(projector.getMinimalArea() < projector.getMaximalArea());
    }
}
