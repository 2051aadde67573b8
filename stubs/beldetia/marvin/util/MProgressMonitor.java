// Stand-in for the toolkit's beldetia.marvin.util.MProgressMonitor: only what Molecule.clean calls.
package beldetia.marvin.util;

/**
 * Receives the progress of a long calculation and tells whether it was cancelled.
 */
public interface MProgressMonitor {
    /** @param progress the progress in percent */
    void setProgress(int progress);

    boolean isCanceled();
}
