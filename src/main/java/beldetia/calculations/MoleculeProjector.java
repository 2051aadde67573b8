package beldetia.calculations;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DoubleIntQuickSort;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * A class that rotates the input molecule to minimal and maximal 2D projections.
 *
 */
class MoleculeProjector implements Runnable {

	/**
	 * Current molecule (after rotation).
	 */
	private Molecule molecule = null;
	/**
	 * True if the axes of the rotated molecule are swapped.
	 */
	private boolean swapped = true;

	/**
	 * The area of minimal projection.
	 */
	private double minimalArea = 0.0;
	/**
	 * The molecule in the orientation of minimal projection.
	 */
	private Molecule minimalMolecule = null;
	/**
	 * The area of maximal projection.
	 */
	private double maximalArea = 0.0;
	/**
	 * The molecule in the orientation of maximal projection.
	 */
	private Molecule maximalMolecule = null;
	/**
	 * The projection area of the original configuration (without rotation).
	 */
	private double originalArea = 0.0;

	/**
	 * The circumradius of the minimized projection in Angstrom.
	 */
	private double minimalRadius = 0.0;
	/**
	 * The circumradius of the maximized projection in Angstrom.
	 */
	private double maximalRadius = 0.0;
	/**
	 * The radius of the circumscribed circle in Angstroms.
	 */
	protected double circleRadius = 0.0;
	/**
	 * The circumradius of the original projection in Angstrom.
	 */
	private double radius = 0.0;

	/**
	 * True if calculation is already performed, false otherwise.
	 */
	private boolean computed = false;

	/**
	 * Van der Waals radii of each atom in Angstroms.
	 */
	private double[] vdwRadii = null;

	/**
	 * Tolerance.
	 */
	private double tolerance = 1.0E-6;



	/**
	 * Dummy constructor.
	 */
	public MoleculeProjector() {
	}

	/**
	 * Constructor. Sets the input molecule.
	 *
	 * @param input Input molecule.
	 * @see #setMolecule(Molecule)
	 */
	public MoleculeProjector(Molecule input) {
		setMolecule(input);
	}


	/**
	 * Compute the angle between the vectors (x0,y0),(0,0),(x1,y1) in [0,2*PI).
	 *
	 * @param x0 The first element of vector 0.
	 * @param y0 The second element of vector 0.
	 * @param x1 The first element of vector 1.
	 * @param y1 The second element of vector 1.
	 * @return The angle between the vectors (x0,y0),(0,0),(x1,y1) in [0,2*PI).
	 */
	private double angleBetween(double x0, double y0, double x1, double y1) {
		// Scaling both atan2 arguments by the same positive length leaves the angle unchanged. A
		// zero-length vector makes it NaN.
		double len0 = Math.sqrt(x0*x0 + y0*y0);
		double len1 = Math.sqrt(x1*x1 + y1*y1);
		double angle = Math.atan2((-y0*x1 + x0*y1)/(len0*len1), (x0*x1 + y0*y1)/(len0*len1));
		// The angle is counterclockwise from vector 0 to vector 1. For example, (1,0) to (0,1)
		// gives PI/2, and the reverse gives 3*PI/2.
		if (angle < 0.0) {
			angle += 2.0*Math.PI;
		}
		return angle;
	}

