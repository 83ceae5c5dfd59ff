package privodor.problem.deployment.algorithm.nsga;

import privodor.algorithm.ea.EAOperators;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.ECUBasedDeployment;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The evolutionary operators for the <c>ECUBasedDeployment</c>
 * solution representation.
 * </p>
 */
public class ECUBasedDepEAOperators extends EAOperators {

    /**
     * <p>
     * Returns <tt>true</tt> if the object of type <tt>solRepClass</tt> is the
     * class of solution representation which can be manipulated by this
     * <tt>EAOperators</tt> instance.
     * </p>
     *
     * @param       solRepClass a <tt>Class</tt> object representing class of the solution
     *              representation which is to be checked.
     * @return      <tt>true</tt> if the object of type <tt>solRepClass</tt> is the
     *              class of solution representation which can be manipulated by this
     *              <tt>EAOperators</tt> instance.
     */
    @Override
    public boolean canOperateOn(Class<?> solRepClass) {
        // Exact class match, so a subclass of ECUBasedDeployment is not accepted.
        return solRepClass.equals(ECUBasedDeployment.class);
    }

    /**
     * <p>
     * A single point mutation operator. Changes the host for one component
     * randomly. Returns the changed solution.
     * </p>
     *
     * @param  oArch The current parent solution representation.
     * @param  problem The current context.
     * @return The newly generated solution.
     */
    @Override
    public Architecture singlePointMutation(Architecture oArch, EmbeddedSystemProblem problem) throws OutOfOptionsException {
        Random random = Conf.instance().random;
        ECUBasedDeployment parent = (ECUBasedDeployment) oArch;
        // All moves are made on lists taken from dep, and dep is what gets returned; parent is
        // only the starting point.
        ECUBasedDeployment dep = new ECUBasedDeployment(parent);
        int nECUs = problem.getECUCount();
        boolean foundOption = false;
        Component comp = null;
        List<Component> source = null, target = null;
        int targetHost;
        int counter = 0;
        List<Host> hosts;

        /*
         * Picks a component without must-colocate constraints from a random host
         * and moves it to a random host which is compatible with it and whose
         * components do not conflict with it. Each search makes at most nECUs tries.
         */

        for (int i = 0; i < nECUs; i++) {
            // Up to nECUs rounds, each first drawing a movable component and then a target host;
            // with 4 ECUs that is at most 4 rounds of up to 4 + 4 draws.
            counter = 0;
            while ((!foundOption) && (counter < nECUs)) {
                counter++;
                // The drawn host may have an empty list; the draw still uses up one of the nECUs
                // tries.
                source = dep.getComponentListForHost(random.nextInt(nECUs), problem);
                for (int j = 0; j < source.size(); j++) {
                    // Draws with replacement, so a host with 3 components gets 3 draws that may
                    // repeat one component and never reach another.
                    comp = source.get(random.nextInt(source.size()));
                    // if can't be moved because of co-locate constraint
                    if (comp.getMustColocateWith().size() != 0) {
                        // A component with must-colocate partners is never moved here, since
                        // moving it alone would split it from its group.
                        continue;
                    }
                    foundOption = true;
                    break;
                }
            }
            // Leaves the whole method, not only this round, when nECUs host draws found no movable
            // component.
            if (!foundOption) {
                throw new OutOfOptionsException("Not enough options for pointMutate.");
            }
            // The flag is reused for the target search.
            foundOption = false;
            counter = 0;
            hosts = problem.getECUs();
            while (!foundOption && (counter < nECUs)) {
                counter++;
                targetHost = random.nextInt(nECUs);
                target = dep.getComponentListForHost(targetHost, problem);
                // The target must be compatible with the component and must hold nothing it
                // conflicts with.
                if ((comp.isCompatibleHost(hosts.get(targetHost)))
                    && (!comp.conflicts(target))) {
                    foundOption = true;
                }
            }
            if (foundOption) {
                target.add(comp);
                // comp is a Component, so this is List.remove(Object), which removes the first
                // equal element rather than an index.
                source.remove(comp);
                // Only one component moves per call.
                return dep;
            }
        }
        // Reached only when every round found a component but no acceptable target host.
        throw new OutOfOptionsException("Not enough options for pointMutate.");
    }

