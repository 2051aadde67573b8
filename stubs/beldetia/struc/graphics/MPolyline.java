// Stand-in for the toolkit's beldetia.struc.graphics.MPolyline: a plain holder, the renderer is not rebuilt.
package beldetia.struc.graphics;

import java.awt.Color;

/**
 * A line between two points of a drawing, with its colour and thickness.
 */
public class MPolyline {
    private final MAtomSetPoint start, end;
    private Color color;
    private double thickness;

    public MPolyline(MAtomSetPoint start, MAtomSetPoint end) {
        this.start = start;
        this.end = end;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }
}
