/*
 * Keeps a hydrogenized copy of a molecule and measures it: 3D cleaning with an energy, atom
 * distances, angles, dihedrals, a steric sum, and projection area and radius extremes computed by
 * MPOptimizer. setMolecule must be called first, and it resets every cached result. Distances are
 * cached in a matrix that longestAtomDistance or stericHindrance builds on first use, and distance
 * reads that matrix once it exists. The projection getters only report what the last
 * calculateMoleculeProjection computed.
 */
package beldetia.calculations;

import beldetia.marvin.util.GeomCalc;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DDistanceMatrix;

public class Geometry {

    private Molecule molecule;
    private boolean cleaned = false;
    /**
     * Negative infinity means no energy has been computed yet, NaN means the clean was aborted and
     * positive infinity means it failed.
     */
    private double energy = Double.NEGATIVE_INFINITY;
    private int inputMolDim;
    private DDistanceMatrix distanceMatrix;
    /**
     * Kept as text because it is spliced between the braces of the clean option string.
     */
    private String optimization = "1";
    
     private MPOptimizer optimizer; 
     private double radiusScaleFactor = 1.0;
     private MProgressMonitor progressMonitor = null;

     public Geometry() {
       optimizer = new MPOptimizer();
     }
    
    public void setMolecule(Molecule m) {
	// The dimension is read before cloning, so it reports the caller's molecule. Atom indices in
	// the measuring methods refer to the hydrogenized copy. The cached distances, conformer and
	// energy are dropped so they never belong to an earlier molecule.
	inputMolDim = m.getDim();
	molecule = m.cloneMolecule();
	molecule.hydrogenize(true);
	distanceMatrix = null;
	cleaned = false;
	energy = Double.NEGATIVE_INFINITY;
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        progressMonitor = pm;
    }

    
    public Molecule get3DMolecule() {
	return (molecule != null && molecule.getDim() == 3) ? molecule : null;
    }

    public int getInputMolDim() {
	return inputMolDim;
    }

    public void setOptimization(int o) {
	optimization = Integer.toString(o);
    }

    /**
     * With optimization 2 the options become "c3S{fine}L{2}E". On abort or failure the copy is set
     * to null, so setMolecule must be called again before any method that reads atoms.
     */
    public boolean calculateLowestEnergyConformer() {
	boolean b = molecule.clean(3, "c3S{fine}L{" + optimization + "}E", progressMonitor);
	cleaned = b;
	String s = molecule.getProperty("Energy");
	if (s != null) {
	    if (s.equals("CLEAN3D_ABORTED")) {
		energy = Double.NaN;
		molecule = null;
        return false;
	    } else if (s.equals("CLEAN3D_FAILED")) {
		energy = Double.POSITIVE_INFINITY;
		molecule = null;
        return false;
	    } else {	
		energy = Double.parseDouble(s);
	    }
	}
    // If the Energy property is absent or numeric, the result is the success flag returned by
    // clean.
    return b;
    }

    public Molecule getLowestEnergyConformer() {
	return cleaned ? molecule : null;
    }

    
    public void calculateDreidingEnergy() {
	// Unlike calculateLowestEnergyConformer, this ignores the result of clean and keeps the
	// molecule on abort or failure.
	molecule.clean(3, "c2L{" + optimization + "}E");
	String s = molecule.getProperty("Energy");
	if (s != null) {
	    if (s.equals("CLEAN3D_ABORTED")) {
		energy = Double.NaN;
	    } else if (s.equals("CLEAN3D_FAILED")) {
		energy = Double.POSITIVE_INFINITY;
	    } else {		
		energy = Double.parseDouble(s);
	    }
	}
    }

    public double dreidingEnergy() {
	return energy;
    }

