// Stand-in for the toolkit's beldetia.marvin.plugin.CalculatorPlugin: the base that the host drives.
package beldetia.marvin.plugin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;
import java.util.Properties;

/**
 * A calculator plugin: the host sets its parameters and molecule, runs it and reads its results.
 */
public abstract class CalculatorPlugin {
    /** The licence environment the host runs in; nothing here sets it. */
    protected String licenseEnvironment;

    private Molecule inputMolecule;

    private int precision = 2;

    public abstract void setParameters(Properties prop) throws PluginException;

    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract int getResultCount(Object type);

    public abstract Object getResult(Object type, int entity) throws PluginException;

    public abstract String getResultAsString(Object type, int idx, Object res) throws PluginException;

    public abstract String getTypeString(Object type);

    public abstract Molecule[] getResultMolecules() throws PluginException;

    public abstract String getWarningMessage();

    protected abstract void setInputMolecule(Molecule m) throws PluginException;

    /** Checks the molecule, keeps it and hands it to the calculation. */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        inputMolecule = mol;
        setInputMolecule(mol);
    }

    /** The base accepts every molecule; plugins add their own restrictions. */
    public void checkMolecule(Molecule mol) throws PluginException {
    }

    protected void checkType(String type, String[] valid) throws PluginException {
        for (String v : valid) {
            if (v.equals(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    protected String removeWhitespace(String s) {
        return s.replaceAll("\\s", "");
    }

    /** @param prec the number of decimals; null keeps the current one */
    protected void setDoublePrecision(String prec) {
        if (prec != null) {
            precision = Integer.parseInt(prec.trim());
        }
    }

    protected String format(double d) {
        return String.format(Locale.ROOT, "%." + precision + "f", d);
    }

    protected boolean isRgrouped(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    public int getAtomCount() {
        return inputMolecule.getAtomCount();
    }

    /** A copy of the input molecule, for the display. */
    public Molecule getDisplayMolecule() {
        return inputMolecule.cloneMolecule();
    }
}
