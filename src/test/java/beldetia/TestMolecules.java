/*
 * Builds V2000 SD text from short atom and bond lists, and reads the first molecule of SD or
 * SMILES text through MolImporter. Tests use it to make small molecules with chosen coordinates.
 */
package beldetia;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Molecules that the tests make themselves, as SD or SMILES text read by MolImporter.
 */
public final class TestMolecules {
    private TestMolecules() {
    }

    /**
     * An SD record of the atoms ("C 0 0 0", separated by commas) and bonds ("1 2 1", likewise).
     */
    public static String sdf(String atoms, String bonds) {
        String[] a = atoms.split(",");
        // An empty bond list gives no bond lines; splitting "" on commas would give one empty
        // entry instead.
        String[] b = bonds.isEmpty() ? new String[0] : bonds.split(",");
        // The counts line comes fourth, after the name line and two blank lines, with the atom and
        // bond counts right-aligned in three columns each: 4 atoms and 3 bonds give "  4  3".
        StringBuilder sb = new StringBuilder("test\n\n\n")
                .append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", a.length, b.length));
        for (String atom : a) {
            String[] f = atom.trim().split("\\s+");
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. Each
            // coordinate takes ten columns with four decimals, and the symbol follows left-aligned
            // in three, so "C 1.5 0 0" gives "    1.5000    0.0000    0.0000 C  ".
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), f[0]));
        }
        for (String bond : b) {
            String[] f = bond.trim().split("\\s+");
            sb.append(String.format("%3s%3s%3s  0  0  0  0\n", f[0], f[1], f[2]));
        }
        // Every record ends with M  END and the $$$$ separator, so several results can be
        // concatenated into one multi-record SD text.
        return sb.append("M  END\n$$$$\n").toString();
    }

    /** The first molecule of an SD or SMILES text. */
    public static Molecule read(String text) throws IOException {
        return new MolImporter(new ByteArrayInputStream(text.getBytes())).read();
    }
}
