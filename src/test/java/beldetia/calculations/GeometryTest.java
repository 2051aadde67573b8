/*
 * JUnit tests of Geometry covering several areas: a conformer search from a SMILES without
 * coordinates, cancellation through a progress monitor, the energy of given coordinates,
 * projection areas and radii checked against values built from van der Waals radii, and steric
 * hindrance. Molecules come from TestMolecules. Several tests reuse one Geometry across
 * setMolecule calls, which checks what a new molecule resets.
 */
package beldetia.calculations;

import static beldetia.TestMolecules.read;
import static beldetia.TestMolecules.sdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import org.junit.Test;

public class GeometryTest {

    @Test
    public void lowestEnergyConformerOfAMoleculeWithoutCoordinates() throws Exception {
        Geometry geometry = new Geometry();
        geometry.setMolecule(read("CCO"));
        // SMILES input carries no coordinates, so the input dimension is expected to be 0.
        assertEquals(0, geometry.getInputMolDim());
        assertTrue(geometry.calculateLowestEnergyConformer());
        Molecule conformer = geometry.getLowestEnergyConformer();
        assertEquals(3, conformer.getDim());
        // CCO has 3 heavy atoms and 6 hydrogens (3 + 2 + 1), so 9 atoms means the conformer comes
        // with hydrogens added.
        assertEquals(9, conformer.getAtomCount());
        // The expected 1.43 Å, within 0.05, is a C–O single bond length.
        assertEquals(1.43, geometry.distance(1, 2), 0.05);
        assertTrue(Double.isFinite(geometry.dreidingEnergy()));
        // The exact comparison (zero tolerance) requires the "Energy" property text to parse back
        // to the very same double that dreidingEnergy returns.
        assertEquals(Double.parseDouble(conformer.getProperty("Energy")), geometry.dreidingEnergy(), 0);

        // A new molecule without a new search is expected to clear the conformer and to report
        // negative infinity as the energy. This differs from the NaN that a cancelled search
        // leaves.
        geometry.setMolecule(read("CCC"));
        assertNull(geometry.getLowestEnergyConformer());
        assertEquals(Double.NEGATIVE_INFINITY, geometry.dreidingEnergy(), 0);
    }

    @Test
    public void cancelledConformerSearchGivesNoEnergyAndNoMolecule() throws Exception {
        Geometry geometry = new Geometry();
        geometry.setMolecule(read("CCCO"));
        // A monitor that always reports cancellation makes the search give up. The test then
        // expects false, a NaN energy and no 3D molecule.
        geometry.setProgressMonitor(new MProgressMonitor() {
            public void setProgress(int progress) {
            }

            public boolean isCanceled() {
                return true;
            }
        });
        assertFalse(geometry.calculateLowestEnergyConformer());
        assertTrue(Double.isNaN(geometry.dreidingEnergy()));
        assertNull(geometry.get3DMolecule());
    }

    @Test
    public void energyOfGivenCoordinatesKeepsThemAndRisesWithAStretchedBond() throws Exception {
        // A search supplies relaxed coordinates, whose energy is then computed again by a second
        // Geometry without a search.
        Geometry search = new Geometry();
        search.setMolecule(read("CCO"));
        search.calculateLowestEnergyConformer();
        Molecule relaxed = search.getLowestEnergyConformer();

        Geometry geometry = new Geometry();
        geometry.setMolecule(relaxed);
        geometry.calculateDreidingEnergy();
        // Same coordinates should give the same energy: calculateDreidingEnergy on the search's
        // own conformer must match the search energy within 1e-6.
        assertEquals(search.dreidingEnergy(), geometry.dreidingEnergy(), 1e-6);
        // Zero tolerance on x and z checks that the energy calculation leaves the given
        // coordinates exactly as they were rather than optimising them.
        for (int i = 0; i < relaxed.getAtomCount(); i++) {
            assertEquals(relaxed.getAtom(i).getX(), geometry.get3DMolecule().getAtom(i).getX(), 0);
            assertEquals(relaxed.getAtom(i).getZ(), geometry.get3DMolecule().getAtom(i).getZ(), 0);
        }

        // Cloning keeps the relaxed molecule unchanged. Atom 2 is then moved 0.4 Å along x, and
        // the energy is expected to rise by more than 1 above the relaxed value.
        Molecule stretched = relaxed.cloneMolecule();
        stretched.getAtom(2).setX(stretched.getAtom(2).getX() + 0.4);
        geometry.setMolecule(stretched);
        geometry.calculateDreidingEnergy();
        assertTrue(geometry.dreidingEnergy() > search.dreidingEnergy() + 1);
    }