	/**
	 * Calculate the projection area of the molecule along the z-axis.
	 *<p>
	 * The radius of the circumscribed circle is also calculated in this method.
	 *
	 * @return The projection area.
	 * @see #circleRadius
	 */
	protected double calculateArea() {
		double area = 0.0;
		int atomCount = molecule.getAtomCount();
		if (atomCount == 0) {
			return 0.0;
		}
		int[][] sortedIdx = new int[4][atomCount];
		int[][] rankOf = new int[4][atomCount];
		double[][] bounds = new double[4][atomCount];
		for (int atomIdx=0; atomIdx<atomCount; ++atomIdx) {
			for (int k=0; k<sortedIdx.length; ++k) {
				sortedIdx[k][atomIdx] = atomIdx;
			}
			MolAtom atom = molecule.getAtom(atomIdx);
			// These getVdwRadii calls also create the radii on first use. Later code reads the
			// vdwRadii field directly, so this loop must come first.
			bounds[0][atomIdx] = atom.getX() - getVdwRadii()[atomIdx];
			bounds[1][atomIdx] = atom.getY() - getVdwRadii()[atomIdx];
			bounds[2][atomIdx] = atom.getX() + getVdwRadii()[atomIdx];
			bounds[3][atomIdx] = atom.getY() + getVdwRadii()[atomIdx];
		}
		for (int k=0; k<bounds.length; ++k) {
			// Each bound row is sorted together with its atom indices, so sortedIdx[k][n] is the
			// atom owning bounds[k][n]. The code below relies on ascending order: sortedIdx[0][0]
			// is the leftmost atom and the last bounds[3] entry is the top edge.
			new DoubleIntQuickSort(1, bounds[k], sortedIdx[k]).qsort();
		}
		for (int atomIdx=0; atomIdx<atomCount; ++atomIdx) {
			for (int k=0; k<4; ++k) {
				// rankOf is the inverse permutation: rankOf[k][atom] is that atom's position in
				// row k.
				rankOf[k][sortedIdx[k][atomIdx]] = atomIdx;
			}
		}

		BitSet set = new BitSet();
		Vector vector = new Vector();
		for (int i=0; i<sortedIdx[0].length; ++i) {
			set.clear();
			int atomA = sortedIdx[0][i];
			double rightEdge = molecule.getAtom(atomA).getX() + vdwRadii[atomA];
			double lowerEdge = molecule.getAtom(atomA).getY() - vdwRadii[atomA];
			double upperEdge = molecule.getAtom(atomA).getY() + vdwRadii[atomA];
			// bounds[0] is in sorted order, so k is a position, not an atom. The scan stops at the
			// first left edge beyond atomA's right edge. Each pair is collected once, from its
			// earlier partner.
			for (int k=i+1; k<sortedIdx[0].length && bounds[0][k] <= rightEdge; ++k) {
				set.set(sortedIdx[0][k]);
			}
			for (int atomB = set.nextSetBit(0); atomB >= 0; atomB = set.nextSetBit(atomB+1)) {
				// These are atomB's lower and upper edges, looked up through rankOf. Pairs whose
				// boxes do not overlap in y, and circles that do not cross, are discarded.
				if (bounds[1][rankOf[1][atomB]] > upperEdge || bounds[3][rankOf[3][atomB]] < lowerEdge) {
					set.clear(atomB);
				} else if (circleIntersections(atomA, atomB) == null) {
					set.clear(atomB);
				}
			}
			for (int atomB = set.nextSetBit(0); atomB >= 0; atomB = set.nextSetBit(atomB+1)) {
				vector.addElement(new int[]{atomA, atomB});
			}
		}
		// No two circles cross. The area of the leftmost atom's circle is returned.
		if (vector.size() == 0) {
			//no intersections
			int first = sortedIdx[0][0];
			circleRadius = vdwRadii[first];
			return circleRadius*circleRadius*Math.PI;
		}
		int[][] pairs = new int[vector.size()][];
		vector.toArray(pairs);
		int[] pairCount = new int[atomCount];
		for (int k=0; k<pairs.length; ++k) {
			pairCount[pairs[k][0]]++;
			pairCount[pairs[k][1]]++;
		}
		// Adjacency lists are built in two passes: count, allocate, then refill using the reset
		// counters as cursors.
		int[][] neighbours = new int[atomCount][];
		for (int k=0; k<pairCount.length; ++k) {
			neighbours[k] = new int[pairCount[k]];
		}
		Arrays.fill(pairCount, 0);
		for (int k=0; k<pairs.length; ++k) {
			int p0 = pairs[k][0];
			int p1 = pairs[k][1];
			neighbours[p0][pairCount[p0]] = p1;
			pairCount[p0]++;
			neighbours[p1][pairCount[p1]] = p0;
			pairCount[p1]++;
		}
		boolean finished = false;
		Vector arcs = new Vector();
		IntVector arcAtoms = new IntVector();
		// Each arc is stored as {start point, circle centre}. The seed starts at the leftmost
		// point of the leftmost atom, which always lies on the outline.
		double[][] firstArc = new double[2][2];
		firstArc[0][0] = bounds[0][0];
		firstArc[0][1] = molecule.getAtom(sortedIdx[0][0]).getY();
		firstArc[1][0] = molecule.getAtom(sortedIdx[0][0]).getX();
		firstArc[1][1] = molecule.getAtom(sortedIdx[0][0]).getY();
		arcs.addElement(firstArc);
		arcAtoms.addElement(sortedIdx[0][0]);
		BitSet boundaryAtoms = new BitSet(atomCount);
		if (pairs.length == 0) {
			double r = vdwRadii[sortedIdx[0][0]];
			area = r*r*Math.PI;
			boundaryAtoms.set(sortedIdx[0][0]);
		} else {
			//walk the envelope
			double[] startPoint = null;
			do {
				double[][] newArc = new double[2][];
				// refDir points from the current circle's centre to the point where the current
				// arc began.
				double[] arcP = ((double[][])arcs.elementAt(arcs.size()-1))[0];
				double[] arcQ = ((double[][])arcs.elementAt(arcs.size()-1))[1];
				int lastAtom = arcAtoms.elementAt(arcAtoms.size()-1);
				double[] refDir = new double[]{arcP[0]-arcQ[0], arcP[1]-arcQ[1]};
				int nextAtom = -1;
				double bestAngle = 2.0*Math.PI;
				// Among all intersection points of the current atom with its neighbours, the next
				// arc starts at the one reached by the smallest counterclockwise turn from refDir,
				// measured around the current circle's centre. On equal angles the later candidate
				// wins.
				for (int k=0; k<neighbours[lastAtom].length; ++k) {
					int cand = neighbours[lastAtom][k];
					double cx = molecule.getAtom(cand).getX();
					double cy = molecule.getAtom(cand).getY();
					// Never null here, because neighbours only holds pairs whose
					// circleIntersections result was non-null.
					double[][] points = circleIntersections(lastAtom, cand);
					for (int m=0; m<points.length; ++m) {
						double[] dir = new double[]{points[m][0]-arcQ[0], points[m][1]-arcQ[1]};
						// An exactly equal direction is the point the walk arrived at. Turns below
						// 1e-5 rad count as a full turn, so a nearly identical point is chosen
						// only if nothing else is available.
						if (refDir[0] != dir[0] || refDir[1] != dir[1]) {
							double angle = angleBetween(refDir[0],refDir[1], dir[0],dir[1]);
							if (angle < 1.0E-5) {
								angle = 2.0*Math.PI;
							}
							if (angle <= bestAngle) {
								newArc[0] = points[m];
								// The walk continues on the candidate's circle, so its centre
								// becomes the next arc's centre.
								newArc[1] = new double[]{cx, cy};
								nextAtom = cand;
								bestAngle = angle;
							}
						}
					}
				}
				// Thrown when the current atom offers no intersection point other than the one it
				// was entered at.
				if (nextAtom == -1) {
					throw new UnsupportedOperationException("Internal error in MoleculeProjection.calculateArea");
				} else if (startPoint == null) {
					startPoint = newArc[0];
				} else {
					double dist = (startPoint[0] - newArc[0][0])*(startPoint[0] - newArc[0][0])
						+ (startPoint[1] - newArc[0][1])*(startPoint[1] - newArc[0][1]);
					finished = dist < 1.0E-8;
				}
				if (finished) {
					//Remove overlapping arcs
					arcs.removeElementAt(0);
					arcAtoms.removeElementAt(0);
				} else {
					arcs.addElement(newArc);
					arcAtoms.addElement(nextAtom);
				}
			} while (!finished);

			//Sum up the projection areas of arcs
			double topEdge = bounds[3][bounds[3].length-1];
			// Each arc adds a circular segment plus a strip between its chord and topEdge. The
			// strip's sign follows normal[1], so strips from opposite sides of the outline offset
			// each other.
			for (int k=0; k<arcs.size(); ++k) {
				// Only atoms on the outline take part in the circle fit below.
				boundaryAtoms.set(arcAtoms.get(k));
				double[] pA = ((double[][])arcs.elementAt(k))[0];
				double[] pB = ((double[][])arcs.elementAt(k))[1];
				double[] pC = ((double[][])arcs.elementAt((k+1)%arcs.size()))[0];
				double[] va = new double[]{pA[0]-pB[0], pA[1]-pB[1]};
				double[] vb = new double[]{pC[0]-pB[0], pC[1]-pB[1]};
				double arcRadius = getVdwRadii()[arcAtoms.elementAt(k)];
				double[] normal = new double[]{pA[1]-pC[1], pC[0]-pA[0]};
				double triangle = Math.abs(va[0]*vb[1] - va[1]*vb[0]) / 2;
				double arcAngle = angleBetween(va[0],va[1], vb[0],vb[1]);
				double sector = arcRadius * arcRadius * Math.PI * arcAngle / (2.0*Math.PI);
				boolean isMajor = arcAngle > Math.PI;
				double segment = sector + (isMajor? triangle : -triangle);
				area += segment;
				//trapezoid area
				double trap = Math.abs(pA[0]-pC[0]) * (topEdge - Math.max(pA[1], pC[1]))
					+ Math.abs((pA[0]-pC[0])*(pA[1]-pC[1])) / 2.0;
				if (normal[1] < 0) {
					trap = -trap;
				}
				area += trap;
			}
		}

		//Calculate circumradius and circumcentre
		int bestI = -1, bestJ = -1;
		double bestSpan = 0.0;
		double[] centre = new double[]{0.0, 0.0};
		// The starting circle spans the boundary pair with the largest rB + rC + dBC. For example,
		// B at (0,0) with r=1 and C at (4,0) with r=2 give span 7, centre x = 4*(3.5-1)/4 = 2.5
		// and radius 3.5.
		for (int atomB = boundaryAtoms.nextSetBit(0); atomB >= 0; atomB = boundaryAtoms.nextSetBit(atomB+1)) {
			double[] pB = new double[]{molecule.getAtom(atomB).getX(), molecule.getAtom(atomB).getY()};
			for (int atomC=boundaryAtoms.nextSetBit(atomB+1); atomC >= 0; atomC = boundaryAtoms.nextSetBit(atomC+1)) {
				double[] pC = new double[]{molecule.getAtom(atomC).getX(), molecule.getAtom(atomC).getY()};
				double dBC = Math.sqrt(pointDistanceSquared(pB, pC));
				double span = vdwRadii[atomB] + vdwRadii[atomC] + dBC;
				if (span > bestSpan) {
					bestI = atomB;
					bestJ = atomC;
					centre[0] = pB[0] + (pC[0]-pB[0]) * (span/2-vdwRadii[atomB]) / dBC;
					centre[1] = pB[1] + (pC[1]-pB[1]) * (span/2-vdwRadii[atomB]) / dBC;
					bestSpan = span;
				}
			}
		}
		IntVector support = new IntVector();
		support.addElement(bestI);
		support.addElement(bestJ);
		circleRadius = bestSpan / 2; //We assume that boundaryAtoms.size()>=2
		//Circle fitting
		for (int size = 0; support.size() > size;) {
			double bestR = circleRadius + 1.0E-6;
			size = support.size();
			int farAtom = -1;
			for (int atomB = boundaryAtoms.nextSetBit(0); atomB >= 0; atomB = boundaryAtoms.nextSetBit(atomB+1)) {
				double[] pB = new double[]{molecule.getAtom(atomB).getX(), molecule.getAtom(atomB).getY()};
				double reach = Math.sqrt(pointDistanceSquared(pB, centre)) + vdwRadii[atomB];
				if (reach > bestR) {
					bestR = reach;
					farAtom = atomB;
				}
			}
			if (farAtom >= 0) {
				support.addElement(farAtom);
				// support holds at least three atoms here, as enclosingCircle needs.
				double[] circle = enclosingCircle(support.toArray());
				centre[0] = circle[0];
				centre[1] = circle[1];
				circleRadius = circle[2];
			}
		}

		return area;
	}

