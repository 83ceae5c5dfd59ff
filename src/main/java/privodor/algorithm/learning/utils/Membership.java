package privodor.algorithm.learning.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 *
 * A class representing the matrix Patterns - clusters used to keep track which pattern is assigned to which cluster. The clusters are 
 * identified using numbers starting from 0. The matrix has dimensions nx1, where n is the number of patterns
 *
 */
public class Membership {

	/** The list of integers representing the matrix */
	private int[ ] patternClusters;

	/////////////////////////////////////////////////////////////////////////
	/**
	 * A constructor with parameters that splits randomly the patterns into clusters
	 *
	 * @param n int - the number of patterns
	 * @param clusters int - the number of clusters
	 */
	public Membership(int n, int clusters) 
	{
		// clusters must not exceed n, or the first loop overruns the array; within that limit
		// every cluster from 0 to clusters-1 gets at least one pattern. clusters of 0 with n above
		// 0 makes nextInt throw.
		patternClusters = new int[n];

		Random r = new Random();

		//firstly allocate each pattern to a different cluster
		for (int i=0; i<clusters; i++){
			patternClusters[i] = i;
		}

		//then for all patterns make a random allocation to clusters
		for (int i=clusters; i<n; i++) 
		{
			int clusterIndex = r.nextInt(clusters);
			patternClusters[i] = clusterIndex;
		}
	}

	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * A constructor that assigns all patterns to cluster 0
	 *
	 * @param n int - the number of patterns
	 */
	public Membership(int n) 
	{
		// Java zero-fills the array, so every pattern starts in cluster 0.
		this.patternClusters = new int[n];		
	}

	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * A class constructor that uses the given array as the membership matrix
	 *
	 * @param newMatrix int[] - the input matrix
	 */
	public Membership(int [] newMatrix) 
	{
		// The array is kept, not copied, so later writes by the caller change this membership.
		this.patternClusters = newMatrix;		
	}
	

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Places one pattern in a cluster
	 *
	 * @param patternIndex int - the index of the pattern
	 * @param clusterIndex int - the index of the cluster
	 */
	public void movePattern(int patternIndex, int clusterIndex) {
		// There is no range check, so any cluster index is stored.
		patternClusters[patternIndex] = clusterIndex;	
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Makes the membership equal to a supplied membership
	 * @param clusterIndexes int[] - the cluster index of each pattern
	 */
	public void moveAllPatterns(int [] clusterIndexes) {
		// Copies exactly as many entries as there are patterns; a shorter array throws
		// IndexOutOfBoundsException and extra entries are ignored.
		System.arraycopy(clusterIndexes, 0, patternClusters, 0, patternClusters.length);
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the whole assigned pattern - clusters matrix
	 *
	 * @return patternClusters int[] - the assignment of patterns to clusters as an array with length equal to the number of patterns
	 */
	public int[] getClusters() 
	{		
		// Returns the internal array, so writes to it move patterns.
		return patternClusters;
	}


	/////////////////////////////////////////////////////////////////////////
	/**
	 * Method that returns a list with indeces of the patterns belonging to a given cluster
	 *
	 * @param cluster int - the index of the cluster
	 * @return a list containing the indeces of the patterns
	 */
	public List<Integer> getPatternIndicesForCluster(int cluster) 
	{
		// Indices come out in ascending order; an unused cluster gives an empty list.
		List<Integer> patternIndices = new ArrayList<Integer>();
		for (int i=0; i<patternClusters.length; i++) 
		{			
			if (patternClusters[i] == cluster) 
			{
				patternIndices.add(i);
			}			
		}
		return patternIndices;
	}
	
}
