package privodor.util.statistics.timeseries.ARIMA;

import java.io.Serializable;

/**
 * Finds the roots of a polynomial with complex coefficients using the
 * Ehrlich-Aberth iteration, together with error bounds for each root.
 */
public class ZeroPolynomial implements Serializable,Cloneable {

	//
	// Class attributes
	//
	private static final long serialVersionUID = -7610934510539833820L;

	/** Roots of the polynomial. */
	private Complex[] root;
	
	/** Error bounds for the roots of the polynomial. */
	private double[] radius;
	
	/** Status of the roots; true while a root still has to be iterated. */
	private boolean[] err;

	/** Maximum number of iterations. */
	private int maxIterations=30;

	public static final double xsmall  =  JMath.log(Double.MIN_VALUE);

	public static final double xbig  =  JMath.log(Double.MAX_VALUE);

	public static final double EPSILON_SMALL  =  1.1102230246252e-16;
	//
	// Creators
	//
	
	/** Internal class to encapsulate the passing of state in Newton's method. */
	private class State {   
		public double radius;
		public Complex corr;
		public boolean again;   
	}

	/**
	 * The problem does not converge.
	 */

	public static class DidNotConvergeException extends STATException {

		private static final long serialVersionUID = 2601109516729537550L;
	
		/** Creates a new exception. */
		public DidNotConvergeException(String message) {
			super(message);
		}
	
		public DidNotConvergeException(String message, Object[] args) {
			super(message + args);
		}   
	}
	//
	// Constructors and methods
	//

	/**
	 * Creates a new ZeroPolynomial.
	 */
	public ZeroPolynomial() {
		super();
		radius = null;
		err = null;
	}
	
	//
	// Parameter setting methods
	//

	/** Sets the Maximum Number of Iterations allowed for finding zeroes of polynomial. */
	synchronized public void setMaxIterations(int n) {
		if (n <= 0) {
			Object[] arg = {"MaxIterations", n};
			System.out.println("NotPositive" + arg);
		}
		maxIterations = n;    
	}
	
	//
	// Accessor methods
	//

	/** Returns the ith root of the polynomial. */
	public Complex getRoot(int i) {
		return root[i];
	}
	
	/** Returns all the roots of the polynomial. */
	public Complex[] getRoots() {
		// Returns a copy of the array so callers cannot replace entries of root.
		return root.clone();
	}
	
	/** Returns the radius of the ith root of the polynomial. */
	public double getRadius(int i) {
		return radius[i];
	}
	
	/** Returns the status of the ith root of the polynomial. */
	public boolean getStatus(int i) {
		return err[i];
	}
	
	/**
	 * Finds the roots of the polynomial given as an array of real coefficients.
	 *
	 * @param coef The coefficients of the polynomial with real entries.
	 */
	synchronized public Complex[] computeRoots(double[] coef) throws DidNotConvergeException {   
		int m = coef.length;
		Complex[] temp = new Complex[m];

		for(int i = 0; i < m; i++)
			temp[i] = new Complex(coef[i]);
		return computeRoots(temp);
	}

