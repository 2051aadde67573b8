// Stand-in for the toolkit's beldetia.struc.Molecule: only the members this project calls. 3D coordinates
// and energies come from OpenChemLib's conformer generator and its MMFF94s+ force field (kcal/mol).
package beldetia.struc;

import beldetia.marvin.util.MProgressMonitor;
import com.actelion.research.chem.StereoMolecule;
import com.actelion.research.chem.forcefield.mmff.ForceFieldMMFF94;
import org.openmolecules.chem.conf.gen.ConformerGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A molecule: its atoms and bonds in the file's order, a property map and a dimension. The atom
 * order never changes, except that {@link #hydrogenize(boolean)} appends; OpenChemLib's molecule is
 * built only inside the methods that need it and its results are mapped back by index.
 */
public class Molecule {
    private static final long SEED = 12345L;
    private static final int[] OCL_BOND_TYPES = {0, com.actelion.research.chem.Molecule.cBondTypeSingle,
            com.actelion.research.chem.Molecule.cBondTypeDouble, com.actelion.research.chem.Molecule.cBondTypeTriple,
            com.actelion.research.chem.Molecule.cBondTypeDelocalized};

    static {
        ForceFieldMMFF94.initialize(ForceFieldMMFF94.MMFF94SPLUS);
    }

    private final List<MolAtom> atoms = new ArrayList<>();
    /** Each bond is {first atom, second atom, order}; order 4 is aromatic. */
    private final List<int[]> bonds = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private int dim;
    private boolean reaction;
    private MDocument document;

    public void addAtom(MolAtom atom) {
        atoms.add(atom);
    }

    public void addBond(int atom1, int atom2, int order) {
        bonds.add(new int[]{atom1, atom2, order});
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** 0 without coordinates, 2 for planar coordinates, 3 for 3D ones. */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public boolean isReaction() {
        return reaction;
    }

    public void setReaction(boolean reaction) {
        this.reaction = reaction;
    }

    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument document) {
        this.document = document;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void clearProperties() {
        properties.clear();
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** A deep copy of the atoms, bonds and properties; the document stays with the original. */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        for (MolAtom a : atoms) {
            MolAtom c = new MolAtom(a.getAtno(), a.getX(), a.getY(), a.getZ());
            c.setCharge(a.getCharge());
            m.addAtom(c);
        }
        for (int[] b : bonds) {
            m.addBond(b[0], b[1], b[2]);
        }
        m.properties.putAll(properties);
        m.dim = dim;
        m.reaction = reaction;
        return m;
    }

    /** The number of connected components. */
    public int getFragCount() {
        int[] root = new int[atoms.size()];
        for (int i = 0; i < root.length; i++) {
            root[i] = i;
        }
        int count = root.length;
        for (int[] b : bonds) {
            int r1 = findRoot(root, b[0]);
            int r2 = findRoot(root, b[1]);
            if (r1 != r2) {
                root[r1] = r2;
                count--;
            }
        }
        return count;
    }

    private static int findRoot(int[] root, int i) {
        while (root[i] != i) {
            i = root[i];
        }
        return i;
    }

    /**
     * Adds the implicit hydrogens as explicit atoms after the existing ones, placed by OpenChemLib.
     * On a 3D molecule MMFF94s+ then relaxes them while every other atom stays fixed; on a 2D one
     * they stay in the plane. Every call here passes true.
     */
    public void hydrogenize(boolean add) {
        int n = atoms.size();
        int[] oclIndex = new int[n];
        StereoMolecule m = toOCL(oclIndex);
        ConformerGenerator.addHydrogenAtoms(m);
        m.ensureHelperArrays(com.actelion.research.chem.Molecule.cHelperNeighbours);
        if (m.getAllAtoms() == n) {
            return;
        }
        if (dim == 3) {
            try {
                ForceFieldMMFF94 ff = new ForceFieldMMFF94(m, ForceFieldMMFF94.MMFF94SPLUS);
                ff.setFixedAtoms(oclIndex);
                ff.minimise();
            } catch (Exception e) {
                // Untyped atoms: the hydrogens keep the positions OpenChemLib gave them.
            }
        }
        int[] fileIndex = new int[m.getAllAtoms()];
        for (int i = 0; i < n; i++) {
            fileIndex[oclIndex[i]] = i;
        }
        for (int h = n; h < m.getAllAtoms(); h++) {
            addAtom(new MolAtom(1, dim == 0 ? 0 : m.getAtomX(h), dim == 0 ? 0 : m.getAtomY(h),
                    dim == 3 ? m.getAtomZ(h) : 0));
            addBond(fileIndex[m.getConnAtom(h, 0)], atoms.size() - 1, 1);
        }
    }

    public boolean clean(int dim, String options) {
        return clean(dim, options, null);
    }

    /**
     * Computes 3D coordinates and their MMFF94s+ energy. "S{...}" asks for a conformer search (a
     * higher "L{n}" level tries more conformers) and keeps the lowest in energy; without it 3D
     * coordinates are kept and only their energy is computed, others get one minimised conformer.
     * "E" writes the energy into the property "Energy"; a failure writes CLEAN3D_FAILED, a
     * cancellation CLEAN3D_ABORTED.
     */
    public boolean clean(int dim, String options, MProgressMonitor pm) {
        String flags = options.replaceAll("\\{[^}]*\\}", "");
        boolean search = flags.contains("S");
        Matcher level = Pattern.compile("L\\{(\\d+)\\}").matcher(options);
        int maxConformers = search ? 10 * (level.find() ? Integer.parseInt(level.group(1)) : 1) : 1;
        int[] oclIndex = new int[atoms.size()];
        StereoMolecule m = toOCL(oclIndex);
        StereoMolecule best = null;
        double bestEnergy = Double.POSITIVE_INFINITY;
        try {
            if (!search && this.dim == 3) {
                best = m;
                bestEnergy = new ForceFieldMMFF94(m, ForceFieldMMFF94.MMFF94SPLUS).getTotalEnergy();
            } else {
                ConformerGenerator generator = new ConformerGenerator(SEED, false);
                generator.initializeConformers(m, ConformerGenerator.STRATEGY_LIKELY_RANDOM, maxConformers, false);
                for (int k = 0; k < maxConformers; k++) {
                    if (pm != null) {
                        if (pm.isCanceled()) {
                            setProperty("Energy", "CLEAN3D_ABORTED");
                            return false;
                        }
                        pm.setProgress(100 * k / maxConformers);
                    }
                    StereoMolecule conformer = generator.getNextConformerAsMolecule(null);
                    if (conformer == null) {
                        break;
                    }
                    ForceFieldMMFF94 ff = new ForceFieldMMFF94(conformer, ForceFieldMMFF94.MMFF94SPLUS);
                    ff.minimise();
                    double energy = ff.getTotalEnergy();
                    if (energy < bestEnergy) {
                        bestEnergy = energy;
                        best = conformer;
                    }
                }
            }
        } catch (Exception e) {
            best = null;
        }
        if (best == null) {
            setProperty("Energy", "CLEAN3D_FAILED");
            return false;
        }
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).setX(best.getAtomX(oclIndex[i]));
            atoms.get(i).setY(best.getAtomY(oclIndex[i]));
            atoms.get(i).setZ(best.getAtomZ(oclIndex[i]));
        }
        this.dim = 3;
        if (flags.contains("E")) {
            setProperty("Energy", Double.toString(bestEnergy));
        }
        return true;
    }

    /**
     * OpenChemLib's molecule of this one; oclIndex receives where each atom went, since
     * OpenChemLib moves hydrogen atoms behind the others.
     */
    private StereoMolecule toOCL(int[] oclIndex) {
        StereoMolecule m = new StereoMolecule(atoms.size(), bonds.size());
        for (MolAtom a : atoms) {
            int i = m.addAtom(a.getAtno());
            m.setAtomX(i, a.getX());
            m.setAtomY(i, a.getY());
            m.setAtomZ(i, a.getZ());
            m.setAtomCharge(i, a.getCharge());
        }
        for (int[] b : bonds) {
            m.addBond(b[0], b[1], OCL_BOND_TYPES[b[2]]);
        }
        System.arraycopy(m.getHandleHydrogenMap(), 0, oclIndex, 0, oclIndex.length);
        m.ensureHelperArrays(com.actelion.research.chem.Molecule.cHelperRings);
        return m;
    }

    /** An MDL V2000 SD record; options after a colon, as in "sdf:-a", are ignored. */
    public String toFormat(String format) {
        if (!format.split(":")[0].equalsIgnoreCase("sdf")) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        StringBuilder sb = new StringBuilder("\n  stubs\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", atoms.size(), bonds.size()));
        for (MolAtom a : atoms) {
            String symbol = a.getAtno() == MolAtom.RGROUP ? "R#"
                    : com.actelion.research.chem.Molecule.cAtomLabel[a.getAtno()];
            int charge = a.getCharge() == 0 ? 0 : 4 - a.getCharge();
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0%3d  0  0  0  0  0  0  0  0  0  0\n",
                    a.getX(), a.getY(), a.getZ(), symbol, charge));
        }
        for (int[] b : bonds) {
            sb.append(String.format("%3d%3d%3d  0  0  0  0\n", b[0] + 1, b[1] + 1, b[2]));
        }
        sb.append("M  END\n");
        for (Map.Entry<String, String> e : properties.entrySet()) {
            sb.append("> <").append(e.getKey()).append(">\n").append(e.getValue()).append("\n\n");
        }
        return sb.append("$$$$\n").toString();
    }
}
