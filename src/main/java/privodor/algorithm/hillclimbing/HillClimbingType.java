/*
 * Names the kinds of local move that HillClimbing.doOneMove switches on.
 */
package privodor.algorithm.hillclimbing;

public enum HillClimbingType {

        SIMPLE,
        SOPHISTICATED,
        DIAGNOSTIC,
        SWAP
    }