    /**
     * Each pair is filled once with j < i, so 4 atoms give 6 entries. The matrix is cleared only
     * by setMolecule, so it keeps the coordinates from the moment it was built.
     */
    private void computeDistances() {
	int n = molecule.getAtomCount();
	distanceMatrix = new DDistanceMatrix(n);
	for (int i = 0; i < n; i++) {
	    for (int j = 0; j < i; j++) {
		distanceMatrix.setDistance(i, j, 
					   molecule.getAtom(i).getLocation().distance(molecule.getAtom(j).getLocation()));
	    }
	}
    }
    
   
    public double distance(int i, int j) {
	// Without a cache this computes a single distance from coordinates and does not build the
	// matrix.
	if (distanceMatrix == null) {
	    double[] x1 = new double[3];
	    x1[0] = molecule.getAtom(i).getX();
	    x1[1] = molecule.getAtom(i).getY();
	    x1[2] = molecule.getAtom(i).getZ();
	    double[] x2 = new double[3];
	    x2[0] = molecule.getAtom(j).getX();
	    x2[1] = molecule.getAtom(j).getY();
	    x2[2] = molecule.getAtom(j).getZ();
	    return GeomCalc.distance(x1, x2);
	} else {
	    return distanceMatrix.getDistance(i, j);
	}
    }
    
    
    public double angle(int i, int j, int k) {
	double[] x1 = new double[3];
	x1[0] = molecule.getAtom(i).getX();
	x1[1] = molecule.getAtom(i).getY();
	x1[2] = molecule.getAtom(i).getZ();
	double[] x2 = new double[3];
	x2[0] = molecule.getAtom(j).getX();
	x2[1] = molecule.getAtom(j).getY();
	x2[2] = molecule.getAtom(j).getZ();
	double[] x3 = new double[3];
	x3[0] = molecule.getAtom(k).getX();
	x3[1] = molecule.getAtom(k).getY();
	x3[2] = molecule.getAtom(k).getZ();

	return GeomCalc.angle(x1, x2, x3);
    }
    
    
    public double dihedral(int i, int j, int k, int l) {
	double[] x1 = new double[3];
	x1[0] = molecule.getAtom(i).getX();
	x1[1] = molecule.getAtom(i).getY();
	x1[2] = molecule.getAtom(i).getZ();
	double[] x2 = new double[3];
	x2[0] = molecule.getAtom(j).getX();
	x2[1] = molecule.getAtom(j).getY();
	x2[2] = molecule.getAtom(j).getZ();
	double[] x3 = new double[3];
	x3[0] = molecule.getAtom(k).getX();
	x3[1] = molecule.getAtom(k).getY();
	x3[2] = molecule.getAtom(k).getZ();
	double[] x4 = new double[3];
	x4[0] = molecule.getAtom(l).getX();
	x4[1] = molecule.getAtom(l).getY();
	x4[2] = molecule.getAtom(l).getZ();

	return GeomCalc.dihedral(x1, x2, x3, x4);
    }
    
    public double longestAtomDistance() {
	if (distanceMatrix == null) {
	    computeDistances();
	}
	return distanceMatrix.getMaxDistance();   
    }
    
    /**
     * Adds (covalent radius / carbon radius)^3 / distance^3 for each other atom. For example, a
     * carbon at distance 2 adds 1/8 = 0.125. Atoms at distance zero are skipped to avoid dividing
     * by zero.
     */
    public double stericHindrance(int i) {
	if (distanceMatrix == null) {
	    computeDistances();
	}
	
	double res = .0;

	double carb = PeriodicSystem.getCovalentRadius(6);
	for (int j = 0; j < distanceMatrix.length(); j++) {
	    if ((j != i) && (distanceMatrix.getDistance(i, j) != 0)) {
		double r = PeriodicSystem.getCovalentRadius(molecule.getAtom(j).getAtno()) / carb;	
		res += r * r * r  / (distanceMatrix.getDistance(i, j) * distanceMatrix.getDistance(i, j) * distanceMatrix.getDistance(i,j));
	    }
	}

	return res;
    }
    
    public void calculateMoleculeProjection(){
        // The optimizer rotates a clone, so this molecule does not move. MPOptimizer.setMolecule
        // resets its scale product to 1.0 before scaleRadii runs, so repeated calls do not
        // compound the factor.
        optimizer.setMolecule(molecule.cloneMolecule());
        if(radiusScaleFactor != 1.0)
        optimizer.scaleRadii(radiusScaleFactor);
        optimizer.run();
    }
    
    /**
     * Once run has finished, the optimizer is valid and these getters return stored values without
     * optimizing again.
     */
    public double getMinimalArea(){
        return optimizer.getMinimalArea();   
    }
    
    public double getMaximalArea(){
        return optimizer.getMaximalArea();
    }
    
    public double getMinimalRadius(){
        return optimizer.getMinimalRadius();   
    }
    
    public double getMaximalRadius(){
        return optimizer.getMaximalRadius();
    }
    
    /**
     * Takes effect only at the next calculateMoleculeProjection.
     */
    public void setRadiusScaleFactor(double factor){
        this.radiusScaleFactor = factor;
    }
}