	/**
	 * Get distance square between two atoms of the molecule.
	 *
	 * @param i Index of the first atom.
	 * @param j Index of the second atom.
	 * @return Distance square of two atoms.
	 */
	private double atomDistanceSquared(int i, int j) {
		double xi = molecule.getAtom(i).getX();
		double yi = molecule.getAtom(i).getY();
		double xj = molecule.getAtom(j).getX();
		double yj = molecule.getAtom(j).getY();
		return (xi-xj)*(xi-xj) + (yi-yj)*(yi-yj);
	}

	/**
	 * Calculate the square of the Euclidean distance of two points.
	 * Auxiliary method for {@link #enclosingCircle}.
	 *
	 * @param p The coordinates of the first point.
	 * @param q The coordinates of the second point.
	 * @return Square of the Euclidean distance of points p and q.
	 * @see #enclosingCircle
	 */
	private double pointDistanceSquared(double[] p, double[] q) {
		double sum = 0.0;
		for (int k=0; k<Math.min(p.length, q.length); ++k) {
			double diff = q[k] - p[k];
			sum += diff*diff;
		}
		return sum;
	}

	/**
	 * Calculate the enclosing circle by trying all triplets.
	 *
	 * @param atoms Atoms to enclose.
	 * @return The coordinates and the radius of the enclosing circle.
	 */
	private double[] enclosingCircle(int[] atoms) {
		double[] best = null;
		double bestRadius = Double.POSITIVE_INFINITY;
		// Every triplet's circle is tried, and the smallest one that encloses all atoms is kept.
		// The result is null when no triplet qualifies or fewer than three atoms are given.
		for (int a=0; a<atoms.length; ++a) {
			for (int b=a+1; b<atoms.length; ++b) {
				for (int c=b+1; c<atoms.length; ++c) {
					double[] circle = circumscribedCircle(atoms[a], atoms[b], atoms[c]);
					double r = circle[2] + 1.0E-6;
					if (circle[2] < bestRadius) {
						boolean enclosesAll = true;
						for (int d=0; d<atoms.length; ++d) {
							if (Math.sqrt(pointDistanceSquared(circle, new double[]{molecule.getAtom(atoms[d]).getX(), molecule.getAtom(atoms[d]).getY()})) + vdwRadii[atoms[d]] > r) {
								enclosesAll = false;
								break;
							}
						}
						if (enclosesAll) {
							bestRadius = circle[2];
							best = circle;
						}
					}
				}
			}
		}
		return best;
	}