    /**
     * <p>
     * A swap mutation operator. Swaps the component lists of two randomly
     * chosen ECUs. Returns the new solution.
     * </p>
     *
     * @param  oArch The current parent solution.
     * @param  context The current problem context.
     * @return The new solution.
     */
    @Override
    public Architecture swapMutation(Architecture oArch, EmbeddedSystemProblem context)
            throws OutOfOptionsException {
        ECUBasedDeployment parent = (ECUBasedDeployment) oArch;
        Random random = Conf.instance().random;
        int nECUs = context.getECUCount();
        List<Host> hosts = context.getECUs();
        ECUBasedDeployment oDep;
        Iterator<Component> compsIterator1, compsIterator2;
        int iMutationID1;
        int iMutationID2;
        boolean allocationImpossible;
        int i = 0;

        // At most 2 * nECUs attempts, e.g. 10 with 5 ECUs.
        while (i < (2 * nECUs)) {
            allocationImpossible = false;
            iMutationID1 = random.nextInt(nECUs);
            // The second ECU must differ from the first; with a single ECU this loop never ends,
            // so at least two ECUs are needed.
            do {
                iMutationID2 = random.nextInt(nECUs);
            } while (iMutationID1 == iMutationID2);
            oDep = new ECUBasedDeployment(parent);
            compsIterator1 = oDep.
                    getComponentListForHost(iMutationID1, context).
                    iterator();
            // Every component of the first ECU must be allowed on the second.
            while (compsIterator1.hasNext()) {
                if (!compsIterator1.next().
                        isCompatibleHost(hosts.get(iMutationID2))) {
                    allocationImpossible = true;
                    break;
                }
            }
            if (allocationImpossible) {
                i++;
                continue;
            }
            compsIterator2 = oDep.
                    getComponentListForHost(iMutationID2, context).
                    iterator();
            while (compsIterator2.hasNext()) {
                if (!compsIterator2.next().
                        isCompatibleHost(hosts.get(iMutationID1))) {
                    allocationImpossible = true;
                    break;
                }
            }
            if (allocationImpossible) {
                // An incompatibility in the reverse direction uses up one attempt and draws a new
                // pair.
                i++;
                continue;
            }
            // Whole lists are exchanged, so components that shared a host still share one and only
            // host compatibility needs checking.
            oDep.getComponentListForHost(iMutationID1, context).clear();
            oDep.getComponentListForHost(iMutationID2, context).clear();
            // Refilled from parent, because both lists in oDep were cleared just above.
            oDep.
                    getComponentListForHost(iMutationID1, context).
                    addAll(parent.
                    getComponentListForHost(iMutationID2, context));
            oDep.
                    getComponentListForHost(iMutationID2, context).
                    addAll(parent.
                    getComponentListForHost(iMutationID1, context));
            return oDep;
        }
        throw new OutOfOptionsException("Could not find suitable swap using "
                + (2 * nECUs) + " attempts.");
    }
    
