// Stand-in for the toolkit's beldetia.formats.MolFormatException.
package beldetia.formats;

import java.io.IOException;

/**
 * A record that can't be read.
 */
public class MolFormatException extends IOException {
    public MolFormatException(String message) {
        super(message);
    }
}