	/**
	 * Calculate the intersections of the circles assigned to atoms <code>i</code> and <code>j</code>.
	 *
	 * @param i The index of the first atom defining a circle.
	 * @param j The index of the second atom defining a circle.
	 * @return The coordinates of the points of intersection of circles defined by the atoms <code>i</code> and <code>j</code>,
	 * or null if the centres are closer than the tolerance or the circles do not intersect.
	 */
	private double[][] circleIntersections(int i, int j) {
		double ri = vdwRadii[i];
		double rj = vdwRadii[j];
		double xi = molecule.getAtom(i).getX();
		double xj = molecule.getAtom(j).getX();
		double yi = molecule.getAtom(i).getY();
		double yj = molecule.getAtom(j).getY();
		double[] delta = new double[]{xj-xi, yj-yi};
		double d2 = delta[0]*delta[0] + delta[1]*delta[1];
		double d = Math.sqrt(d2);
		if (d < tolerance) {
			return null;
		}
		// r is the fraction along the centre line where the common chord crosses it, and D is half
		// the chord length. For example, ri=rj=1 and d=1 give r=0.5, D2=0.75 and D≈0.866. With
		// ri=3, rj=1, d=1, D2 is negative, so nested circles also return null.
		double r = 1/2.0 + (ri*ri - rj*rj)/(2*d2);
		double D2 = ri*ri - r*r*d2;
		if (D2 < 0.0) {
			return null;
		}
		double D = Math.sqrt(D2);
		double[] perp = new double[]{-delta[1]/d, delta[0]/d};
		if (D == 0.0) { //exactly one intersection
			return new double[][]{{xi + delta[0]*r, yi + delta[1]*r}};
		}
		return new double[][]{
			{xi + delta[0]*r + D*perp[0], yi + delta[1]*r + D*perp[1]},
			{xi + delta[0]*r - D*perp[0], yi + delta[1]*r - D*perp[1]}
		};
	}

