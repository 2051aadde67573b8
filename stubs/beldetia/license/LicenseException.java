// Stand-in for the toolkit's beldetia.license.LicenseException.
package beldetia.license;

import beldetia.marvin.plugin.PluginException;

/**
 * The licence service's refusal.
 */
public class LicenseException extends PluginException {
    public LicenseException(String message) {
        super(message);
    }
}
