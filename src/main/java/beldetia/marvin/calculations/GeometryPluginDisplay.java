/*
 * Displays the geometry results in 400×400 cells and overlays the plugin's H bonds on the
 * molecule-wide result molecule. store fetches the result molecules, draws one line per cached
 * donor–acceptor pair when an "hbondcount" property is present, and then appends the result array
 * to the inherited list.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

public class GeometryPluginDisplay extends MultipleDataDisplay {
    private static final Color hbondColor = Color.cyan.darker();

    public GeometryPluginDisplay() {
        setCellSize(400, 400);
    }

    @Override
	public void store() throws PluginException {
        // The H-bond pairs are read from the plugin after its run, so store must be called after
        // run.
        GeometryPlugin plugin = (GeometryPlugin) getPlugin();
        Molecule[] results = getPlugin().getResultMolecules();

        if (resultMolList == null)
            resultMolList = new ArrayList<>();

        // The first result is the plugin's 3D molecule, and the H-bond indices were computed on
        // that same molecule, so the atom indices line up.
        Molecule mol = results[0];
        if (mol.getProperty("hbondcount") != null) {
            MDocument doc = mol.getDocument();
            // The lines are graphics objects of a document, so a document is created when the
            // molecule has none.
            if (doc == null)
                doc = new MDocument(mol);

            for (int i = 0; i < plugin.getHBondCount(); ++i) {
                int[] hbond = plugin.getHBondCouple(i);
                MolAtom atm1 = mol.getAtom(hbond[0]);
                MolAtom atm2 = mol.getAtom(hbond[1]);
                // Each line is anchored to the two atoms themselves, so it moves with them.
                MPolyline hbPoly = new MPolyline(
                        new MAtomSetPoint(new MolAtom[]{atm1}),
                        new MAtomSetPoint(new MolAtom[]{atm2}));
                hbPoly.setColor(hbondColor);
                hbPoly.setThickness(0.04);
                doc.addObject(hbPoly);
            }
        }
        resultMolList.add(results);
    }

    public MProgressMonitor getProgressMonitor(Component par) {
        MDialogProgressMonitor pmon = new MDialogProgressMonitor(par, getTitle());
        // A 5 ms threshold and delay make the dialog appear almost at once.
        pmon.setMillisToDecideToPopup(5);
        pmon.setMillisToPopup(5);
        return pmon;
    }
}