	/**
	 * Finds the roots of the polynomial coef[0]+coef[1]*z+...+coef[n]*z^n.
	 *
	 * @exception DidNotConvergeException
	 * @see DidNotConvergeException
	 * @param coef The coefficients of the polynomial.
	 * @see Complex
	 */
	synchronized public Complex[] computeRoots(Complex[] coef) throws DidNotConvergeException {

		// coef holds n+1 coefficients, lowest power first.
		int n = coef.length -1; // n= the degree of the polynomial. 
		Complex z = new Complex();
		double[] a = new double[n+1]; // The coefficients of the polynomial. 
		double[] abst0 = new double[n+1];
		double maxCoef=0;  

	// These checks only print a message and do not stop the computation.
	if(Complex.abs(coef[n]) == 0)
		System.out.println("ZeroPolynomial.Coef0");

	if(Complex.abs(coef[0]) == 0)
		System.out.println("ZeroPolynomial.CoefN");   

		int cnt =  0;

		root = new Complex[n];

		radius = new double[n];
		// err holds n+1 entries because start and computeConvexHull use it for all n+1 coefficient
		// points.
		err = new boolean[n+1];

		for(int i = 0; i < n+1; i++) {  //i=0,...,n. 
			a[i] = Complex.abs(coef[i]);
			maxCoef =  Math.max(maxCoef, a[i]);
			abst0[i]= a[i];
		}

		// Only a message is printed; the computation goes on.
		if(maxCoef >= Double.MAX_VALUE/(n+1)) {
			System.out.println(this + "ZeroPolynomial.LargeCoef");
		}

		for(int i = 0; i < n; i++) { // initialization.
			radius[i] = 0;
			err[i] = true;
		}

		// Now starting the ehrlich iteration method.
		cnt = start(n, abst0, root, err);


		// Finding the error bound for the initialization.
		// norms are compared and the error bounds are chosen.
		// The error bounds for the ehrlich-aberth iteration method are stored in abst0.

		for(int i = 0; i < n+1; i++)  // i=0,...,n.

		{  // norms are initiated using the unit roundoff.

			// Bounds grow with the power of z each term meets, scaled by the unit roundoff; abst0
			// gets them in reversed order for the 1/g evaluation. Example: n=2, |coef[1]|=2 gives
			// a[1]=EPSILON_SMALL*2*4.8 and abst0[1]=EPSILON_SMALL*2*4.8.
			abst0[n-i] = EPSILON_SMALL*a[i]*(3.8*(n-i)+1.0);
			a[i] = EPSILON_SMALL*a[i]*(3.8*i+1.0);

		} 

		if((a[0]==0)||(a[n] == 0)) 
			System.out.println(this + "ZeroPolynomial.InclusionRadius");

		for(int i = 0; i < n; i++) {  // initializing the errorbounds.

			// Roots flagged in start (NaN radius) are not iterated; they are already counted in
			// cnt.
			err[i] = !Double.isNaN(radius[i]);
		}

		State sta = new State();

		int iteration = 0; 

		// Using the Newton-aberth iteration method for finding the roots.

		for(iteration = 0; iteration < maxIterations; iteration++) {  

			for(int i = 0; i < n; i++) {
				if(err[i]) {
					newton(n, coef, a, abst0, root[i], sta);
					radius[i] = sta.radius;
					err[i] = sta.again;

					if(err[i]) { 
						z = aberth(n, i, root); 
						// Aberth update: root -= corr/(1 - corr*z), where z is the sum of
						// 1/(root[i]-root[j]) over j != i; this keeps roots from converging onto
						// each other.
						root[i] = Complex.subtract(root[i],Complex.divide(sta.corr, Complex.subtract(1,Complex.multiply(sta.corr, z))));
					}
					else {
						// cnt starts at the number of roots start set to zero or huge, so reaching
						// n means every root is settled.
						cnt++;
						if(cnt == n) {
							return root.clone();
						}
					}
				}    
			}
		}
		// Reached when maxIterations sweeps end before every root is settled.
		throw new DidNotConvergeException("ZeroPolynomial.DidNotConverge",null);
	}

	/**
	 * Performs a Newton step at g for the polynomial f(z)=coef[0]+...+coef[n]*(z**n) and
	 * stores the correction, the error radius and whether to iterate again in sta.
	 *
	 * @param n The degree of the polynomial.
	 * @param coef The coefficients of the polynomial.
	 * @param a The tolerances of the coefficients used for |g| <= 1.
	 * @param abst0 The tolerances of the coefficients used for |g| > 1.
	 * @param g The complex nuber z.
	 * @param sta Receives the correction, the error radius and the iteration status.
	 * @see Complex
	 */
	private void newton(int n, Complex[] coef, double[] a, double[] abst0, Complex g, State sta) {

		double anroot = 0;
		Complex cor,f1 = null,f = null,gg;

		double hh;
		int i;

		if(Complex.abs(g) <= 1.0) {

			// For the case |g| <= 1.0 the polynomial is evaluated at g directly
			// and the error bound is built from a.

			f = f1 = coef[n];
			hh = anroot = a[n];  

			for(i = n; i >= 2; i--) {
				f = Complex.add(Complex.multiply(f,g),coef[i-1]);
				f1 = Complex.add(Complex.multiply(f1,g), f);
				anroot = anroot*Complex.abs(g) + a[i-1]; 
			}

			f = Complex.add(Complex.multiply(f,g),coef[0]);
			hh = anroot*Complex.abs(g) + a[0];

			cor = Complex.divide(f, f1);

			sta.corr = cor;
			anroot = Complex.abs(f);

			// hh is the bound for the absolute error.  

			sta.again = (anroot > Double.MIN_VALUE +  hh ) ;

			if(!sta.again)  
				sta.radius = (n*(anroot+hh))/(Complex.abs(f1));
		}
		else {  // |g| > 1.0.

			// For |g| > 1 the reversed polynomial is evaluated in 1/g so that powers of g cannot
			// overflow.
			gg = Complex.divide(1.0 ,g);
			hh = 1/Complex.abs(g);

			f1=f=coef[0];
			anroot=abst0[n];
		
			for(i=n; i >= 2;i--) {
				f=Complex.add(Complex.multiply(f,gg),coef[n-i+1]);
				f1=Complex.add(Complex.multiply(f1,gg),f);
				anroot=anroot*hh+abst0[i-1];
			}

			f=Complex.add(Complex.multiply(f,gg),coef[n]);
			anroot=anroot*hh+abst0[0];

			double absF=Complex.abs(f);
			sta.again= (absF > Double.MIN_VALUE +  anroot);

			// correction step

			cor=Complex.divide(Complex.multiply(f,g),f1);
			// Turns the Newton correction of the reversed polynomial into a correction in g: corr
			// = g*cor/(n*cor - 1).
			gg = Complex.subtract(Complex.multiply(n,cor),1.0);
			sta.corr=Complex.multiply(g,Complex.divide(cor,gg));

			if(sta.again) {
				return;
			}    

			// error bound is calculated here.

			sta.radius=Complex.abs(cor);
			anroot=anroot*Complex.abs(g)/(Complex.abs(f1));
			sta.radius=(n*(sta.radius+anroot))/Complex.abs(gg);
			sta.radius*= Complex.abs(g);
		}
	}