    //This has been written for UniformMutation. 
    //This is another form of swap mutation being used to support uniform (and also unlucky MPD)
    //The index is passed as an input. Up to 2 * nECUs tries are made to find the legal swap 
    public Architecture swapMutatation(Architecture oArch, EmbeddedSystemProblem context, int index) 
            throws OutOfOptionsException {
        ECUBasedDeployment parent = (ECUBasedDeployment) oArch;
        Random random = Conf.instance().random;
        int nECUs = context.getECUCount();
        List<Host> hosts = context.getECUs();
        ECUBasedDeployment oDep;
        Iterator<Component> compsIterator1, compsIterator2;
        int iMutationID2;
        boolean allocationImpossible;
        int i = 0;

        // Same as swapMutation, but the first ECU is fixed to index, which must lie in 0..nECUs-1.
        while (i < (2 * nECUs)) {
            allocationImpossible = false;
            // With a single ECU no other index exists and this loop never ends.
            do {
                iMutationID2 = random.nextInt(nECUs);
            } while (index == iMutationID2);
            oDep = new ECUBasedDeployment(parent);
            compsIterator1 = oDep.
                    getComponentListForHost(index, context).
                    iterator();
            while (compsIterator1.hasNext()) {
                if (!compsIterator1.next().
                        isCompatibleHost(hosts.get(iMutationID2))) {
                    allocationImpossible = true;
                    break;
                }
            }
            if (allocationImpossible) {
                i++;
                continue;
            }
            compsIterator2 = oDep.
                    getComponentListForHost(iMutationID2, context).
                    iterator();
            while (compsIterator2.hasNext()) {
                if (!compsIterator2.next().
                        isCompatibleHost(hosts.get(index))) {
                    allocationImpossible = true;
                    break;
                }
            }
            if (allocationImpossible) {
                // A failed reverse check costs one attempt and draws another partner ECU.
                i++;
                continue;
            }
            oDep.getComponentListForHost(index, context).clear();
            oDep.getComponentListForHost(iMutationID2, context).clear();
            // Refilled from parent, because both lists in oDep were cleared just above.
            oDep.
                    getComponentListForHost(index, context).
                    addAll(parent.
                    getComponentListForHost(iMutationID2, context));
            oDep.
                    getComponentListForHost(iMutationID2, context).
                    addAll(parent.
                    getComponentListForHost(index, context));
            return oDep;
        }
        throw new OutOfOptionsException("Could not find suitable swap using "
                + (2 * nECUs) + " attempts.");
    }
    /**
     * <p>
     * Single point crossover for ECUBasedDeployment representation. Returns
     * two new solutions created by the crossover operation. All the operations
     * are made by copying data rather than inserting references for the
     * new solutions.
     * </p>
     *
     * @param oParent1 One parent solution representation.
     * @param oParent2 Another parent solution representation.
     * @param context The current problem context.
     * @return Two new solutions representations.
     */
    @Override
    public Architecture[] singlePointCrossover(Architecture oParent1,
            Architecture oParent2, EmbeddedSystemProblem context)
            throws OutOfOptionsException {

        Random random = Conf.instance().random;
        int nComponents = context.getComponentCount();
        int nECUs = context.getECUCount();
        ECUBasedDeployment parent1 = (ECUBasedDeployment) oParent1;
        ECUBasedDeployment parent2 = (ECUBasedDeployment) oParent2;
        ECUBasedDeployment[] children = new ECUBasedDeployment[2];
        // Both children start empty and are rebuilt on every attempt.
        children[0] = new ECUBasedDeployment(nECUs, nComponents);
        children[1] = new ECUBasedDeployment(nECUs, nComponents);
        // Per-ECU pool of candidates from both parents; a component sits in a host's pool once for
        // each parent that places it there.
        ArrayList<LinkedList<Component>> table = new ArrayList<LinkedList<Component>>();
        LinkedList<Component> lst;

        for (int i = 0; i < nECUs; i++) {
            lst = new LinkedList<Component>();
            table.add(lst);
        }

        List<Component> buddies;
        Component currentComp;
        Component comp;
        boolean[] child1Has;
        boolean success = true;
        int chosenHost;
        int timeout;
        int x = 0;

        // Each attempt rebuilds the children from scratch; at most 2 * nComponents attempts.
        while (x < (2 * nComponents)) {
            child1Has = new boolean[nComponents];
            success = true;
            x++;
            int counter = 0;
            // clear the children and put the components of both parents for each host into the table
            for (int i = 0; i < nECUs; i++) {
                children[0].getComponentListForHost(i, context).clear();
                children[1].getComponentListForHost(i, context).clear();
                table.get(i).clear();
                table.get(i).addAll(parent1.getComponentListForHost(i, context));
                table.get(i).addAll(parent2.getComponentListForHost(i, context));
            }
            // Counts rejected draws within one attempt; more than nComponents rejections abandon
            // the attempt.
            timeout = 0;
            // counter also counts buddies added below, so child 1 is done once nComponents
            // placements are made.
            while (counter < nComponents) {
                // pick a random host which still has components in the table
                do {
                    // Only hosts whose pool is not empty are drawn; this loop ends only while some
                    // pool still holds a component.
                    chosenHost = random.nextInt(nECUs);
                } while (table.get(chosenHost).size() == 0);
                // pick a random component of that host
                int chosenComp = random.nextInt(table.get(chosenHost).size());
                currentComp = table.get(chosenHost).get(chosenComp);

                // Ignore if already in child1
                if (child1Has[currentComp.index]) {
                    // The rejected copy stays in the pool and later goes to child 2.
                    if (timeout > nComponents) {
                        success = false;
                        break;
                    } else {
                        timeout++;
                        continue; // try same thing again
                    }
                }
                // check if it conflicts with the current children
                if (currentComp.conflicts(children[0].
                        getComponentListForHost(chosenHost, context))) {
                    if (timeout > nComponents) {
                        success = false;
                        break;
                    } else {
                        timeout++;
                        continue; // try again; maybe another solution will be found.
                    }
                }
                // add to child1 component
                children[0].getComponentListForHost(chosenHost, context).
                        add(currentComp);
                child1Has[currentComp.index] = true;
                // LinkedList.remove(Object) takes out only the first equal copy; the other
                // parent's copy stays in the table for child 2.
                table.get(chosenHost).remove(currentComp);
                counter++;// update the counter
                // also deal with mustColocateWith components
                buddies = currentComp.getMustColocateWith();
                // forcefully add coLocateWith to this child, it is guarantee to have no conflict
                for (Component buddy : buddies) {
                    // Buddies go to the same host without a conflict check.
                    children[0].getComponentListForHost(chosenHost, context).
                            add(buddy);
                    // If the buddy is not in this host's pool, remove leaves the pool unchanged
                    // and its copies stay for child 2.
                    table.get(chosenHost).remove(buddy);
                    child1Has[buddy.index] = true;
                    counter++;// update the counter
                }
            }
            // if child 1 find  complete mapping
            if (success) {
                // add the difference, add the rest of component distrubed when create child 1 to child 2
                for (int i = 0; i < table.size(); i++) {
                    lst = table.get(i);
                    for (int j = 0; j < lst.size(); j++) {
                        comp = lst.get(j);
                        // keep adding component to the host that are not in child 1
                        if (comp.conflicts(children[1].getComponentListForHost(i,
                                context))) {
                            success = false;
                            // This break leaves only the inner loop; the remaining hosts are still
                            // filled, but the attempt is rejected below.
                            break;
                        }
                        // no conflict, add it to the host i
                        children[1].getComponentListForHost(i, context).add(comp);
                    }
                }
                if (success) {
                    return children;
                }
            }
        }
        throw new OutOfOptionsException("Could not find possible crossover within "
                + (4 * nComponents) + " attempts.");
    }
    