	/**
	 * Calculate the smallest surrounding circle of three atoms.
	 *
	 * @param i The index of the first atom defining the surrounding circle.
	 * @param j The index of the second atom defining the surrounding circle.
	 * @param k The index of the third atom defining the surrounding circle.
	 * @return The coordinates and radius of the surrounding circle of spheres corresponding to atoms <code>i</code>, <code>j</code>, <code>k</code>.
	 */
	private double[] circumscribedCircle(int i, int j, int k) {
		double ri = vdwRadii[i];
		double rj = vdwRadii[j];
		double rk = vdwRadii[k];
		// Bubble-sorts the three atoms by radius so that atom i has the smallest.
		while (!(ri<=rj && rj<=rk)) {
			if (ri > rj) {
				double tr = ri;
				int ti = i;
				ri = rj;
				i = j;
				rj = tr;
				j = ti;
			}
			if (rj > rk) {
				double tr = rk;
				int ti = k;
				rk = rj;
				k = j;
				rj = tr;
				j = ti;
			}
		}
		// All radii are reduced by ri, so circle i shrinks to its centre. The return adds ri back.
		double dj = rj - ri;
		double dk = rk - ri;

		double x = molecule.getAtom(i).getX();
		double y = molecule.getAtom(i).getY();
		double x1 = molecule.getAtom(j).getX();
		double y1 = molecule.getAtom(j).getY();
		double x2 = molecule.getAtom(k).getX();
		double y2 = molecule.getAtom(k).getY();

		double[] start = new double[]{x, y};

		// a, the squared i–j distance, is the inversion power for every pointAlongDirection call.
		// b and c must be non-zero, so j and k must not share i's centre.
		double a = atomDistanceSquared(i, j);
		double b = Math.sqrt(a);
		double c = Math.sqrt(atomDistanceSquared(i, k));

		double[] i1 = new double[]{(x1-x)/b, (y1-y)/b};
		double[] i2 = new double[]{(x2-x)/c, (y2-y)/c};

		double[] Aplus = new double[]{x2 + i2[0]*dk, y2 + i2[1]*dk};
		double[] Aminus = new double[]{x2 - i2[0]*dk, y2 - i2[1]*dk};
		// Both ends of the reduced circle's diameter lie on a line through the inversion centre.
		// Their images are therefore the ends of the image circle's diameter, which makes p its
		// centre and gp its radius.
		double[] plus = pointAlongDirection(x, y, a, Aplus[0], Aplus[1]);
		double[] minus = pointAlongDirection(x, y, a, Aminus[0], Aminus[1]);
		double gp = Math.sqrt(pointDistanceSquared(plus, minus)) / 2;
		double[] p = new double[]{(plus[0]+minus[0])/2, (plus[1]+minus[1])/2};

		Aplus[0] = x1 + i1[0]*dj;
		Aplus[1] = y1 + i1[1]*dj;
		Aminus[0] = x1 - i1[0]*dj;
		Aminus[1] = y1 - i1[1]*dj;
		plus = pointAlongDirection(x, y, a, Aplus[0], Aplus[1]);
		minus = pointAlongDirection(x, y, a, Aminus[0], Aminus[1]);
		double gq = Math.sqrt(pointDistanceSquared(plus, minus)) / 2;
		double[] q = new double[]{(plus[0]+minus[0])/2, (plus[1]+minus[1])/2};

		// After this swap, p and gp belong to the larger image circle.
		if (gp < gq) {
			double t;
			t = dk;	dk = dj;	dj = t;
			t = i2[0]; i2[0] = i1[0]; i1[0] = t;
			t = i2[1]; i2[1] = i1[1]; i1[1] = t;
			double[] tv = p;
			p = q;
			q = tv;
			t = gp; gp = gq; gq = t;
		}
		double gz = gp - gq;
		double[] Z;
		double[] d;
		if (gz > 0.0) {
			double cq = Math.sqrt(pointDistanceSquared(p, q));
			double cz = Math.sqrt(cq*cq - gz*gz);
			double pz = (gz*cz*cq) / (cq*cq);
			double cm = (cz*pz) / gz;
			double[] unitPQ = new double[]{(p[0]-q[0])*cm/cq , (p[1]-q[1])*cm/cq};
			double[] t = new double[]{-unitPQ[1]*pz/cm, unitPQ[0]*pz/cm};
			d = new double[]{q[0]+unitPQ[0], q[1]+unitPQ[1]};
			double[] p1 = new double[]{d[0]-start[0], d[1]-start[1]};
			if (p1[0]*t[0] + p1[1]*t[1] > 0) { //t should be anti-parallel to p1
				t[0] *= -1;
				t[1] *= -1;
			}
			d[0] += t[0];
			d[1] += t[1];
			double[] d1T = new double[]{(d[0]-p[0])*gq/gz , (d[1]-p[1])*gq/gz};
			Z = new double[]{q[0] + d1T[0], q[1] + d1T[1]};
			d = new double[]{d[0] + d1T[0], d[1] + d1T[1]};
		} else {
			Z = q;
			d = p;
		}
		// The two points are mapped back by the same inversion, and the circle through i's centre
		// and both images is returned.
		double[] Aa = pointAlongDirection(x, y, a, Z[0], Z[1]);
		double[] Ab = pointAlongDirection(x, y, a, d[0], d[1]);
		double[] tempCircle = circumcircle(new double[]{x, y}, Aa, Ab);
		tempCircle[2] += ri;
		return tempCircle;
	}

	/**
	 * Calculate the coordinates and the radius of the circumcircle of three points.
	 *
	 * @param p The coordinates of the first point.
	 * @param q The coordinates of the second point.
	 * @param r The coordinates of the third point.
	 * @return The coordinates and the radius of the circumcircle of the three points p, q, r.
	 */
	private double[] circumcircle(double[] p, double[] q, double[] r) {
		double mpqx = (p[0]+q[0]) / 2.0;
		double mpqy = (p[1]+q[1]) / 2.0;
		double mprx = (p[0]+r[0]) / 2.0;
		double mpry = (p[1]+r[1]) / 2.0;

		double dpqx = p[1] - q[1];
		double dpqy = q[0] - p[0];
		double dprx = p[1] - r[1];
		double dpry = r[0] - p[0];

		// cx comes from intersecting the perpendicular bisectors of pq and pr. Collinear points
		// make the denominator zero.
		double nominator = dpqx*dprx*(mpry-mpqy) + mpqx*dprx*dpqy - mprx*dpqx*dpry;
		double denominator = dprx*dpqy - dpqx*dpry;
		double cx = nominator / denominator;

		double cy;
		// cy is taken from the bisector with the larger dx term, to avoid dividing by a small
		// number.
		if (dpqx*dpqx > dprx*dprx) {
			cy = mpqy + (cx-mpqx) / dpqx * dpqy;
		} else {
			cy = mpry + (cx-mprx) / dprx * dpry;
		}

		double cr = Math.sqrt(pointDistanceSquared(new double[]{cx, cy}, p));
		return new double[]{cx, cy, cr};
	}

	/**
	 * Get a point on the line from a start point towards a second point.
	 *
	 * @param x The x coordinate of the start point of the line.
	 * @param y The y coordinate of the start point of the line.
	 * @param dist Scale factor; the offset from the start point is the direction vector times dist divided by its squared length.
	 * @param dx The x coordinate of the point giving the direction.
	 * @param dy The y coordinate of the point giving the direction.
	 * @return The coordinates of the defined point.
	 */
	private double[] pointAlongDirection(double x, double y, double dist, double dx, double dy) {
		double[] direction = new double[]{dx-x, dy-y};
		double denom = direction[0]*direction[0] + direction[1]*direction[1];
		// This is inversion in a circle of radius sqrt(dist). With start (0,0) and dist 4, the
		// point (1,0) maps to (4,0) and (4,0) maps back to (1,0). A point equal to the start
		// divides by zero.
		direction[0] = x + direction[0]*dist / denom;
		direction[1] = y + direction[1]*dist / denom;
		return direction;
	}

