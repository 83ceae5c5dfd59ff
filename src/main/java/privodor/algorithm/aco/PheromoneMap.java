/*
 * Keeps a grid of pheromone values as a linked list of rows, with every entry starting at 1.0, and
 * rows may differ in length. Lookups walk the linked lists, so each get or set costs time linear
 * in the index.
 */
package privodor.algorithm.aco;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Pheromone map for a particular set of solution attributes
 */
public class PheromoneMap  {
  private
  LinkedList<LinkedList<Double>> map_Pheromone;
  private
  int i_Rows;

  public PheromoneMap(int iRows, int iCols)   {
    i_Rows = iRows;

    map_Pheromone = new LinkedList<LinkedList<Double>>();
    for( int i = 0; i < i_Rows; i++ ) {
      LinkedList<Double> lstRow = new LinkedList<Double>();
      for( int j = 0; j < iCols; j++ )
        lstRow.add( 1.0 );
      map_Pheromone.add( lstRow );
    }
  }

  /**
   * Row i gets lstnumberofColumns.get(i) entries, so the list needs at least iRows elements; e.g.
   * iRows 2 with [3, 1] gives rows of 3 and 1 entries.
   */
  public PheromoneMap(int iRows, List<Integer> lstnumberofColumns  )  {
    i_Rows = iRows;

    map_Pheromone = new LinkedList<LinkedList<Double>>();
    for( int i = 0; i < i_Rows; i++ ) {
      LinkedList<Double> lstRow = new LinkedList<Double>();
      for( int j = 0; j < lstnumberofColumns.get(i); j++ )
        lstRow.add( 1.0 );
      map_Pheromone.add( lstRow );
    }
  }


  /**
   * Restores every existing entry to 1.0 without changing any row's length.
   */
  public void reset()   {
    for( int i = 0; i < i_Rows; i++ ) {
      LinkedList<Double> lstRow = map_Pheromone.get(i);
      for( int j = 0; j < lstRow.size(); j++ )
        lstRow.set( j, 1.0 );
    }
  }



  /**
   * Overwrites one entry rather than adding to it, so callers pass the already combined value;
   * iHost must lie inside the row or set throws IndexOutOfBoundsException.
   */
  public void UpdatePheromone(int iComp, int iHost, double dPM)  {
    LinkedList<Double> lstRow = GetRow( iComp );
    lstRow.set( iHost, dPM );
    map_Pheromone.set( iComp, lstRow );
  }

  public LinkedList<Double> GetRow(int iComp)  {
    return map_Pheromone.get(iComp);
  }

  public double GetPheromone(int iComp, int iHost)  {
    return map_Pheromone.get(iComp).get(iHost);
  }

  public String toString()   {
    String sRet = "";
    NumberFormat formatter = new DecimalFormat("#0.00");
    for( int i = 0; i < i_Rows; i++ ) {
      sRet += "[ ";
      List<Double> lstValues = map_Pheromone.get(i);
      for( int j = 0; j < lstValues.size(); j++ )
        sRet += formatter.format(GetPheromone(i,j)) + "\t";
      sRet +=" ]\n";
    }
    return sRet;
  }





}
