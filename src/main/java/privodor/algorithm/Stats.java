/*
 * Collects run-wide counters in one lazily created shared instance. Callers read and write the
 * public counter fields directly, bump the evaluation counter through its method, and use reset to
 * zero every counter. printStatistics logs two lines of counts, at info level only, giving each
 * counter's share of its group as a percentage. Only instance() is synchronized; counter updates
 * are not.
 */
package privodor.algorithm;

import privodor.util.CommonFormats;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Singleton Class that writes out all the information about the META-Heuristic Algorithm
 */
public class Stats {

    private static final Log log = LogFactory.getLog(Stats.class);

    private static Stats instance = null;
    //Counters
    public long l_CntRnd, l_CntRndD, l_CntPPU, l_CntMPU;
    //travel/bottom counter
    public long l_CntTravel;
    /**
     * Kept private so that it only changes by one through incrementEvaluationCounter, or back to
     * zero through reset.
     */
    private long l_CntEvalus;
    // counters for evaluation time
    public long l_EvalTime;

    private Stats() {
        this.reset();
    }

    public void reset() {
        l_CntRndD = 0;
        l_CntRnd = 0;
        l_CntMPU = 0;
        l_CntPPU = 0;
        l_CntTravel = 0;
        l_CntEvalus = 0;
        l_EvalTime = 0;
    }
    
    public long getEvaluationCounter() {
        return l_CntEvalus;
    }

    public void incrementEvaluationCounter() {
        l_CntEvalus++;
    }

    /**
     * Lazily creates the single instance; the synchronization stops two threads from creating
     * separate instances.
     */
    public synchronized static Stats instance() {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    public void printStatistics() {
        if (log.isInfoEnabled()) {
	long lSum=l_CntRndD+l_CntMPU+l_CntPPU;
        // A zero sum is replaced by 1 so the divisions below give 0% instead of NaN. With
        // l_CntRndD 1, l_CntMPU 3 and l_CntPPU 0, the sum is 4 and the shares are 25%, 75% and 0%.
        lSum = lSum == 0 ? 1 : lSum;
        
        log.info(new StringBuilder().append("STAT "+"RandomD ="+l_CntRndD+"("+CommonFormats.dFormatter.format(((double) l_CntRndD / lSum) * 100.0)+"%) ")
              .append("MaxPh ="+l_CntMPU+"("+CommonFormats.dFormatter.format(((double) l_CntMPU / lSum) * 100.0)+"%) ")
              .append("Ph Prob ="+l_CntPPU+"("+CommonFormats.dFormatter.format(((double) l_CntPPU / lSum) * 100.0)+"%)")
              .toString());

        // The second line gives l_CntRnd and l_CntTravel as shares of their own sum, again guarded
        // against zero.
        lSum=l_CntRnd+l_CntTravel;

        lSum = lSum == 0 ? 1 : lSum;
        log.info(new StringBuilder().append("STAT "+"Random="+l_CntRnd+"("+CommonFormats.dFormatter.format(((double) l_CntRnd / lSum) * 100.0)+"%) ")
                .append("Ph Travel="+l_CntTravel+"("+CommonFormats.dFormatter.format(((double) l_CntTravel / lSum) * 100.0)+"%) ")                
                .toString());
        }
    }
}
