/*
 * Reads every molecule of the file named by the first argument and prints GeometryPlugin's results
 * for each. The remaining arguments become plugin parameters once, before any molecule is read, so
 * all molecules share the same settings. For each molecule the plugin is given the molecule and
 * run, and then every result type is walked by index and printed through getTypeString and
 * getResultAsString. A display then stores the results. A run that returns false prints the
 * plugin's warning and moves on to the next molecule, while a PluginException ends the whole loop
 * and is printed on standard error.
 */
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.GeometryPlugin;
import beldetia.marvin.calculations.GeometryPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Does the host's part for GeometryPlugin: reads a molecule file, sets the key=value parameters,
 * runs the plugin on each molecule and prints its results.
 * <p>
 * Usage: GeometryPluginExample file [key=value ...], e.g. molecules.sdf type=distance atoms=1,2
 */
public class GeometryPluginExample {
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        for (int i = 1; i < args.length; i++) {
            // Splitting at the first '=' only keeps any later '=' in the value, so "atoms=1,2"
            // gives atoms → "1,2" and "a=b=c" gives a → "b=c". A bare key gets an empty value.
            String[] kv = args[i].split("=", 2);
            params.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try {
            GeometryPlugin plugin = new GeometryPlugin();
            plugin.setParameters(params);
            MolImporter importer = new MolImporter(args[0]);
            for (Molecule mol; (mol = importer.read()) != null; ) {
                plugin.setMolecule(mol);
                if (!plugin.run()) {
                    System.out.println(plugin.getWarningMessage());
                    continue;
                }
                for (Object type : plugin.getResultTypes()) {
                    for (int i = 0; i < plugin.getResultCount(type); i++) {
                        Object result = plugin.getResult(type, i);
                        System.out.println(plugin.getTypeString(type) + ": " + plugin.getResultAsString(type, i, result));
                    }
                }
                GeometryPluginDisplay display = new GeometryPluginDisplay();
                display.setPlugin(plugin);
                display.store();
            }
        } catch (PluginException e) {
            System.err.println(e.getMessage());
        }
    }
}
