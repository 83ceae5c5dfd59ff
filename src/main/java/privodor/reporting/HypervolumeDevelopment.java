package privodor.reporting;

import privodor.conf.Conf;
import privodor.evaluation.Attribute;
import privodor.solution.Architecture;
import privodor.solution.comparator.SolutionComparator;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

/**
 * contains and manages information on hypervolumes by iterations and runs 
 *
 */
public class HypervolumeDevelopment 
{
	/**
	 * for each run, an hypervolume is computed
	 */
	private  double[] hypervolumeList;

	/**
	 * for each repetition, hypervolumniteration data is collected
	 */
    private  double[] hypervolumeDevelopmentList;
    /**
    * contains counts for any entry in the averaged records (to not that all entries have almost the same count)
    */
    private  int[] denominators;

    private int numberOfDevelopmentEntries;
    

     private PrintWriter printWriter;
     private int runRepeats;
     private static HypervolumeDevelopment hvDevelopment = null;
     private int checkinCounter=0;
     
     private int bucketsize;
    /**
	 * creates the data structures needed to collect averaged hypervolumeDevelopments and the individual
	 * Hypervolumes of run repetitions and opens the logging file writer
	 *allows to aggregates several hypervolume rcords into buckets and records only bucket averages
	 * when a bucketsize is >0.
	 */
	private HypervolumeDevelopment(int iterations, int runRepeats, int bucketsize) 
    {
		// Bucketed storage leaves 10 spare entries. For example, 1000 iterations with bucketsize
		// 50 gives 30 entries. A zero or negative bucketsize keeps one entry per iteration.
		if (bucketsize>0)
			this.numberOfDevelopmentEntries = (iterations / bucketsize)+10;
		else
			this.numberOfDevelopmentEntries= iterations;
		
		// One slot per run repeat; the per-iteration arrays share one length.
		hypervolumeList = new double[runRepeats];
		hypervolumeDevelopmentList = new double[this.numberOfDevelopmentEntries];
		denominators = new int[this.numberOfDevelopmentEntries];
        this.runRepeats=runRepeats;
        this.bucketsize =bucketsize;

        System.out.println("How many repeats: " + runRepeats);
        //open the log file for writing
        String fileName = Conf.instance().getProblemFileRootName();
        String resultsPrefix = Conf.instance().getAlgorithmClass().getSimpleName()+"_results";
        fileName = fileName+resultsPrefix+".log";
        // If the file cannot be opened, printWriter stays null, and logHypervolumes and
        // writeToResultFile then throw NullPointerException.
        try {
        	FileWriter outFile = new FileWriter(fileName);
            this.printWriter = new PrintWriter(outFile);
        } catch (IOException e) {
            System.out.println("LOG:Error occurred creating file : " + fileName);
        }

    }
	
	/**
	 * returns the one instance of HypervolumeDevelopment
	 * @return
	 */
	public static HypervolumeDevelopment getInstance() {
		// Returns null until createInstance has been called.
		return hvDevelopment;
	}
	
	/**
	 * creates the one instance of HypervolumeDevelopment
	 * @param iterations
	 * @param runRepeats
	 */
	public static void createInstance(int iterations, int runRepeats,int bucketsize) {
		// Each call replaces the previous instance and reopens the log file, and FileWriter
		// truncates an existing file of that name.
		hvDevelopment = new HypervolumeDevelopment(iterations, runRepeats,bucketsize);
	}

    /**
     * add the hypervolumeDevelopment for the current run and the iteration specified
     * 
     * @param hv
     * @param it
     */
    public void addHypervolumeForIteration (double hv, int it){

    	// Sums from all runs are added into the same slot. For example, bucketsize 50 sends
    	// iteration 120 to bucket 2.
    	int place = it;
    	if (bucketsize>0)
    		place = (it / bucketsize);

    	//iterations beyond the recorded range are ignored
    	if (place >= hypervolumeDevelopmentList.length) return;
    		
        this.hypervolumeDevelopmentList[place] += hv;
        this.denominators[place]++;
    }

    /**
     * add an hypervolume for this run
     * @param hv
     */
    public void addHypervolumeForRun (double hv){

        // Each call takes the next slot; more than runRepeats calls throw
        // ArrayIndexOutOfBoundsException.
        this.hypervolumeList[checkinCounter++] = hv;
    }