	/**
	 * Calculates the Aberth correction term, the sum of 1/(g[i]-g[j]) over all j != i.
	 *
	 * @param p The degree of the polynomial.
	 * @param i The index of the root being corrected.
	 * @param g The current approximations of the roots.
	 * @see Complex
	 */
	private Complex aberth(int p, int i, Complex[] g) {
		Complex f=new Complex();
		Complex h=g[i];

		for(int j=0; j < p; j++) {
			if(j != i) {
				f=Complex.add(f,Complex.divide(1.0, Complex.subtract(h,g[j])));
			}
		}

		return f;
	} 

	/**
	 * Computes the starting approximations of the roots on circles whose radii are taken
	 * from the upper convex hull of the logarithms of the coefficients.
	 *
	 * @param n The degree of the polynomial.
	 * @param logAb The absolute values of the coefficients, replaced by their logarithms.
	 * @param g Receives the starting approximations of the roots.
	 * @param err Receives the points of the upper convex hull.
	 * @return The number of roots set to zero or to a huge value.
	 * @see Complex	 
	 */
	private int start(int n, double[] logAb, Complex[] g, boolean[] err) {

		double r = 0;
		double alpha = 0.7;
		int l = 1;
		int count =0;
		// Angular step for spreading n roots around a circle.
		double pp = 2.0*Math.PI/n;

		for(int i = 0; i < n+1; i++) {
			// Zero coefficients get -1E30 instead of log(0), so they sit far below the hull
			// without producing infinities.
			logAb[i] = logAb[i] == 0 ? -1E30 : JMath.log(logAb[i]);
		}

		// convex hull
		computeConvexHull(n+1,logAb,err);

		// ehrlich iteration

		for(int j = 2; j <= n+1; j++) {
			if(err[j-1]) {
				int k = j-l;
				// Slope of the hull edge from point l to point j; exp(b) is the radius of the
				// circle holding the k = j-l roots of that edge.
				double b= (logAb[l-1]-logAb[j-1])/k;

				if(b < -xbig  &&  b >= xsmall) {
					System.out.println(this + "ZeroPolynomial.SetSmall");   
					count += k;
					r = 5.562684646268003e-309;
				}

				if (b < xsmall) {
					count+=k;
					System.out.println(this + "ZeroPolynomial.SetZero");
				}
				if (b > xbig) {
					r=Double.MAX_VALUE;
					count+=k;
					System.out.println(this + "ZeroPolynomial.TooBig");
				}
				if (b <= xbig && b > Math.max(-xbig, xsmall)) {
					r=JMath.exp(b);
				}
				double pk = 2.0*Math.PI/k;

				for(int i=l; i <= j-1; i++) {
					int m = i-l+1;

					// Roots that could only be placed at the tiny floor or at MAX_VALUE get a NaN
					// radius; computeRoots turns this into err[i]=false, so Newton never touches
					// them.
					if(r <= 5.562684646268003e-309 || r == Double.MAX_VALUE) {
						radius[i-1]=Double.NaN;
					}
					// k roots are spread evenly on the circle, offset by j*pp plus the fixed alpha
					// to keep them off symmetric positions.
					double se=m*pk+j*pp+alpha;
					g[i-1] = new Complex(r*JMath.cos(se),r*JMath.sin(se));
				}
				l=j;
			}
		}
		return count;     
	}