	/**
	 * Rotate the molecule to its principal axes and calculate the projection areas
	 * of the original, the minimal and the maximal orientation.
	 *
	 * @see #getMinimalArea()
	 * @see #getMaximalArea()
	 */
	public void run() {
		// This is measured on the current coordinates, which are the input ones only on the first
		// run after setMolecule. A second run starts from the rotated molecule.
		originalArea = calculateArea();
		radius = circleRadius;
		double sx = 0.0;
		double sy = 0.0;
		double sz = 0.0;
		double sw = 0.0;
		for (int i=0; i<molecule.getAtomCount(); ++i) {
			// Atoms are weighted by radius squared, so larger atoms pull the centre more.
			double w = getVdwRadii()[i] * getVdwRadii()[i]; //You can use 1.0 if you want the center of gravity
			sx += molecule.getAtom(i).getX() * w;
			sy += molecule.getAtom(i).getY() * w;
			sz += molecule.getAtom(i).getZ() * w;
			sw += w;
		}
		double cx = sx/sw;
		double cy = sy/sw;
		double cz = sz/sw;
		// The centring must happen before the moment sums below, so that they are taken about the
		// weighted centre.
		for (int i=0; i<molecule.getAtomCount(); ++i) {
			molecule.getAtom(i).setX(molecule.getAtom(i).getX() - cx);
			molecule.getAtom(i).setY(molecule.getAtom(i).getY() - cy);
			molecule.getAtom(i).setZ(molecule.getAtom(i).getZ() - cz);
		}
		BitSet set = new BitSet();
		set.set(2);
		set.set(1);
		JLinAlg.Matrix matrix = new JLinAlg.Matrix(3, 3, set);
		for (int i=0; i<molecule.getAtomCount(); ++i) {
			double w = getVdwRadii()[i] * getVdwRadii()[i]; //You can use 1.0 if you want the center of gravity
			double wx = molecule.getAtom(i).getX() * w;
			double wy = molecule.getAtom(i).getY() * w;
			double wz = molecule.getAtom(i).getZ() * w;
			// Only the diagonal and lower triangle are accumulated. Since wx = x*w, the weight
			// enters squared.
			matrix.setElement(0, 0, matrix.getElement(0, 0) + wx*wx);
			matrix.setElement(1, 0, matrix.getElement(1, 0) + wy*wx);
			matrix.setElement(1, 1, matrix.getElement(1, 1) + wy*wy);
			matrix.setElement(2, 0, matrix.getElement(2, 0) + wz*wx);
			matrix.setElement(2, 1, matrix.getElement(2, 1) + wz*wy);
			matrix.setElement(2, 2, matrix.getElement(2, 2) + wz*wz);
		}
		matrix.diagonalize(0.0, 0.0);
		for (int i=0; i<molecule.getAtomCount(); ++i) {
			double[] pos = new double[3];
			pos[0] = molecule.getAtom(i).getX();
			pos[1] = molecule.getAtom(i).getY();
			pos[2] = molecule.getAtom(i).getZ();
			double[] rotated = JLinAlg.mVMultiply(matrix.aREV, pos);
			molecule.getAtom(i).setX(rotated[0]);
			molecule.getAtom(i).setY(rotated[1]);
			molecule.getAtom(i).setZ(rotated[2]);
		}

		// The flag is forced to true without permuting, so the principal-axis frame counts as the
		// swapped state. setSwapped(false) then applies the (y,z,x) permutation for the second
		// area. Restoring the caller's flag leaves the molecule in the frame that matches
		// isSwapped(). The flag survives setMolecule, so main's setSwapped calls stay consistent
		// from molecule to molecule.
		boolean wasSwapped = isSwapped();
		computed = true;
		swapped = true;
		minimalArea = calculateArea();
		minimalMolecule = molecule.cloneMolecule();
		minimalRadius = circleRadius;
		setSwapped(false);
		maximalArea = calculateArea();
		maximalMolecule = molecule.cloneMolecule();
		maximalRadius = circleRadius;
		setSwapped(wasSwapped);
	}

	/**
	 * Return the current molecule. The current molecule is optimized for minimal or maximal
	 * projection area in the Z-direction by the <code><a href="#run">run()</a></code> method.
	 *
	 * @return The current molecule.
	 * @see #setMolecule(Molecule)
	 * @see #run()
	 */
	public Molecule getMolecule() {
		return molecule;
	}

	/**
	 * Set the input molecule for which the minimal or maximal projection area
	 * in the Z-direction will be calculated.
	 *
	 * @param input The molecule for projector to work on.
	 * @see #getMolecule()
	 * @see #run()
	 */
	public void setMolecule(Molecule input) {
		// A null input throws NullPointerException here.
		if (input.getFragCount() > 1) {
			throw new UnsupportedOperationException("Molecule contains multiple fragments in MoleculeProjector.");
		}
		// Centring and rotation change this.molecule in place, so the result of cloneMolecule is
		// stored rather than input.
		this.molecule = input.cloneMolecule();
		computed = false;
		// Radii set earlier through setVdwRadii are dropped. Set them after setMolecule.
		vdwRadii = null;
	}

	/**
	 * Return the status of the current molecule. The molecule can be swapped after
	 * optimization. This means that the x, y and z coordinates of each atom are exchanged
	 * cyclically.
	 *
	 * @return True if the axes of the rotated molecule are swapped, false otherwise.
	 * @see #setSwapped(boolean)
	 */
	public boolean isSwapped() {
		return swapped;
	}

