/*
 * Base class for ants: ACO links each ant to its memory, repeats Travel until the memory
 * validates, and calls UpdateTrack on the best-ranked ants.
 */
package privodor.algorithm.aco;

import privodor.solution.Architecture;

// Holds a single solution representation.
public abstract class Ant
{
  protected
  ACO m_Algo;


  public double[] ad_Weights;
  public  Architecture m_Memory;

  public abstract boolean Travel();

  public abstract void UpdateTrack(int iAtribute, int iQuantity);

  public Architecture GetMemory()  {
    return m_Memory;
  }

  public void SetMemory( Architecture oDep )  {
    m_Memory=oDep;
  }



}
