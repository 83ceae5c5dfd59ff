package privodor.problem.deployment.algorithm.nsga;

import privodor.algorithm.ea.EAOperators;
import privodor.conf.Conf;
import privodor.problem.Component;
import privodor.problem.EmbeddedSystemProblem;
import privodor.problem.Host;
import privodor.problem.deployment.solution.OriginalDeploymentSolution;
import privodor.solution.Architecture;
import privodor.solution.OutOfOptionsException;

import java.util.List;
import java.util.Random;

/**
 * This class contains operators for the OriginalDeploymentSolution representation.
 */
public class OriginalDepEAOperators extends EAOperators {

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
    // Exact class match, so a subclass of OriginalDeploymentSolution is not accepted.
    return solRepClass.equals(OriginalDeploymentSolution.class);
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
    OriginalDeploymentSolution parent = (OriginalDeploymentSolution) oArch;
    OriginalDeploymentSolution dep = new OriginalDeploymentSolution(parent);

    boolean foundOption;
    Random rand = Conf.instance().random;
    List<Component> buddies;
    Component comp = null;
    int targetECUIndex = -1;
    int i, iMutationID = 0, count, counter;
    foundOption = false;
    counter = 0;
    int nComponents = problem.getComponentCount();
    List<Component> comps = problem.getComponents();
    List<Host> ecus = problem.getECUs();