	/**
	 * Set the status of the current molecule. The molecule can be swapped after
	 * optimization. This means that the x, y and z coordinates of each atom are exchanged
	 * cyclically.
	 *
	 * @param swap True if the axes of the rotated molecule are swapped, false otherwise.
	 * @see #isSwapped()
	 */
	public void setSwapped(boolean swap) {
		// Returns when the flag is unchanged, so a permutation is never applied twice in a row.
		if (swap == swapped) {
			return;
		}
		swapped = swap;
		// true maps (x,y,z) to (z,x,y), and false maps it back. For example, (1,2,3) becomes
		// (3,1,2) and then (1,2,3) again.
		if (swap) {
			for (int i=0; i<molecule.getAtomCount(); ++i) {
				double[] pos = new double[3];
				pos[0] = molecule.getAtom(i).getX();
				pos[1] = molecule.getAtom(i).getY();
				pos[2] = molecule.getAtom(i).getZ();
				molecule.getAtom(i).setX(pos[2]);
				molecule.getAtom(i).setY(pos[0]);
				molecule.getAtom(i).setZ(pos[1]);
			}
		} else {
			for (int i=0; i<molecule.getAtomCount(); ++i) {
				double[] pos = new double[3];
				pos[0] = molecule.getAtom(i).getX();
				pos[1] = molecule.getAtom(i).getY();
				pos[2] = molecule.getAtom(i).getZ();
				molecule.getAtom(i).setX(pos[1]);
				molecule.getAtom(i).setY(pos[2]);
				molecule.getAtom(i).setZ(pos[0]);
			}
		}
	}

	/**
	 * Return the projection area of the molecule after minimalization.
	 *
	 * @return The projection area of the molecule after minimalization.
	 * @see #run()
	 * @see #isSwapped()
	 * @see #setSwapped(boolean)
	 */
	public double getMinimalArea() {
		if (!isComputed()) {
			run();
		}
		return minimalArea;
	}

	/**
	 * Return the projection area of the molecule after maximalization.
	 *
	 * @return The projection area of the molecule after maximalization.
	 * @see #run()
	 * @see #isSwapped()
	 * @see #setSwapped(boolean)
	 */
	public double getMaximalArea() {
		if (!isComputed()) {
			run();
		}
		return maximalArea;
	}

	/**
	 * Return the projection area of the original (non-optimized) molecule.
	 *
	 * @return The projection area of the original (non-optimized) molecule.
	 */
	public double getOriginalArea() {
		if (!isComputed()) {
			run();
		}
		return originalArea;
	}

	/**
	 * Get the radius of the smallest surrounding circle of the minimized projection.
	 *
	 * @return The radius of the smallest surrounding circle of the minimized projection.
	 */
	public double getMinimalRadius() {
		if (!isComputed()) {
			getMinimalArea();
		}
		return minimalRadius;
	}

	/**
	 * Get the radius of the smallest surrounding circle of the maximized projection.
	 *
	 * @return The radius of the smallest surrounding circle of the maximized projection.
	 */
	public double getMaximalRadius() {
		if (!isComputed()) {
			getMaximalArea();
		}
		return maximalRadius;
	}

	/**
	 * Return the radius of the enclosing circle of the projection of the original
	 * (non-optimized) molecule.
	 *
	 * @return The radius of the enclosing circle of the projection of the original (non-optimized) molecule.
	 * @see #getOriginalArea()
	 */
	public double getRadius() {
		if (!isComputed()) {
			run();
		}
		return radius;
	}

	/**
	 * Return the status of the projection calculation.
	 *
	 * @return True if calculation is already performed, false otherwise.
	 */
	public boolean isComputed() {
		return computed;
	}

	/**
	 * Get the van der Waals radii used in calculations.
	 *
	 * @return The van der Waals radii of all atoms of the current molecule in Angstrom.
	 * @see #setVdwRadii(double[])
	 * @see #scaleVdwRadii(double)
	 */
	public double[] getVdwRadii() {
		if (molecule == null) {
			return null;
		}
		// The radii are created once and cached. The array itself is returned, so changes made
		// through it alter the radii used, which scaleVdwRadii relies on.
		if (vdwRadii == null) {
			vdwRadii = new double[molecule.getAtomCount()];
			for (int i=0; i<vdwRadii.length; ++i) {
				vdwRadii[i] = PeriodicSystem.getVanDerWaalsRadius(molecule.getAtom(i).getAtno());
			}
		}
		return vdwRadii;
	}

	/**
	 * Set the van der Waals radii to be used in calculations.
	 *
	 * @param radii The new van der Waals radii of all atoms of the current molecule in Angstrom.
	 * @see #getVdwRadii()
	 * @see #scaleVdwRadii(double)
	 */
	public void setVdwRadii(double[] radii) {
		computed = false;
		// The array is stored as given. Its length must equal the atom count.
		this.vdwRadii = radii;
	}

	/**
	 * Scale the van der Waals radii used in calculations.
	 *
	 * @param factor The scale factor for van der Waals radii.
	 * @see #getVdwRadii()
	 * @see #setVdwRadii(double[])
	 */
	public void scaleVdwRadii(double factor) {
		// Requires a molecule. Scaling compounds: two calls with factor 2 give four times the
		// radii.
		vdwRadii = getVdwRadii();
		computed = false;
		for (int i=0; i<vdwRadii.length; ++i) {
			vdwRadii[i] *= factor;
		}
	}

	/**
	 * Get the tolerance.
	 * The tolerance is the configurable cutoff value of Euclidean distance which helps
	 * to avoid the incorrect results of numerical computation. It defaults to <i>1.0E-6</i>.
	 *
	 * @return The current numeric tolerance.
	 * @see #setTolerance(double)
	 */
	public double getTolerance() {
		return tolerance;
	}

