// Stand-in for the toolkit's beldetia.marvin.plugin.PluginException.
package beldetia.marvin.plugin;

/**
 * A calculator plugin's refusal: bad parameters, a molecule it can't take, or no licence.
 */
public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