    // At most 2 * nComponents component draws.
    while (!foundOption && counter < (2 * nComponents)) {
      counter++;
      iMutationID = rand.nextInt(nComponents);
      comp = comps.get(iMutationID);
      // This nECUs is the length of the component's own host option list, not the problem's ECU
      // count.
      int nECUs = comp.getCanUseHostListLength();
      count = 0; // try 2 * nECUs choices for mutation
      while (!foundOption && count < (2 * nECUs)) {
        count++;
        // The option position is turned into a problem-wide ECU index through .index.
        targetECUIndex = comp.getHostOption(rand.nextInt(nECUs)).index;
        if (comp.isCompatibleHost(ecus.get(targetECUIndex))) {
          // Scans the parent's placement; the loop reaches nComponents only if no component on the
          // target refused colocation.
          for (i = 0; i < nComponents; i++) {
            if (parent.getHostIndex(i) == targetECUIndex) {
              if (!comps.get(iMutationID).canColocateWith(comps.get(i))) {
                break;
              }
            }
          }
          if (i == nComponents) {
            foundOption = true;
          }
        }
      }
    }
    if (foundOption) {
      dep.set(iMutationID, targetECUIndex);
      // The must-colocate partners follow to the same host so the group stays together.
      buddies = comp.getMustColocateWith();
      for (Component buddy : buddies) {
        dep.set(buddy.index, targetECUIndex);
      }
    } else {
      throw new OutOfOptionsException("Not enough options for pointMutate.");
    }
    return dep;
  }

  /**
   * <p>
   * A swap mutation operator. Swaps the hosts of two randomly chosen
   * components which are deployed on different hosts. Returns the new solution.
   * </p>
   *
   * @param  oArch The current parent solution.
   * @param  context The current problem context.
   * @return The new solution.
   */
  @Override
  public Architecture swapMutation(Architecture oArch, EmbeddedSystemProblem context) throws OutOfOptionsException {
    OriginalDeploymentSolution parent = (OriginalDeploymentSolution) oArch;
    OriginalDeploymentSolution oDep = new OriginalDeploymentSolution(parent);
    boolean swapImpossible,
        coLocViolated;
    Random rand = Conf.instance().random;
    int timeout;
    int i, iMutationID1, iMutationID2, ecuIndex1, ecuIndex2;
    int nComponents = context.getComponentCount();
    List<Component> comps = context.getComponents();
    List<Component> sourceGroupMembers, targetGroupMembers;

    //The swap should be tried only 2*nComponents times before failure
    for (i = 0; i < (2 * nComponents); i++) {
      swapImpossible = false;
      coLocViolated = false;

      // randomly choose that component who's host is to be swapped
      iMutationID1 = rand.nextInt(nComponents);
      // ecuIndex1 and ecuIndex2 come from the parent, which oDep does not change before the
      // return.
      ecuIndex1 = parent.getHostIndex(iMutationID1);

      // randomly choose a second component deployed on a different host
      timeout = 0;
      // Gives up this attempt after more draws than comp1 has host options; if all components
      // share one host, every draw lands there.
      do {
        iMutationID2 = rand.nextInt(nComponents);
        ecuIndex2 = parent.getHostIndex(iMutationID2);
        // if tries too many times give up this attempt. Can't find a
        // swap host
        if (timeout > (comps.get(iMutationID1).getCanUseHostListLength())) {
          swapImpossible = true;
          break;
        }
        timeout++;
      } while (ecuIndex1 == ecuIndex2); // read - as long as two random values of hosts are equal choose again

      // strive to swap the host of both the chosen components

      // Skip this attempt if the host can't be used (incompatible component)
      if (swapImpossible ||
          (!comps.get(iMutationID1).isCompatibleHost(context.getECUs().get(ecuIndex2))) ||
          (!comps.get(iMutationID2).isCompatibleHost(context.getECUs().get(ecuIndex1)))) {
        continue;
      }
      for (int j = 0; j < nComponents; j++) {
        // Only components on one of the two hosts, other than the two being swapped, are checked.
        if (j == iMutationID1 || (parent.getHostIndex(j) != ecuIndex1)) {
          if (j == iMutationID2 || (parent.getHostIndex(j) != ecuIndex2)) {
            continue;                    // not on either of the two hosts
          }
        }

          // Components staying on host 1 must accept comp2, and those staying on host 2 must
          // accept comp1.
          if (j != iMutationID1 && parent.getHostIndex(j) == ecuIndex1) {
            if (!comps.get(iMutationID2).canColocateWith(comps.get(j))) {
              coLocViolated = true;
              break;
            }
          } else if (j != iMutationID2 && parent.getHostIndex(j) == ecuIndex2) {
            if (!comps.get(iMutationID1).canColocateWith(comps.get(j))) {
              coLocViolated = true;
              break;
            }
          }
      }

      if (coLocViolated) {
        continue;
      }
      // move all the components who must co locate with the source component

      if (comps.get(iMutationID1).mustColocate()) {
        sourceGroupMembers = comps.get(iMutationID1).getMustColocateWith();
        for (Component comp : sourceGroupMembers) {
          oDep.set(comp.index, ecuIndex2);
        }
      }

      if (comps.get(iMutationID2).mustColocate()) {
        targetGroupMembers = comps.get(iMutationID2).getMustColocateWith();
        for (Component comp : targetGroupMembers){
          oDep.set(comp.index, ecuIndex1);
        }
      }
      
      // Set after the groups so the two swapped components end on the right hosts even if a group
      // names one of them.
      oDep.set(iMutationID1, ecuIndex2);
      oDep.set(iMutationID2, ecuIndex1);

      return oDep;
    }
    throw new OutOfOptionsException("Could not find suitable swap using "
        + (2 * nComponents) + " attempts.");
  }


  /**
   * <p>
   * A simple single point crossover implementation. From a randomly chosen
   * component onwards, the two parent solutions exchange the host ID's of
   * the components where the constraints allow it. Returns the array of two
   * changed solutions.
   * </p>
   *
   * @param oParent1 One parent solution representation.
   * @param oParent2 Another parent solution representation.
   * @param context The current problem context.
   * @return Two new solutions representation.
   */
  @Override
  public Architecture[] singlePointCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context) throws OutOfOptionsException {
    OriginalDeploymentSolution[] parents = {(OriginalDeploymentSolution) oParent1, (OriginalDeploymentSolution) oParent2};
    OriginalDeploymentSolution[] oOffspring = {new OriginalDeploymentSolution(parents[0]), new OriginalDeploymentSolution(parents[1])};
    Component currentComp;
    int iIndex;
    int[] parentHosts = new int[2];
    boolean swap;
    boolean choiceIsFixed = false;
    boolean outOfOptions = false;
    Random rand = Conf.instance().random;
    int timeout;
    List<Component> colocationGroup;

    int nComponents = context.getComponentCount();
    List<Component> comps = context.getComponents();

    timeout = 0;
    if (timeout < (2 * nComponents)) {
      // choose a crossover point that is neither the first nor the last component, unless
      // every component is one of these
      do {
        iIndex = rand.nextInt(nComponents);
      } while ((nComponents > 2) && ((iIndex == 0) || (iIndex == (nComponents - 1))));

      // Components before iIndex keep their parent's hosts; from iIndex on each decides whether to
      // take the other parent's host.
      for (int i = iIndex; i < nComponents; i++) {
        swap = true;
        choiceIsFixed = false;
        outOfOptions = false;
        currentComp = comps.get(i);
        parentHosts[0] = parents[0].getHostIndex(i);
        parentHosts[1] = parents[1].getHostIndex(i);

        // A partner decided earlier fixes the choice: if child 0 already put it on parentHosts[0],
        // this component is not swapped, so it stays with its partner.
        if (currentComp.mustColocate()) {
          colocationGroup = currentComp.getMustColocateWith();
          for (Component comp : colocationGroup) {
            if (comp.index < i) {
              choiceIsFixed = true;
              if (oOffspring[0].getHostIndex(comp.index) == parentHosts[0]) {
                swap = false;
              }
            }
          }
        }
        // An earlier enemy that would share a host after the decision flips it, unless the choice
        // is fixed, in which case no option is left.
        List<Component> enemies = currentComp.getMustNotColocateWith();
        for (Component comp : enemies) {
          if (comp.index < i) {
            if (swap) {
              if ((oOffspring[0].getHostIndex(comp.index) == parentHosts[1]) ||
                  (oOffspring[1].getHostIndex(comp.index) == parentHosts[0])) {
                if (choiceIsFixed) {
                  outOfOptions = true;
                } else {
                  swap = !swap;
                  choiceIsFixed = true;
                }
              }
            }
            if (!swap) {
              if ((oOffspring[0].getHostIndex(comp.index) == parentHosts[0]) ||
                  (oOffspring[1].getHostIndex(comp.index) == parentHosts[1])) {
                if (choiceIsFixed) {
                  outOfOptions = true;
                } else {
                  swap = !swap;
                }
              }
            }
          }
        }
        // a component without a valid choice keeps the hosts of its parents
        if (outOfOptions) {
          outOfOptions = false;
          timeout++;
        } else if (swap) {
          oOffspring[0].set(i, parentHosts[1]);
          oOffspring[1].set(i, parentHosts[0]);
        } else {
          oOffspring[0].set(i, parentHosts[0]);
          oOffspring[1].set(i, parentHosts[1]);
        }
      }
      return oOffspring;
    }
    throw new OutOfOptionsException("Could not find suitable crossover using "
        + context.getComponentCount() + " attempts.");
  }

  @Override
  public Architecture uniformMutation(Architecture oArch, EmbeddedSystemProblem context, double prob) {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Architecture[] uniformCrossover(Architecture oParent1, Architecture oParent2, EmbeddedSystemProblem context, double prob) {
      throw new UnsupportedOperationException("Not supported yet.");
  } 
}