	/**
	 * Calculates the upper convex hull of the logarithms of the coefficients.
	 *
	 * @param p The degree of the polynomial + 1.
	 * @param logAb The logarithms of the absolute values of the polynomial.
	 * @param err Set to true for the points lying on the upper convex hull.
	 */  
	private void computeConvexHull(int p, double[] logAb, boolean[] err) {
		for(int j = 0; j < p; j++) {
			err[j]=true;
		}

		int ll=0;
		// ll is floor(log2(p-2)), raised by one if rounding left it low. Example p=6: log2(4)=2,
		// 2^3=8 > 4, so ll=2 and merges run with widths 1, 2, 4.
		int k=(int)(JMath.log(p-2.0)/JMath.log(2.0));

		if(((int)JMath.pow(2,k+1)) <= p-2)
			ll=k+1;
		else
			ll=k;

		int m = 1;

		for(k=0; k <=ll; k++) {
			int l = Math.max(0,(p-2-m)/(m+m));

			for(int i= 0; i <= l; i++) {  
				// Merges neighbouring pieces of width m at the point between them, doubling the
				// width each round.
				cmerge(p, logAb,  (i+i+1)*m+1, m, err);
			}
			m = m+m;
		}
	}

	/**
	 * Returns the nearest point left of i that is still on the hull, or 0.
	 *
	 * @param p The degree of the polynomial + 1.
	 * @param err The points lying on the upper convex hull.
	 * @param i The current point.
	 */
	private int left(int p, boolean[] err, int i) {
		for(int k=i-1; k >= 0; k--) {
			if(err[k-1]) {
				return k;
			}
		}
		return 0;
	}

	/**
	 * Returns the nearest point right of i that is still on the hull, or p.
	 *
	 * @param p The degree of the polynomial + 1.
	 * @param err The points lying on the upper convex hull.
	 * @param i The current point.
	 */  
	private int right(int p, boolean[] err, int i) {  
		for(int k=i+1;k <= p;k++) {
			if(err[k-1]) {
				return k;
			}
		}
		return p;
	}

	/**
	 * Merges the two adjacent pieces of the convex hull that meet at point i.
	 *
	 * @param p The degree of the polynomial + 1.
	 * @param logab The logarithms of the absolute values of the polynomial.
	 * @param i The point where the two pieces meet.
	 * @param l The width of each of the pieces.
	 * @param err The points lying on the upper convex hull.
	 */
	private void cmerge(int p, double[] logab, int i, int l, boolean[] err) {
		int numsplit=0;
		int numsklr=0;
		boolean spltst=false;
		boolean skltst=false;

		int a =left(p,err,i);
		int b =right(p,err,i);

		// Point i stays on the hull, nothing to merge.
		if (ctest(p, logab, a, i, b)) return;

		err[i-1]=false;

		do {
			// The search for a new left end stops at the edge of the left piece.
			if (a == i-l) {
				spltst=true;
			}
			else {
				numsplit=left(p,err,a);
				spltst=ctest(p, logab, numsplit, a, b);
			};
			// The search for a new right end stops at the edge of the right piece or at p.
			if (b == Math.min(p,i+l)) {
				skltst=true;
			}
			else {
				numsklr = right(p,err,b);
				skltst=ctest(p, logab, a, b, numsklr);
			};
			err[a-1] = spltst;
			err[b-1] = skltst;

			if(spltst && skltst)
				break; // done.
			if(!spltst) 
				a=numsplit; // update lower limit for the skelotonise test.
			if(!skltst)
				b=numsklr; // update higher limit for the splitting test.
		} while(true);     
	}

	/**
	 * Tests whether point i lies above the line from point j to point n, with a tolerance,
	 * and so stays on the upper convex hull.
	 *
	 * @param p The degree of the polynomial + 1.
	 * @param logAb The logarithms of the absolute values of the polynomial.
	 * @param j The left point.
	 * @param i The point being tested.
	 * @param n The right point.
	 */
	private boolean ctest(int p, double[] logAb, int j, int i, int n) {
		double p1 = logAb[i-1] - logAb[j-1];
		double p2 = logAb[n-1] - logAb[i-1];
		double alpha=0.4;
		p1=p1*(n-i);
		p2=p2*(i-j);

		// Cross-multiplied slope test: point i is kept only if the left slope beats the right
		// slope by more than alpha, so nearly collinear points are dropped.
		return p1 > (p2+alpha);
	}

}