	/**
	 * Set the tolerance.
	 *
	 * @param tolerance The tolerance used in the numerical computation.
	 * @see #getTolerance()
	 */
	public void setTolerance(double tolerance) {
		// Only the coincident-centre test in circleIntersections reads this. The other cutoffs are
		// fixed constants.
		this.tolerance = tolerance;
	}


	private String debugLog = "";
	private void appendDouble(double value) {
		debugLog += "\t" + debugPrintout.formatNumber(7, 4, value);
	}
	private void appendDoubles(double[] values) {
		for (int i=0; i<values.length; ++i) {
			debugLog += "\t" + debugPrintout.formatNumber(7, 4, values[i]);
		}
	}
	private void appendInt(int value) {
		debugLog += "\t" + value;
	}
	private void appendInts(int[] values) {
		for (int i=0; i<values.length; ++i) {
			debugLog += "\t" + values[i];
		}
	}
	private void appendString(String s) {
		debugLog += s;
	}
	private void flushLog() {
		System.err.println(debugLog);
		debugLog = "";
	}
	private double toDegrees(double d) {
		return d/Math.PI*180;
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) {

		String usage = "Usage:" +
		"\n\t... MoleculeProjector [-h] filename(s)" +
		"\n\nParameters:" +
		"\n\t-h: This help" + "\n";

		MoleculeProjector projector = new MoleculeProjector();

		if (args.length == 0) {
			System.err.println(usage);
		}
		for (int argIdx=0; argIdx<args.length; ++argIdx) {
			String arg = args[argIdx];

			if (arg.equals("-h")) {
				System.err.println(usage);
				System.exit(0);
			}

			try {
				System.err.println("Reading file: " + arg);
				MolImporter importer;
				// "-" reads from standard input.
				if (!arg.equals("-")) {
					importer = new MolImporter(arg);
				} else {
					importer = new MolImporter(System.in);
				}
				Molecule molecule = null;
				int moleculeCounter = 0;
				while ((molecule = importer.read()) != null) {
					long t0 = System.currentTimeMillis();
					++moleculeCounter;
					System.err.println("Processing molecule #" + moleculeCounter + " of " + arg);
					try {
						// Molecules rejected by setMolecule, such as those with several fragments,
						// are skipped.
						projector.setMolecule(molecule);
					} catch(Exception ue) {
						ue.printStackTrace();
						continue;
					}


					String areaMessage;
					String radiusMessage;
					String dataString;

					// This first record is printed before run, in input coordinates and without
					// the projection properties.
					System.out.print(projector.getMolecule().toFormat("sdf"));
					projector.run();
					System.err.println("Original orientation, XY projection:");
					areaMessage = "Area: " + debugPrintout.formatNumber(8, 2, projector.getOriginalArea()) + " Angstrom^2";
					System.err.println(areaMessage);
					radiusMessage = "Radius: " + debugPrintout.formatNumber(8, 2, projector.getRadius()) + " Angstrom";
					System.err.println(radiusMessage);


					projector.setSwapped(true);
					dataString = debugPrintout.formatNumber(8, 2, projector.getMinimalArea());
					// The properties are set on the working molecule. The maximal block below
					// overwrites them.
					projector.getMolecule().setProperty("projectionarea", dataString);
					dataString = debugPrintout.formatNumber(8, 2, projector.getMinimalRadius());
					projector.getMolecule().setProperty("projectionradius", dataString);
					System.err.println("Minimal projection:");
					areaMessage = "Area: " + debugPrintout.formatNumber(8, 2, projector.getMinimalArea()) + " Angstrom^2";
					System.err.println(areaMessage);
					radiusMessage = "Radius: " + debugPrintout.formatNumber(8, 2, projector.getMinimalRadius()) + " Angstrom";
					System.err.println(radiusMessage);
					System.out.print(projector.getMolecule().toFormat("sdf"));

					projector.setSwapped(false);
					dataString = debugPrintout.formatNumber(8, 2, projector.getMaximalArea());
					projector.getMolecule().setProperty("projectionarea", dataString);
					dataString = debugPrintout.formatNumber(8, 2, projector.getMaximalRadius());
					projector.getMolecule().setProperty("projectionradius", dataString);
					System.err.println("Maximal projection:");
					areaMessage = "Area: " + debugPrintout.formatNumber(8, 2, projector.getMaximalArea()) + " Angstrom^2";
					System.err.println(areaMessage);
					radiusMessage = "Radius: " + debugPrintout.formatNumber(8, 2, projector.getMaximalRadius()) + " Angstrom";
					System.err.println(radiusMessage);
					System.out.print(projector.getMolecule().toFormat("sdf"));


					long t = System.currentTimeMillis() - t0;
					System.err.println("Elapsed time (ms): " + t);
				}
			} catch (MolFormatException mfe) {
				mfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Return the molecule in the orientation of minimal projection area in the
	 * Z-direction, as computed by the <code><a href="#run">run()</a></code> method.
	 *
	 * @return The molecule in the orientation of minimal projection.
	 * @see #setMolecule(Molecule)
	 * @see #run()
	 */
	public Molecule getMinimalMolecule() {
		if (!isComputed()) {
			getMinimalArea();
		}
		return minimalMolecule;
	}

	/**
	 * Return the molecule in the orientation of maximal projection area in the
	 * Z-direction, as computed by the <code><a href="#run">run()</a></code> method.
	 *
	 * @return The molecule in the orientation of maximal projection.
	 * @see #setMolecule(Molecule)
	 * @see #run()
	 */
	public Molecule getMaximalMolecule() {
		if (!isComputed()) {
			getMaximalArea();
		}
		return maximalMolecule;
	}


}
