package beldetia.calculations;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Molekulák projekciójának szélsőértékeit (minimális terület
 * maximális terület) és a hozzájuk tartozó projekciókat
 * meghatározó optimalizálási objektum.
 * @see GradientOptimization
 */
public class MPOptimizer
  implements
    GradientOptimization.FunctionToMinimize,
    Runnable {
    /**
     * Optimalizalasra szant molekula.
     */
    private Molecule molecule = null;

    private double[] areas = new double[3]; // original, minimal, maximal

    /**
     * Megallapitja, hogy az objektum minimalizal (true eseten)
     * vagy maximalizal (false eseten).
     */
    private boolean minimize = true;

    private MoleculeProjector projector = null;

    /**
     * Product of the scaleRadii factors since setMolecule, applied to every projector measured with.
     */
    private double radiusScaleFactor = 1.0;

    /**
     * Jelzi, hogy a projekcio terulete hatarozando meg (true eseten),
     * vagy a projekcios sugar (false eseten).
     */
    private boolean areaMode = true;

    /**
     * Holds the last values passed to setVariables. Rotations are applied as differences from
     * these, so the molecule's current orientation encodes the variables.
     */
    private double[] previousVariables = null;

    /**
     * Gradiens vektor.
     */
    private double[] gradient = null;

    /**
     * A fuggvenyt leiro parameterek vektora. Ez a forgatasi szogeket tartalmazza.
     */
    private double[] variables = null;

    /**
     * Forgatas nagysaga.
     */
    private double[] step = null;

    /**
     * A numerikus derivalas lepeskoze.
     */
    private double gradientStep = 0.0001;

    /**
     * A molekula koordinatainak atlaga, a forgatas kozeppontja.
     */
    private double[] center = null;
    /**
     * Coordinate buffer reused between setVariables calls.
     */
    private double[][] coordinates = null;

    public MPOptimizer() {}

    /**
     * Letrehozza a molekula projekcioira optimalizalo objektumot.
     * @param m optimalizalando molekula.
     */
    public MPOptimizer(Molecule m) {
        setMolecule(m);
    }

    /**
     * Starting areas are logged. Then, while results are not valid, three searches run: the
     * original area, the maximal area starting from the projector's maximal geometry, and the minimal area
     * starting from the projector's minimal geometry. Reassigning molecule picks each search's
     * starting orientation. Valid must stay false until all three finish, or the later getters
     * would return cached values without optimizing.
     */
    public void run() {
        MoleculeProjector projector = new MoleculeProjector(originalAreaProjection);
        projector.scaleVdwRadii(radiusScaleFactor);
        areas[0] = projector.getOriginalArea();
        originalArea = areas[0];
        originalRadius = projector.circleRadius;
        areas[1] = projector.getMinimalArea();
        areas[2] = projector.getMaximalArea();
        ErrPrint.errPrint("Starting areas:", areas);
        if (!valid) {
            getOriginalArea();
            molecule = maximalAreaProjection.cloneMolecule();
            getMaximalArea();
            molecule = minimalAreaProjection.cloneMolecule();
            getMinimalArea();
            setValid(true);
        }
    }

    /**
     * Meghatarozza a fuggveny gradiens vektorat.
     * A fuggvenyt tobbvaltozosnak tekinti.
     * Numerikus derivalasi modszerrel keresi a minimumkeresesben
     * szerepet jatszo gradiens vektort.
     */
    public double[] getFunctionGradient() {
        // Central difference with h = gradientStep: g = (f(x+h) - f(x-h)) / 2h. With h = 0.0001,
        // values 5.0002 and 4.9998 give 2.0.
        getFunctionValue();
        for (int i = 0; i < gradient.length; i++) {
            variables[i] = variables[i] + gradientStep;
            setVariables(variables);
            double resu = getFunctionValue();
            variables[i] = variables[i] - 2 * gradientStep;
            setVariables(variables);
            double resd = getFunctionValue();
            gradient[i] =
              (resu - resd) /
              (2 * gradientStep);
            // Adding h back restores the variable, and setVariables rotates the molecule back to
            // its orientation before this variable was probed.
            variables[i] = variables[i] + gradientStep;
            setVariables(variables);
        }
        return gradient;
    }

    /**
     * Meghatarozza a minimalizalando fuggveny erteket: a projekcio
     * teruletet vagy sugarat, maximalizalas eseten ellentett elojellel.
     *
     * @return a projekcio terulete vagy sugara
     */
    public double getFunctionValue() {
        double res = .0;
        if (areaMode) { // Ha a terulet szamolando
            projector.setMolecule(molecule);
            projector.scaleVdwRadii(radiusScaleFactor);
            res =
              projector.calculateArea(); // A terulet meghatarozasa
        } else {
            // circleRadius is read only after calculateArea has run on the current molecule.
            projector.setMolecule(molecule);
            projector.scaleVdwRadii(radiusScaleFactor);
            projector.calculateArea();
            res =
              projector.circleRadius; // A sugar visszaadasa

        }

        // Negation lets the minimizer maximise; the maximal getters negate the result again.
        if (!minimize) res = -res;
        return res;
    }

    public double[] getVariables() {
        return variables;
    }

    public boolean isCancelled() {
        return false;
    }

    public void print() {
        System.err.println();
    }

    public void print(String s) {
        System.err.println(s);
    }

    /**
     * Each call rotates the current coordinates by the change since the previous call, not to
     * absolute angles. If the length differs from variables, step keeps its last value and is
     * applied again. Always returns true.
     */
    public boolean setVariables(double[] coord) {
        if (variables.length == coord.length) {
            for (int i = 0; i < coord.length; i++) {
                step[i] = coord[i] - previousVariables[i];
                previousVariables[i] = coord[i];
            }
        }
        coordinates = ConformerEquivalenceUtils.getMolCoordinates(molecule,
          coordinates);
        coordinates = rotate(coordinates, step);
        ConformerEquivalenceUtils.setMolCoordinates(molecule, coordinates);
        return true;
    }

    private double[][] rotate(double[][] coordinates, double[] step) {
        double d = JLinAlg.VLength(step);
        // The rotation axis has a zero z component, so it lies in the xy-plane; the angle comes
        // from the step vector.
        double[] unit = JLinAlg.VectUnit(2, step, 0, null);
        double ux = unit[0];
        double uy = unit[1];
        double uz = .0;
        // The center is the mean atom position. It is computed once and kept until a search resets
        // it to null, so every rotation within one search turns about the same point.
        if (center == null) {
            center = new double[3];
            for (int i = 0; i < coordinates.length; i++) {
                center[0] += coordinates[i][0];
                center[1] += coordinates[i][1];
                center[2] += coordinates[i][2];
            }
            center[0] /= coordinates.length;
            center[1] /= coordinates.length;
            center[2] /= coordinates.length;

        }
        return MolGeom.rot(coordinates, d, center[0], center[1], center[2], ux,
                           uy, uz);
    }

    /**
     * A molekula, amelynek projekciojat optimalizalja.
     */
    public Molecule getM() {
        return molecule;
    }

    /**
     * Recomputes the projector estimates for m and marks results invalid, so the next getter
     * reoptimizes.
     */
    protected void setM(Molecule m) {
        projector = new MoleculeProjector(m);

        areas[0] = projector.calculateArea();
        areas[1] = projector.getMinimalArea();
        areas[2] = projector.getMaximalArea();

        minimalAreaProjection = projector.getMinimalMolecule();
        maximalAreaProjection = projector.getMaximalMolecule();

        setValid(false);
        molecule = m.cloneMolecule();
    }

    public void scaleRadii(double m) {
        radiusScaleFactor *= m;
        if (this.projector != null) {
            this.projector.scaleVdwRadii(m);
        }
    }

    /**
     * Beallitja a molekulat, amelynek projekciojat optimalizalja.
     * @param m a molekula
     */
    public void setMolecule(Molecule m) {
        // originalAreaProjection keeps the unrotated geometry. Each extreme takes the projector's
        // estimate only when it beats the original area; otherwise the original geometry is used.
        molecule = m.cloneMolecule();
        originalAreaProjection = m.cloneMolecule();
        coordinates = ConformerEquivalenceUtils.getMolCoordinates(m);
        center = null;
        radiusScaleFactor = 1.0;
        setValid(false);
        // Two variables, the components that define the rotation.
        previousVariables = new double[2];
        variables = new double[2];
        gradient = new double[2];
        step = new double[2];
        projector = new MoleculeProjector(m);
        originalArea = projector.calculateArea();
        double sav = projector.getMaximalArea();
        if (sav > originalArea) {
            maximalArea = sav;
            maximalAreaProjection =
                    projector.getMaximalMolecule();
        } else {
            maximalArea = originalArea;
            maximalAreaProjection = m.cloneMolecule();
        }
        sav = projector.getMinimalArea();
        if (sav < originalArea) {
            minimalArea = sav;
            minimalAreaProjection =
                    projector.getMinimalMolecule();
        } else {
            minimalArea = originalArea;
            minimalAreaProjection = m.cloneMolecule();
        }
        // If the projector's maximal estimate is smaller than the current minimum, it becomes the
        // minimal start.
        sav = projector.getMaximalArea();
        if (sav < minimalArea) {
            minimalArea = sav;
            minimalAreaProjection =
                    projector.getMaximalMolecule();
        }
    }

    /**
     * A minimalizalas modjat kerdezi le.
     * @return minimalizalas eseten true, maximalizalas eseten false.
     */
    public boolean isMinimize() {
        return minimize;
    }

    /**
     * Beallitja, hogy legyen-e az optimalizalo minimalizalo vagy maximalizalo.
     */
    public void setMinimize(boolean b) {
        this.minimize = b;
    }

    /**
     * Beallitja, hogy az optimalizalo minimalizaljon (true) vagy maximalizaljon (false).
     * @param b
     */
    public void setMinimalMode(boolean b) {
        setMinimize(b);
    }

    public boolean isAreaMode() {
        return areaMode;
    }

    public void setAreaMode(boolean b) {
        this.areaMode = b;
    }

    /**
     * A projekcio minimalis terulete.
     */
    private double minimalArea = 0.;

    /**
     * Visszaadja a projekcio minimalis teruletet; ha meg nem ismert,
     * optimalizalassal hatarozza meg.
     */
    public double getMinimalArea() {
        // The radius is measured on the minimal-area orientation, not minimized separately.
        // areaMode is set back to true for later calls.
        if (!isValid()) {
            setMinimalMode(true);
            areaMode = true;

            center = null;
            GradientOptimization go =
              new GradientOptimization(this);

            go.setGradientRMSLimit(.01);
            try {
                go.run();
            } catch (GradientOptimization.GradientOptimizationException ex) {
                ex.printStackTrace();
            }
            minimalArea = getFunctionValue();
            areaMode = false;
            minimalRadius = getFunctionValue();
            areaMode = true;
            minimalAreaProjection =
                    molecule.cloneMolecule();
        }
        return minimalArea;
    }

    private void setMinimalArea(double a) {
        minimalArea = a;
    }

    private double maximalArea = 0.;

    /**
     * Visszaadja a projekcio maximalis teruletet; ha meg nem ismert,
     * optimalizalassal hatarozza meg.
     */
    public double getMaximalArea() {
        if (!isValid()) {
            setMinimalMode(false);
            areaMode = true;
            this.center = null;
            GradientOptimization go = new GradientOptimization(this);
            go.setGradientRMSLimit(.01);
            try {
                go.run();
            } catch (GradientOptimization.GradientOptimizationException ex) {
                ex.printStackTrace();
            }
            // In maximize mode getFunctionValue is negated, so negating again yields a positive
            // area and radius.
            maximalArea = -getFunctionValue();
            areaMode = false;
            maximalRadius = -getFunctionValue();
            areaMode = true;
            maximalAreaProjection =
                    molecule.cloneMolecule();
        }
        return maximalArea;
    }

    private void setMaximalArea(double a) {
        maximalArea = a;
    }

    /**
     * Az eredeti geometria projekciojanak terulete.
     */
    private double originalArea = 0.;

    private boolean lazy = true;

    /**
     * Visszaadja az eredeti geometria projekciojanak teruletet. Amennyiben
     * az optimalizalas meg nem tortent meg, lefuttatja.
     */
    public double getArea() {
        // run sets valid at its end, so getOriginalArea then returns the cached value instead of
        // recomputing.
        if (!isValid()) {
            lazy = false;
            setMinimalMode(true);
            setAreaMode(false);
            run();
        }
        return getOriginalArea();
    }

    /**
     * Meghatarozza az eredeti geometria projekciojanak teruletet.
     */
    public double getOriginalArea() {
        // While not valid, each call recomputes the area from the molecule's current orientation.
        if (!isValid()) {
            projector = new MoleculeProjector(molecule);
            projector.scaleVdwRadii(radiusScaleFactor);
            originalArea = projector.calculateArea();
            originalProjectionValue = projector.getRadius();
        }
        return originalArea;
    }

    private void setOriginalArea(double a) {
        originalArea = a;
    }

    /**
     * A projekcio minimalis sugara.
     * A megfelelo molekula elozetesen beallitando, lasd {@link #setMolecule}
     */
    private double minimalRadius = 0.;

    public double getMinimalRadius() {
        if (!isValid()) {
            lazy = false;
            this.center = null;
            setMinimalMode(true);
            setAreaMode(false);
            GradientOptimization go = new GradientOptimization(this);
            go.setGradientRMSLimit(.01);
            try {
                go.run();
            } catch (GradientOptimization.GradientOptimizationException ex) {
                ex.printStackTrace();
            }
            minimalRadius = getFunctionValue();
            areaMode = true;
        }
        return minimalRadius;
    }

    private void setMinimalRadius(double a) {
        minimalRadius = a;
    }

    /**
     * A projekcio maximalis sugara.
     * A megfelelo molekula elozetesen beallitando, lasd {@link #setMolecule}
     */
    private double maximalRadius = 0;

    public double getMaximalRadius() {
        if (!isValid()) {
            this.center = null;
            lazy = false;
            setMinimalMode(false);
            setAreaMode(false);
            GradientOptimization go = new GradientOptimization(this);
            go.setGradientRMSLimit(.01);
            try {
                go.run();
            } catch (GradientOptimization.GradientOptimizationException ex) {
                ex.printStackTrace();
            }
            maximalRadius = -getFunctionValue();
            areaMode = true;
        }

        return maximalRadius;
    }

    private void setMaximalRadius(double a) {
        maximalRadius = a;
    }

    /**
     * Visszaadja az eredeti projekcio sugarat. Amennyiben
     * az optimalizalas meg nem tortent meg, lefuttatja.
     */
    public double getRadius() {
        if (!isValid()) {
            lazy = false;
            setAreaMode(false);
            run();
        }
        return getOrigRadius();
    }

    public double getOrigRadius() {
        if (!isValid()) {
            lazy = false;
            setAreaMode(false);
            run();
        }
        return originalRadius;
    }

    private void setOriginalRadius(double a) {
        originalRadius = a;
    }

    private double originalRadius = 0.;
    private double originalProjectionValue = 0.;

    /**
     * Becomes true only at the end of run, and setM and setMolecule reset it to false. While it is false, every
     * getter reoptimizes.
     */
    private boolean valid = false;

    public boolean isValid() {
        return valid;
    }

    private void setValid(boolean b) {
        valid = b;
    }

    private double[] scratch = null;

    /**
     * Visszaadja a minimalis teruletu projekciohoz tartozo geometriat.
     */
    public Molecule getMinimalAreaProjection() {
        if (!isValid()) {
            lazy = false;
            setAreaMode(true);
            setMinimalMode(true);
            run();
        }
        return minimalAreaProjection;
    }

    private Molecule minimalAreaProjection = null;

    /**
     * Visszaadja a maximalis teruletu projekciohoz tartozo geometriat.
     */
    public Molecule getMaximalAreaProjection() {
        if (!isValid()) {
            lazy = false;
            setAreaMode(true);
            setMinimalMode(true);
            run();
        }
        return maximalAreaProjection;
    }

    private Molecule maximalAreaProjection = null;

    public Molecule getOriginalAreaProjection() {
        return originalAreaProjection;
    }

    private Molecule originalAreaProjection = null;

}