    /**
   * A uniform mutation operator. For each ECU, swaps its components with those of another
   * randomly chosen ECU with the given probability. Returns the changed solution.
   *
   * @param  oArch The current parent solution representation.
   * @param  context The current problem context.
   * @param  prob  mutation probability for each ECU.
   * @return The newly generated solution. 
   */
  @Override  
  public Architecture uniformMutation(Architecture oArch, EmbeddedSystemProblem context, double prob) {
      int nECUs = context.getECUCount();
      Random random = Conf.instance().random;
      for (int i = 0; i < nECUs; i++) {       
          // Each ECU is tried independently, and each swap starts from the result of the previous
          // one.
          if (random.nextDouble() < prob)
              try {
                  oArch = swapMutatation(oArch, context,i);
              } catch (OutOfOptionsException ex) {
                  // A failed swap is logged and leaves oArch as it was for this ECU, so this
                  // method never throws OutOfOptionsException.
                  Logger.getLogger(ECUBasedDepEAOperators.class.getName()).log(Level.SEVERE, null, ex);
              }
      }     
      // If no swap happened, the parent object itself is returned.
      return oArch;
  }
    /**
     * A uniform crossover operator. For each ECU, applies a single point crossover to the
     * current children with the given probability. Returns the resulting solutions.
     *
     * @param  oParent1 One parent solution representation.
     * @param  oParent2 Another parent solution representation.
     * @param  context The current problem context.
     * @param  prob  crossover probability for each ECU.
     * @return The newly generated solutions. 
     */
    @Override
    public Architecture[] uniformCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context, double prob) {
        int nECUs = context.getECUCount();
        Architecture[] children = new Architecture[2];
        // With no crossover the parents themselves are returned as the children.
        children[0] = oParent1;
        children[1] = oParent2;
        Random random = Conf.instance().random;
        for (int i = 0; i < nECUs; i++) {
            if (random.nextDouble() < prob)
                  try {
                      // Each crossover works on the previous pair; with 10 ECUs and prob 0.2 that
                      // is about 2 crossovers on average.
                      children = singlePointCrossover(children[0], children[1], context);
                  } catch (OutOfOptionsException ex) {
                      // A failed crossover is logged and the current pair is kept.
                      Logger.getLogger(ECUBasedDepEAOperators.class.getName()).log(Level.SEVERE, null, ex);
                  }
        }
        return children;
    }
}
