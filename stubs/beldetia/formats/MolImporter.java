// Stand-in for the toolkit's beldetia.formats.MolImporter: MDL molfiles and SD files (V2000), or SMILES
// one a line; SMILES is parsed by OpenChemLib.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import com.actelion.research.chem.SmilesParser;
import com.actelion.research.chem.StereoMolecule;
import com.actelion.research.chem.reaction.Reaction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads molecules one at a time. The input is an SD file when its fourth line is a V2000 counts
 * line, SMILES otherwise.
 */
public class MolImporter {
    private final List<String> lines;
    private final boolean sdf;
    private int next = 0;

    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    public MolImporter(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            lines = reader.lines().toList();
        }
        sdf = lines.size() > 3 && lines.get(3).contains("V2000");
    }

    /**
     * @return the next molecule, or null at the end of the input
     */
    public Molecule read() throws MolFormatException {
        while (next < lines.size() && lines.get(next).isBlank()) {
            if (sdf && next + 3 < lines.size() && lines.get(next + 3).contains("V2000")) {
                break; // a molfile whose name line is blank
            }
            next++;
        }
        if (next >= lines.size()) {
            return null;
        }
        try {
            return sdf ? readMolfile() : readSmiles(lines.get(next++).trim());
        } catch (RuntimeException e) {
            throw new MolFormatException("Can't read the record before line " + next + ": " + e);
        }
    }

    private Molecule readMolfile() throws MolFormatException {
        Molecule mol = new Molecule();
        String counts = lines.get(next + 3);
        int atomCount = Integer.parseInt(counts.substring(0, 3).trim());
        int bondCount = Integer.parseInt(counts.substring(3, 6).trim());
        next += 4;
        boolean planar = true;
        for (int i = 0; i < atomCount; i++) {
            String line = lines.get(next++);
            String symbol = line.substring(31, 34).trim();
            int atno = symbol.equals("R#") ? MolAtom.RGROUP
                    : com.actelion.research.chem.Molecule.getAtomicNoFromLabel(symbol);
            if (atno == 0) {
                throw new MolFormatException("Unknown atom symbol: " + symbol);
            }
            MolAtom atom = new MolAtom(atno, Double.parseDouble(line.substring(0, 10).trim()),
                    Double.parseDouble(line.substring(10, 20).trim()), Double.parseDouble(line.substring(20, 30).trim()));
            int chargeCode = line.length() >= 39 ? Integer.parseInt(line.substring(36, 39).trim()) : 0;
            atom.setCharge(chargeCode == 0 ? 0 : 4 - chargeCode);
            planar &= atom.getZ() == 0;
            mol.addAtom(atom);
        }
        for (int i = 0; i < bondCount; i++) {
            String line = lines.get(next++);
            mol.addBond(Integer.parseInt(line.substring(0, 3).trim()) - 1, Integer.parseInt(line.substring(3, 6).trim()) - 1,
                    Integer.parseInt(line.substring(6, 9).trim()));
        }
        mol.setDim(planar ? 2 : 3);
        for (String line; next < lines.size() && !(line = lines.get(next++)).startsWith("$$$$"); ) {
            if (line.startsWith("M  CHG")) {
                for (int k = 0; k < Integer.parseInt(line.substring(6, 9).trim()); k++) {
                    int atom = Integer.parseInt(line.substring(9 + 8 * k, 13 + 8 * k).trim()) - 1;
                    mol.getAtom(atom).setCharge(Integer.parseInt(line.substring(13 + 8 * k, 17 + 8 * k).trim()));
                }
            } else if (line.startsWith(">") && line.indexOf('<') >= 0) {
                String name = line.substring(line.indexOf('<') + 1, line.indexOf('>', line.indexOf('<')));
                StringBuilder value = new StringBuilder();
                while (next < lines.size() && !lines.get(next).isEmpty()) {
                    value.append(value.length() > 0 ? "\n" : "").append(lines.get(next++));
                }
                mol.setProperty(name, value.toString());
            }
        }
        return mol;
    }

    /** A molecule without coordinates (dimension 0); a reaction SMILES gives all its molecules in one. */
    private Molecule readSmiles(String smiles) throws MolFormatException {
        Molecule mol = new Molecule();
        StereoMolecule ocl = new StereoMolecule();
        try {
            if (SmilesParser.isReactionSmiles(smiles.getBytes(StandardCharsets.UTF_8))) {
                Reaction reaction = new SmilesParser().parseReaction(smiles);
                for (int i = 0; i < reaction.getMolecules(); i++) {
                    ocl.addMolecule(reaction.getMolecule(i));
                }
                mol.setReaction(true);
            } else {
                new SmilesParser().parse(ocl, smiles);
            }
        } catch (Exception e) {
            throw new MolFormatException("Can't read SMILES " + smiles + ": " + e.getMessage());
        }
        ocl.ensureHelperArrays(com.actelion.research.chem.Molecule.cHelperNeighbours);
        for (int i = 0; i < ocl.getAllAtoms(); i++) {
            MolAtom atom = new MolAtom(ocl.getAtomicNo(i), 0, 0, 0);
            atom.setCharge(ocl.getAtomCharge(i));
            mol.addAtom(atom);
        }
        for (int b = 0; b < ocl.getAllBonds(); b++) {
            mol.addBond(ocl.getBondAtom(0, b), ocl.getBondAtom(1, b), ocl.getBondOrder(b));
        }
        return mol;
    }
}
