/*
 * Tests of GeometryPlugin covering parameter parsing, the molecule checks, distance, angle and
 * dihedral values, steric hindrance, the result molecules and the display. The helper plugin()
 * builds a plugin from key/value pairs. Apart from the licence test, results are read through
 * getResult without calling run, so the getters are expected to compute on the molecule that was
 * set.
 */
package beldetia.marvin.calculations;

import static beldetia.TestMolecules.read;
import static beldetia.TestMolecules.sdf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.Geometry;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.util.Properties;

public class GeometryPluginTest {
    /** Four carbons: 1-2 is 1.5 Å, the angle 1-2-3 is 90° and the dihedral 1-2-3-4 is +90°. */
    private static final String CHAIN = sdf("C 0 0 0, C 1.5 0 0, C 1.5 1.5 0, C 1.5 1.5 1.5", "1 2 1, 2 3 1, 3 4 1");

    /**
     * Parameters are set before the molecule, and a null molecule sets none, for tests that only
     * exercise parameter handling.
     */
    private static GeometryPlugin plugin(Molecule mol, String... keyValues) throws Exception {
        Properties params = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.setProperty(keyValues[i], keyValues[i + 1]);
        }
        GeometryPlugin plugin = new GeometryPlugin();
        plugin.setParameters(params);
        if (mol != null) {
            plugin.setMolecule(mol);
        }
        return plugin;
    }

    @Test
    public void runIsRefusedWithoutALicence() throws Exception {
        GeometryPlugin plugin = plugin(read(CHAIN), "type", "distance", "atoms", "1,2");
        // In this test setup the licence check refuses, so run is expected to throw
        // LicenseException.
        assertThrows(LicenseException.class, plugin::run);
    }

    @Test
    public void parametersSelectTypesAndRejectBadValues() throws Exception {
        // Type names are expected to be trimmed and lower-cased, keeping their order, so "
        // Distance , Angle " gives distance and then angle.
        assertArrayEquals(new Object[]{"distance", "angle"}, plugin(null, "type", " Distance , Angle ").getResultTypes());
        // An unknown type, atom number 0 and a non-numeric atom are each rejected inside
        // setParameters itself, which shows that atom numbers count from 1.
        assertThrows(PluginException.class, () -> plugin(null, "type", "volume"));
        assertThrows(PluginException.class, () -> plugin(null, "atoms", "0"));
        assertThrows(PluginException.class, () -> plugin(null, "atoms", "a"));
        // An empty type gives a remark rather than an exception, while no type key at all gives no
        // remark.
        assertEquals("No calculation type selected in the options dialog.", plugin(null, "type", "").getRemark());
        assertNull(plugin(null).getRemark());
    }

    @Test
    public void checkMoleculeRefusesReactionsRGroupsAndFragments() throws Exception {
        GeometryPlugin plugin = new GeometryPlugin();
        // CC>>CCO reads as a reaction, R# as an R-group atom and C.O as two fragments. Each
        // refusal message must name its reason, and plain ethanol must pass without an exception.
        assertTrue(refusal(plugin, read("CC>>CCO")).contains("reactions"));
        assertTrue(refusal(plugin, read(sdf("C 0 0 0, R# 1.5 0 0", "1 2 1"))).contains("R-groups"));
        assertTrue(refusal(plugin, read("C.O")).contains("multiple fragments"));
        plugin.checkMolecule(read("CCO"));
    }

    private static String refusal(GeometryPlugin plugin, Molecule mol) {
        return assertThrows(PluginException.class, () -> plugin.checkMolecule(mol)).getMessage();
    }

    @Test
    public void distanceAngleAndDihedralOfTheGivenAtoms() throws Exception {
        GeometryPlugin plugin = plugin(read(CHAIN), "type", "distance,angle,dihedral", "atoms", "1,2", "precision", "1");
        // Index 0 uses the stored atoms 1,2, giving 1.5 Å. The angle and dihedral calls pass their
        // own atom list, so 1,2,3 gives the right angle and 1-2-3-4 the +90° twist.
        assertEquals(1.5, (Double) plugin.getResult("distance", 0), 1e-9);
        assertEquals(90, (Double) plugin.getResult("angle", "1,2,3"), 1e-9);
        Object dihedral = plugin.getResult("dihedral", "1,2,3,4");
        assertEquals(90, (Double) dihedral, 1e-9);
        // Precision 1 gives one decimal, so 90 is written as 90.0.
        assertEquals("90.0", plugin.getResultAsString("dihedral", 0, dihedral));
        // An angle needs three atoms, so a list of two is rejected.
        assertThrows(PluginException.class, () -> plugin.getResult("angle", "1,2"));
    }

    @Test
    public void badAtomNumbersLeaveTheStoredAtomsAlone() throws Exception {
        GeometryPlugin plugin = plugin(read(CHAIN), "atoms", "2,3");
        // The rejected list "1,0" must not replace the stored 2,3. A null list then falls back to
        // 2–3, which gives 1.5 Å. Atoms 1 and 3 differ by 1.5 Å in both x and y, so their distance
        // is √2·1.5 ≈ 2.121.
        assertThrows(PluginException.class, () -> plugin.getResult("distance", "1,0"));
        assertEquals(1.5, (Double) plugin.getResult("distance", (String) null), 1e-9);
        assertEquals(Math.sqrt(2) * 1.5, (Double) plugin.getResult("distance", "1,3"), 1e-9);
    }

    @Test
    public void stericHindranceIsPerAtomAndLargerForACrowdedAtom() throws Exception {
        Geometry geometry = new Geometry();
        // Neopentane, CC(C)(C)C, has 5 carbons and 12 hydrogens, so a conformer with hydrogens
        // gives 17 per-atom values. Atom 1 is the central carbon with four neighbours, so its
        // value must exceed that of the terminal atom 0.
        geometry.setMolecule(read("CC(C)(C)C"));
        geometry.calculateLowestEnergyConformer();
        GeometryPlugin plugin = plugin(geometry.getLowestEnergyConformer(), "type", "hindrance");
        assertEquals(17, plugin.getResultCount("hindrance"));
        assertTrue((Double) plugin.getResult("hindrance", 1) > (Double) plugin.getResult("hindrance", 0));

        // Hindrance is per atom, so there is no single result molecule. getResultMolecules still
        // gives one molecule, whose only property, hindrance, is empty.
        assertNull(plugin.getResultMolecule());
        Molecule[] results = plugin.getResultMolecules();
        assertEquals(1, results.length);
        assertEquals("", results[0].getProperty("hindrance"));
        assertEquals(1, results[0].getPropertyCount());
    }

    @Test
    public void resultMoleculeHoldsEachMolecularTypeWithThePrecisionAsked() throws Exception {
        GeometryPlugin plugin = plugin(read(CHAIN), "type", "hindrance,distance", "atoms", "1,3", "precision", "3");
        // Only the molecular type, distance, goes into the result molecule. For atoms 1,3 it is
        // 1.5·√2 = 2.1213…, written with three decimals as 2.121.
        Molecule mol = plugin.getResultMolecule();
        assertEquals(1, mol.getPropertyCount());
        assertEquals("2.121", mol.getProperty("distance"));
    }

    @Test
    public void displayGathersTheResultMolecules() throws Exception {
        GeometryPlugin plugin = plugin(read(CHAIN), "type", "distance,hindrance", "atoms", "1,2");
        GeometryPluginDisplay display = new GeometryPluginDisplay();
        display.setPlugin(plugin);
        // One store call adds one array. It holds one molecule per type in the order given: the
        // distance with no precision parameter, written with two decimals as 1.50, then the empty
        // hindrance property.
        display.store();
        assertEquals(1, display.resultMolList.size());
        Molecule[] stored = display.resultMolList.get(0);
        assertEquals(2, stored.length);
        assertEquals("1.50", stored[0].getProperty("distance"));
        assertEquals("", stored[1].getProperty("hindrance"));
    }
}
