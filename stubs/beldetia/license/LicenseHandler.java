// Stand-in for the toolkit's licence service. It always refuses: no key, file or setting gets past it.
package beldetia.license;

/**
 * Checks the licence of a product.
 */
public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @throws LicenseException always: the licence service is not here
     */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid licence for " + product + ".");
    }
}
