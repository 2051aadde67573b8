/*
 * Computes geometric descriptors of a single-fragment molecule through a shared Geometry engine:
 * Dreiding energy, distance, angle, dihedral, per-atom steric hindrance, projection areas and
 * radii, and intramolecular H-bond counts. setParameters chooses the result types and switches on
 * the optional calculations, setInputMolecule hands the molecule to the engine, run performs the
 * calculations, and getResult, getResultMolecule and getResultMolecules read the values
 * afterwards. Distance, angle and dihedral read the atoms field, which holds 0-based indices
 * converted from 1-based input. H-bond pairs found by run are cached in fields and served by
 * package-private getters.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.calculations.HBondViewer;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class GeometryPlugin extends CalculatorPlugin {
    /**
     * Every token of the "type" property is passed to checkType together with this list.
     */
    private static String[] validTypes = new String[]{
            "dreidingenergy",
            "distance",
            "angle",
            "dihedral",
            "hindrance",
            "minimalprojectionarea",
            "maximalprojectionarea",
            "minimalprojectionradius",
            "maximalprojectionradius",
    };

    /**
     * Types reported by getResultTypes and iterated when result molecules are built; it starts
     * with all nine valid types and is replaced as a whole when setParameters receives a "type"
     * property.
     */
    private Object[] resultTypes = {
            "dreidingenergy",
            "distance",
            "angle",
            "dihedral",
            "hindrance",
            "minimalprojectionarea",
            "maximalprojectionarea",
            "minimalprojectionradius",
            "maximalprojectionradius",
    };

    /**
     * Multiplier used by getResultMolecule to turn the engine's kcal/mol energy into kJ/mol.
     */
    private static final double KCAL_TO_KJ = 4.184;

    private static final String NO_TYPE_MESSAGE =
            "No calculation type selected in the options dialog.";

    /**
     * Set by run when the lowest-energy conformer cannot be computed; being static, it is shared
     * by all instances, and getWarningMessage returns it only while no 3D molecule exists.
     */
    private static String warningMessage = "";

    private Geometry geometry = null;

    /**
     * Read by run: "if2D" replaces the input by its lowest-energy conformer when the input
     * dimension is 2 or less, "always" does so for any input, and any other value measures the
     * input coordinates.
     */
    private String calcForLEConformer = "if2D";

    private boolean calculateEnergy = false;

    private boolean calculateMoleculeProjections = false;

    /**
     * 0-based atom indices produced by setAtoms; distance needs 2, angle 3 and dihedral 4 of them.
     */
    private int[] atoms;

    private HBondViewer hBondViewer = new HBondViewer();

    private boolean calculateHBondCount = false;

    private int hBondCount = 0;

    /**
     * One two-element donor–acceptor atom index pair per H bond found in conformer 0 by the last
     * calculateHBonds call.
     */
    private int[][] hBondCouples = null;

    private boolean hasConformerHBonds = false;

    /**
     * Becomes false when "energyunit" is anything other than "kcal/mol" (case ignored), which
     * makes getResultMolecule report kJ/mol.
     */
    private boolean energyInKcal = true;
    
    
    public GeometryPlugin() {
        geometry = new Geometry();
    }

    private void checkLicense2() throws LicenseException {
        // The single-mode environment needs no license lookup; any other environment is checked
        // against this plugin's product name.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) 
        	return;
        
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
    	return "Geometry Plugin Group";
    }

    /**
     * Type tokens are lowercased and stripped of whitespace, so "Distance, Angle" yields
     * resultTypes {"distance", "angle"}; the calculation flags are only ever switched on here,
     * never off.
     */
    public void setParameters(Properties prop) throws PluginException {
        String typeStr = prop.getProperty("type");

        if (typeStr != null) {
            StringTokenizer tok = new StringTokenizer(typeStr, ",");
            resultTypes = new Object[tok.countTokens()];
            int index = 0;
            while (tok.hasMoreTokens()) {
                String typename = removeWhitespace(tok.nextToken().toLowerCase());
                checkType(typename, validTypes);
                if (typename.equals("dreidingenergy"))
                    setCalculateEnergy(true);
                if (typename.equals("hbondcount"))
                    setCalculateHBondCount(true);
                if (typename.equals("minimalprojectionarea") ||
                        typename.equals("maximalprojectionarea") ||
                        typename.equals("minimalprojectionradius") ||
                        typename.equals("maximalprojectionradius"))
                    setCalculateMoleculeProjections(true);
                resultTypes[index++] = typename;
            }
        }

        setDoublePrecision(prop.getProperty("precision"));

        // Without this key the mode falls back to "if2D", even if setCalculateForLEConformer set
        // something else earlier.
        calcForLEConformer = prop.getProperty("calcforleconformer", "if2D");

        setOptimization(Integer.parseInt(prop.getProperty("optimization", "1")));

        // For example, "kJ/mol" or any unrecognised unit sets energyInKcal to false.
        energyInKcal = prop.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");

        setRadiusScaleFactor(Double.parseDouble(prop.getProperty("radiusscalefactor", "1.0")));

        String atomsStr = prop.getProperty("atoms");
        // Atom numbers are given 1-based, as in "1,2,3"; when the key is absent the atoms set
        // earlier stay in place.
        if (atomsStr != null) {
            try {
                setAtoms(StringUtil.parseInts(atomsStr));
            } catch (NumberFormatException e) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
    }

    /**
     * Decrements each number in the given array itself, so "2,5" becomes {1, 4}; a 0 or negative
     * number drops below zero and is rejected.
     */
    private void setAtoms(int[] ats) throws PluginException {
        for (int i = 0; i < ats.length; ++i) {
            if (--ats[i] < 0) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        atoms = ats;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        geometry.setProgressMonitor(pmon);
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    @Override
	public void checkMolecule(Molecule mol) throws PluginException {
        // The inherited checks run first, then reactions, R-group molecules and multi-fragment
        // molecules are rejected in that order.
        super.checkMolecule(mol);

        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        // molecules with R-grouped atoms not allowed
        if (isRgrouped(mol)) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with R-groups.");
        }
        if (mol.getFragCount() > 1) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with multiple fragments.");
        }
    }


    /**
     * This method sets the input mol. for the calculation.
     */
    protected void setInputMolecule(Molecule m) throws PluginException {
        geometry.setMolecule(m);
    }

    public void setCalculateEnergy(boolean calcEn) {
        calculateEnergy = calcEn;
    }

    private boolean shouldCalculateEnergy() {
        return calculateEnergy;
    }

    public void setCalculateForLEConformer(String calcFor) {
        calcForLEConformer = calcFor;
    }

    public void setOptimization(int level) {
        geometry.setOptimization(level);
    }

    private boolean calculateLowestEnergy() {
        return geometry.calculateLowestEnergyConformer();
    }

    public Molecule getLowestEnergyConformer() {
        return geometry.getLowestEnergyConformer();
    }

    private void calculateDreiding() {
        geometry.calculateDreidingEnergy();
    }

    public double getDreidingEnergy() {
        return geometry.dreidingEnergy();
    }

    public double getDistance(int ia1, int ia2) {
        return geometry.distance(ia1, ia2);
    }

    /**
     * The array length must match the measurement, so for example a three-atom selection is
     * rejected here rather than read partially.
     */
    public double getDistance(int[] ats) throws PluginException {
        if (ats == null || ats.length != 2) {
            throw new PluginException("Atoms are not set properly for distance calculation.");
        }
        return geometry.distance(ats[0], ats[1]);
    }

    public double getAngle(int ia1, int ia2, int ia3) {
        return geometry.angle(ia1, ia2, ia3);
    }

    public double getAngle(int[] ats) throws PluginException {
        if (ats == null || ats.length != 3) {
            throw new PluginException("Atoms are not set properly for angle calculation.");
        }
        return geometry.angle(ats[0], ats[1], ats[2]);
    }

    public double getDihedral(int ia1, int ia2, int ia3, int ia4) {
        return geometry.dihedral(ia1, ia2, ia3, ia4);
    }

    public double getDihedral(int[] ats) throws PluginException {
        if (ats == null || ats.length != 4) {
            throw new PluginException("Atoms are not properly set for dihedral calculaton.");
        }
        return geometry.dihedral(ats[0], ats[1], ats[2], ats[3]);
    }

    public double getStericHindrance(int ia) {
        return geometry.stericHindrance(ia);
    }

    public void setCalculateMoleculeProjections(boolean calcMprojs) {
        calculateMoleculeProjections = calcMprojs;
    }

    public double getMinimalProjectionArea() {
        return geometry.getMinimalArea();
    }

    public double getMaximalProjectionArea() {
        return geometry.getMaximalArea();
    }

    public double getMinimalProjectionRadius() {
        return geometry.getMinimalRadius();
    }

    public double getMaximalProjectionRadius() {
        return geometry.getMaximalRadius();
    }

    public void setRadiusScaleFactor(double rsf) {
        geometry.setRadiusScaleFactor(rsf);
    }

    /**
     * Looks only at the given geometry, since conformer generation is turned off, and stores the
     * count and pairs of conformer 0; returns false when the viewer reports no conformers.
     */
    private boolean calculateHBonds(Molecule mol) {
        boolean hasHBonds = false;
        hBondCount = 0;

        hBondViewer.setTakeConformers(false);
        hBondViewer.setMolecule(mol);
        hBondViewer.calcDACouples();

        if (hBondViewer.getConformerCount() == 0) {
            hBondCount = 0;
        } else {
            hasHBonds = true;
            hBondCount = hBondViewer.getHBondCountOfConformer(0);
            // Each pair is copied into a fresh array, so later viewer calls do not change the
            // cached pairs.
            hBondCouples = new int[hBondCount][];
            for (int i = 0; i < hBondCount; i++) {
                hBondCouples[i] = new int[2];
                hBondCouples[i][0] = hBondViewer.getADCoupleOfConformer(0, i)[0];
                hBondCouples[i][1] = hBondViewer.getADCoupleOfConformer(0, i)[1];
            }
        }
        return hasHBonds;
    }

    /**
     * Based on the stored count, not on the value that calculateHBonds returned.
     */
    boolean hasHBonds() {
        return hBondCount != 0;
    }

    int getHBondCount() {
        return hBondCount;
    }

    int[] getHBondCouple(int i) {
        return hBondCouples[i];
    }

    void setCalculateHBondCount(boolean calcHBondCount) {
        calculateHBondCount = calcHBondCount;
    }

    /**
     * This method starts the calculation.
     *
     * @return true if the result is defined, false otherwise
     */
    public boolean run() throws PluginException {
        // The license is checked before any geometry work is started.
        checkLicense2();

        // For example, with the default "if2D", a 2D drawing gets its lowest-energy conformer,
        // while a 3D input goes to the else branches and keeps its own coordinates.
        if ((calcForLEConformer.equals("if2D") && (geometry.getInputMolDim() <= 2))
                || calcForLEConformer.equals("always")) {
            if (!calculateLowestEnergy()) {
                warningMessage = "Calculation failed.";
                return false;
            }
        } else if (geometry.getInputMolDim() == 0) {
            throw new PluginException("Geometry calculation with molecule in " +
                    "0 dimension format.");
        } else {
            // Explicit Dreiding energy is computed only when the input geometry is used directly.
            if (shouldCalculateEnergy())
                calculateDreiding();
        }
        // Projections and H bonds are computed after the geometry branch above, because they read
        // the molecule that branch leaves behind.
        if (calculateMoleculeProjections) {
            geometry.calculateMoleculeProjection();
        }
        if (calculateHBondCount) {
            hasConformerHBonds = calculateHBonds(geometry.get3DMolecule());
        }
        return true;
    }

    /**
     * Returns with the result.
     *
     * @param type   calculation type, e.g. dreiding energy
     * @param entity entity specifier, e.g. number of the atom for atomic property
     * @return the result of the required calculation type for the given entity
     * @throws PluginException if the given type isn't supported
     *                         or the atoms are not set properly
     */
    public Object getResult(Object type, int entity) throws PluginException {

        // Types are matched ignoring case; distance, angle and dihedral take their atoms from the
        // atoms field and ignore entity, hindrance uses entity as the 0-based atom index, and
        // every other type ignores both.
        String typeStr = type.toString();

        if (typeStr.equalsIgnoreCase("dreidingenergy")) {
            return new Double(getDreidingEnergy());
        } else if (typeStr.equalsIgnoreCase("hbondcount")) {
            return new Integer(getHBondCount());
        } else if (typeStr.equalsIgnoreCase("distance")) {
            return new Double(getDistance(atoms));
        } else if (typeStr.equalsIgnoreCase("angle")) {
            return new Double(getAngle(atoms));
        } else if (typeStr.equalsIgnoreCase("dihedral")) {
            return new Double(getDihedral(atoms));
        } else if (typeStr.equalsIgnoreCase("hindrance")) {
            return new Double(getStericHindrance(entity));
        } else if (typeStr.equalsIgnoreCase("minimalprojectionarea")) {
            return new Double(getMinimalProjectionArea());
        } else if (typeStr.equalsIgnoreCase("maximalprojectionarea")) {
            return new Double(getMaximalProjectionArea());
        } else if (typeStr.equalsIgnoreCase("minimalprojectionradius")) {
            return new Double(getMinimalProjectionRadius());
        } else if (typeStr.equalsIgnoreCase("maximalprojectionradius")) {
            return new Double(getMaximalProjectionRadius());
        } else {
            // Reached, for example, by a misspelled type such as "angles".
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Parses a 1-based atom list into the atoms field and then delegates with entity 0; a null
     * spec keeps the atoms already set.
     */
    public Object getResult(Object type, String entitySpec) throws PluginException {
        if (entitySpec != null)
            try {
                setAtoms(StringUtil.parseInts(entitySpec));
            } catch (NumberFormatException e) {
                throw new PluginException("Atoms are not set properly.");
            }

        return getResult(type, 0);
    }

    public String getResultAsString(Object type, int idx, Object res) throws PluginException {
        // Doubles go through the inherited precision formatting, integers are printed plainly, and
        // molecules are written in SDF format.
        if (res instanceof Double)
            return format((Double) res);
        else if (res instanceof Integer)
            return String.valueOf(((Integer) res).intValue());
        else if (res instanceof Molecule)
            return ((Molecule) res).toFormat("sdf:-a");
        else
            throw new PluginException("Result should be a double, integer \n" +
                    " or molecule object instead of: " +
                    res);
    }

    /**
     * Returns with the number of entities on which this plugin calculates.
     *
     * @param type result type
     * @return the number of atoms for atomic results, 1 otherwise
     */
    public int getResultCount(Object type) {
        // Hindrance yields one value per atom; every other type yields a single value.
        if (getResultDomain(type) == 1)
            return getAtomCount();
        else
            return 1;
    }

    /**
     * Specifies whether this plugins calculates on the atoms
     * of the molecule (e.g. steric hindrance) or on the molecule
     * as a whole.
     *
     * @return 1 for atomic results, 2 for molecular results
     */
    public int getResultDomain(Object type) {
        if (type.toString().equalsIgnoreCase("hindrance"))
            return 1;
        else
            return 2;
    }

    /**
     * Returns with the types of result that this plugin can calculates.
     *
     * @return the available calculation types. Same as getResult() is able
     *         to processes
     */
    public Object[] getResultTypes() {
        return resultTypes;
    }

    /**
     * Returns with a readable name for the given result type.
     */
    public String getTypeString(Object type) {
        // Types are matched ignoring case, and an unrecognised type is returned by its own text.
        String typeStr = type.toString().toLowerCase();
        if (typeStr.equals("dreidingenergy"))
            return "Dreiding energy";
        else if (typeStr.equals("hbondcount"))
            return "Intramolecular H bond count";
        else if (typeStr.equals("distance"))
            return "Distance";
        else if (typeStr.equals("angle"))
            return "Angle";
        else if (typeStr.equals("dihedral"))
            return "Dihedral";
        else if (typeStr.equals("hindrance"))
            return "Steric hindrance";
        else if (typeStr.equals("minimalprojectionarea"))
            return "Minimal projection area";
        else if (typeStr.equals("maximalprojectionarea"))
            return "Maximal projection area";
        else if (typeStr.equals("minimalprojectionradius"))
            return "Minimal projection radius";
        else if (typeStr.equals("maximalprojectionradius"))
            return "Maximal projection radius";
        else
            return type.toString();
    }

    /**
     * @return a molecule with all calculated properties stored
     *         or null if there are none.
     */
    public Molecule getResultMolecule() throws PluginException {
        // Molecule-wide results are attached as properties of the engine's 3D molecule, so no
        // molecule means no result molecule.
        Molecule mol = geometry.get3DMolecule();
        if (mol == null)
            return null;

        // Old properties are cleared first so that only this run's results appear.
        mol.clearProperties();
        for (int i = 0; i < resultTypes.length; ++i) {
            Object type = resultTypes[i];
            // Per-atom types such as hindrance are skipped here; getResultMolecules labels them on
            // atoms instead.
            if (getResultDomain(type) == 2) {
                Object results = getResult(type, 0);
                if (type.toString().toLowerCase().equals("dreidingenergy")) {
                    if (!energyInKcal) {
                        // The energy is converted from the raw value, so 12.5 kcal/mol is stored
                        // as format(52.3) plus " kJ/mol".
                        mol.setProperty(type.toString(),
                                format(getDreidingEnergy() * KCAL_TO_KJ) + " kJ/mol");
                    } else {
                        mol.setProperty(type.toString(),
                                getResultAsString(type, 0, results) + " kcal/mol");
                    }
                } else {
                    mol.setProperty(type.toString(), getResultAsString(type, 0, results));
                }
            }
        }
        // Null when no molecule-wide type was selected, for example when only "hindrance" was
        // requested.
        return mol.getPropertyCount() > 0 ? mol : null;
    }

    /**
     * Returns with a list of molecules for the calculations in this
     * plugin specifying the results with descriptive names.
     *
     * @return list of result molecules.
     */
    @Override
    public Molecule[] getResultMolecules() throws PluginException {
    	// The molecule-wide result comes first, followed by one labelled molecule for each
    	// per-atom type.
    	ArrayList<Molecule> resultMolList = new ArrayList<Molecule>();
        Molecule mol = getResultMolecule();
        if (mol != null)
            resultMolList.add(mol);

        for (int i = 0; i < resultTypes.length; ++i) {
            Object type = resultTypes[i];
            if (getResultDomain(type) == 1) {

                // Each per-atom type gets its own display molecule whose properties are cleared
                // and which carries an empty property named after the type.
                mol = getDisplayMolecule();
                mol.clearProperties();
                mol.setProperty(type.toString(), "");

                // Each atom's formatted value becomes that atom's extra label, with index j used
                // as the entity.
                for (int j = mol.getAtomCount() - 1; j >= 0; --j) {
                    String s = getResultAsString(type, j, getResult(type, j));
                    mol.getAtom(j).setExtraLabel(s);
                }
                resultMolList.add(mol);
            }
        }
        // Null rather than an empty array when there is nothing to show.
        if (resultMolList.size() == 0)
            return null;

        Molecule[] resultMolecules = new Molecule[resultMolList.size()];
        resultMolList.toArray(resultMolecules);
        return resultMolecules;
    }

    public String getRemark() {
        // Gives the no-type message when the type list is missing or empty, for example after a
        // "type" property with no tokens.
        return (resultTypes == null || resultTypes.length == 0 ? NO_TYPE_MESSAGE : null);
    }

	public String getWarningMessage() {
        // A warning is reported only when there is no 3D molecule; once one exists the message is
        // empty.
        return geometry.get3DMolecule() == null ? warningMessage : "";
    }

    public boolean isMultiThreadedRunEnabled() {
        return false;
    }
}
