// Stand-in for the toolkit's result display base. The molecule renderer is not rebuilt: this holds what store() gathers.
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Shows the result molecules of a plugin in a grid of cells.
 */
public abstract class MultipleDataDisplay {
    /** The result molecules gathered by store(), one array per call. */
    protected List<Molecule[]> resultMolList;

    private CalculatorPlugin plugin;

    private int cellWidth, cellHeight;

    public void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public String getTitle() {
        return plugin.getClass().getSimpleName();
    }

    /** Gathers the plugin's current results. */
    public abstract void store() throws PluginException;
}