    /**
     * averages the stored iterative hypervolumes for the indicated iteration
     * @param it : number of iteration
     * @return
     */
    private double averagedHypervolumeForIteration (int it){
    	// Without buckets, every run is assumed to report each iteration once, so the sum is
    	// divided by runRepeats. Buckets collect several reports per run, so the actual count is
    	// used instead.
    	if (this.bucketsize==0)
    		return this.hypervolumeDevelopmentList[it] / this.runRepeats;
    	else
    		return this.hypervolumeDevelopmentList[it] / this.denominators[it];
    }

    /**
     * forms a string of all stored iterative hypervolumes
     * @return
     */
    public String hypervolumeDevelopmentsToString() {
        String result = System.getProperty("line.separator")+ "Averaged hypervolumes for iterations:" + System.getProperty("line.separator");

        for (int i = 0; i < this.hypervolumeDevelopmentList.length; i++) {
        	//get back the actual iteration
        	int iteration = i;
        	// Maps a bucket back to its first iteration: bucket 2 of size 50 prints as 200.
        	if (this.bucketsize>0)
        		iteration = (i *bucketsize);
            
            // Only slots with a positive sum are printed, so unused spare buckets are skipped, and
            // so are sums of zero or below.
            if (this.hypervolumeDevelopmentList[i]>0)
            	result += iteration+ " "+ averagedHypervolumeForIteration (i)
            	+ System.getProperty("line.separator");
        }

        return result;
    }

    /**
     * forms a string of all stored hypervolumes for the different runs
     * @return
     */
    public String hypervolumesForRunsToString() {
        String result = System.getProperty("line.separator") + "Final hypervolumes for trials:" + System.getProperty("line.separator");

        for (int i = 0; i < this.hypervolumeList.length; i++) {
        	result += (i+1) + " "+ this.hypervolumeList [i] + System.getProperty("line.separator");
        }
        return result;
    }
    
    /**
     * write hypervolume data to the logfile
     */
    public void logHypervolumes ()
    {
    	this.printWriter.println(this.hypervolumeDevelopmentsToString());
    	this.printWriter.println(this.hypervolumesForRunsToString());
        this.printWriter.flush();
    }

    /**
     * for other purposes
     * @param printable
     */
    public void writeToResultFile (String printable)
    {
        this.printWriter.println(printable);
        this.printWriter.flush();
    }
    
    /*
     * two-dimensional hypervolume of the sorted nondominated solutions
     */
    public double getHypervolume(List<Architecture> nondominatedSolutions) 
    {
     // Sorts the caller's list in place; the area sum below depends on this order.
     Collections.sort(nondominatedSolutions, new SolutionComparator());

     double fHV = 0.0f;
     // Only the first two attributes enter the area.
     double[] afPrvAtts = new double[2];

     for (int i = 0; i < nondominatedSolutions.size(); i++) 
     {
          Architecture dep = nondominatedSolutions.get(i);
          List<Attribute> lstAttributes = dep.getAttributeList();
         
          // With fewer than two attributes, the first solution's first normalised value is
          // returned. An empty attribute list throws.
          if (lstAttributes.size() < 2){
              return lstAttributes.get(0).getNormalisedOptimiserValue();
          }

          double[] afAtts = new double[lstAttributes.size()];

          for (int j = 0; j < lstAttributes.size(); j++)
          {
               Attribute att = lstAttributes.get(j);
               // Minimised values are turned into a gain from their maximum, so larger is better
               // on both axes.
               if(att.isMinimizing()){
                   afAtts[j] = att.getMaxValue() - att.getValue();
               } else {
                afAtts[j] = (att.getValue());
               }

               
          }

          // The first solution adds its full rectangle, and each later one adds a strip of width
          // |x - previous x| times its own y. Example: (4,1) then (2,3) gives 4 + 2*3 = 10.
          if (i == 0) 
          {
               fHV += afAtts[0] * afAtts[1];
          } 
          else 
          {
               fHV += Math.abs((afAtts[0] - afPrvAtts[0]) * afAtts[1]);
          }

          afPrvAtts[0] = afAtts[0];
          afPrvAtts[1] = afAtts[1];
   
     }
     return fHV;
    }
    
    
}