    @Test
    public void projectionOfALoneAtomIsItsDiscAndScalesWithTheRadii() throws Exception {
        // 18 is argon's atomic number. A lone atom projects to a disc of its van der Waals radius
        // in every orientation, so the minimal and maximal areas are both πr².
        double r = PeriodicSystem.getVanDerWaalsRadius(18);
        Geometry geometry = new Geometry();
        geometry.setMolecule(read(sdf("Ar 0 0 1", "")));
        geometry.calculateMoleculeProjection();
        assertEquals(Math.PI * r * r, geometry.getMinimalArea(), 1e-9);
        assertEquals(Math.PI * r * r, geometry.getMaximalArea(), 1e-9);
        assertEquals(r, geometry.getMaximalRadius(), 1e-9);

        // Doubling the radius scale factor doubles r, so the areas grow fourfold to 4πr² and the
        // radii twofold. The setting must take effect at the next calculateMoleculeProjection.
        geometry.setRadiusScaleFactor(2);
        geometry.calculateMoleculeProjection();
        assertEquals(4 * Math.PI * r * r, geometry.getMinimalArea(), 1e-9);
        assertEquals(4 * Math.PI * r * r, geometry.getMaximalArea(), 1e-9);
        assertEquals(2 * r, geometry.getMinimalRadius(), 1e-9);
        assertEquals(2 * r, geometry.getMaximalRadius(), 1e-9);
    }

    @Test
    public void projectionOfAStraightChainIsSmallestAlongItsAxis() throws Exception {
        // Cl–C≡C–Cl lies on the z axis with bonds of 1.64, 1.20 and 1.64 Å, ending at z = 4.48.
        Molecule chain = read(sdf("Cl 0 0 0, C 0 0 1.64, C 0 0 2.84, Cl 0 0 4.48", "1 2 1, 2 3 3, 3 4 1"));
        Geometry geometry = new Geometry();
        geometry.setMolecule(chain);
        geometry.calculateMoleculeProjection();
        double r = PeriodicSystem.getVanDerWaalsRadius(17);
        // Chlorine's radius must exceed carbon's, so seen end-on the outer chlorines hide the
        // carbons and the smallest projection is one chlorine disc, πr².
        assertTrue(r > PeriodicSystem.getVanDerWaalsRadius(6));
        assertEquals(Math.PI * r * r, geometry.getMinimalArea(), 0.1);
        assertEquals(r, geometry.getMinimalRadius(), 0.02);
        assertTrue(geometry.getMaximalArea() > 2 * geometry.getMinimalArea());
        // Side-on, the enclosing circle reaches from the chain's midpoint at 4.48 / 2 = 2.24 Å out
        // to an end atom, plus that atom's radius, giving 2.24 + r.
        assertEquals(4.48 / 2 + r, geometry.getMaximalRadius(), 0.02);

        geometry.setRadiusScaleFactor(2);
        geometry.calculateMoleculeProjection();
        // With doubled radii the end-on view is still one chlorine disc, now 4πr². The tolerance
        // grows to 0.4 with the scaled area.
        assertEquals(4 * Math.PI * r * r, geometry.getMinimalArea(), 0.4);
    }

    /**
     * The 20-second timeout fails the test if the projection of the first molecule of
     * example/molecules.sdf does not finish in time. The two areas are fixed expectations for that
     * molecule.
     */
    @Test(timeout = 20000)
    public void projectionOfTheFirstExampleMoleculeFinishes() throws Exception {
        Geometry geometry = new Geometry();
        geometry.setMolecule(new MolImporter("example/molecules.sdf").read());
        geometry.calculateMoleculeProjection();
        assertEquals(15.4, geometry.getMinimalArea(), 0.4);
        assertEquals(21.9, geometry.getMaximalArea(), 0.4);
    }

    @Test
    public void stericHindranceSkipsAtomsAtZeroDistance() throws Exception {
        Geometry geometry = new Geometry();
        // Two argons share the origin, and krypton sits 2 Å away.
        geometry.setMolecule(read(sdf("Ar 0 0 0, Ar 0 0 0, Kr 0 0 2", "")));
        double r = PeriodicSystem.getCovalentRadius(36) / PeriodicSystem.getCovalentRadius(6);
        // The expected hindrance of atom 0 counts krypton only. Its covalent radius relative to
        // carbon's is cubed and divided by 2³ = 8 for the distance of 2 Å. The coinciding argon,
        // at distance 0, adds nothing rather than dividing by zero.
        double fromKr = r * r * r / 8;
        assertEquals(fromKr, geometry.stericHindrance(0), 1e-12);
        // Hindrance runs on the given coordinates and is still expected to leave a 3D molecule
        // behind.
        assertNotNull(geometry.get3DMolecule());
    }
}
