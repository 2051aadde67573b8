// Stand-in for the toolkit's beldetia.marvin.swing.MDialogProgressMonitor: handed on to javax.swing.ProgressMonitor.
package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import javax.swing.ProgressMonitor;
import java.awt.Component;

/**
 * A progress monitor shown in a dialog, from 0 to 100 percent.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final ProgressMonitor monitor;

    public MDialogProgressMonitor(Component parent, String title) {
        monitor = new ProgressMonitor(parent, title, null, 0, 100);
    }

    public void setMillisToDecideToPopup(int millis) {
        monitor.setMillisToDecideToPopup(millis);
    }

    public void setMillisToPopup(int millis) {
        monitor.setMillisToPopup(millis);
    }

    @Override
    public void setProgress(int progress) {
        monitor.setProgress(progress);
    }

    @Override
    public boolean isCanceled() {
        return monitor.isCanceled();
    }
}
