package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.Condition;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.conditions.ConditionFactory;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.InOrderVisitor;
import com.hp.gwlm.policy.PDTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

class ConditionalCTLR extends Controller {
  // Key of map is the ID of the constituent simple PD. The stored object is the controller for that PD.
  private TreeMap controllers;

  ConditionalCTLR(PolicyDescriptor newPd, ContainerMgr cm) throws Exception {
    super(cm);

    assert PDTypes.isConditional(newPd) : "Only conditional policies can be used with a ConditionalCTLR";

    controllers = new TreeMap();

    // We must construct controllers for conditional policy's contents.
    // Cannot use exceptions since cannot throw them out of the visitor.
    // InOrderVisitor should not throw.
    class NoThrowCtor extends InOrderVisitor {
      private Exception thrown;


      public void accept(PolicyDescriptor simplePD, ConditionClause c, int order) {
        // Always completes the creation of the object. Exceptions end
        // up being noted in the instance var thrown.
        try {
          // Map each controller to the ID of the simple PD used to create that controller.
          controllers.put(new Long(simplePD.getID()), ControllerFactory.create(simplePD, cm));
        }
        catch (Exception e) {
          thrown = e;
        }

        // Also register the condition with the SIMPLE PD that will contain it.
        try {
          Condition cond = ConditionFactory.create(c.getType(), new Object[]{c});
          simplePD.addCondition(cond);
        }
        catch (Exception e) {
          thrown = e;
        }
      }


      final Exception getException() {
        return thrown;
      }
    }
    NoThrowCtor visitor = new NoThrowCtor();
    ConditionalPD cpd = (ConditionalPD) newPd;
    cpd.visit(visitor);
    if (visitor.getException() != null) {
      destruct();    // reverse whatever side effects
      throw visitor.getException();
    }
  }


  public void destruct() {
    if (controllers != null) {
      Iterator it = controllers.values().iterator();
      while (it.hasNext()) {
        Controller c = (Controller) it.next();
        c.destruct();
      }
      controllers = null;
    }
  }

  /**
   * Compute the controller values for the contained active PD plus the simple
   * format PD values required to create a full conditional PD.
   *
   * The computation is performed in-order over all the individual simple controllers.
   *
   * @param newPd latest container PD
   * @param now timestamp of the computation
   * @return the controller values for the active PD plus replicates.
   */
  public PolicyDescriptor computeRequest(PolicyDescriptor newPd, final long now) {
    ConditionalPD cpd = (ConditionalPD) newPd;
    final ArrayList replicatedPDs = new ArrayList();
    final ArrayList condClauses = new ArrayList();

    cpd.visit(new InOrderVisitor() {
      public void accept(PolicyDescriptor simplePD, ConditionClause cc, int order) {
        // Look up the controller by the embedded PD ID, i.e. the controller knows
        // only how to process its own type of PD.
        Long key = new Long(simplePD.getID());
        Controller c = (Controller) controllers.get(key);
        PolicyDescriptor computedPD = c.computeRequest(simplePD, now);
        replicatedPDs.add(computedPD);
        condClauses.add(cc);
      }
    });

    // Will, when applying conditions, yield an active conditional, which is determined
    // from the piecewise conditional parts, which have concrete values.
    return cpd.replicate(now, replicatedPDs, condClauses);
  }


  /**
   * Apply the clipping controller corresponding to the embedded active PD
   * of the input conditional policy descriptor.
   *
   * @param reqPd conditional policy descriptor, in the ACTIVE format, with embedded current PD.
   * @return response dictated by the embedded -ACTIVE- policy.
   * @see ConditionalPD#getActive()
   */
  public BasicResource getClipped(PolicyDescriptor reqPd) {

    PolicyDescriptor activePd = reqPd.getActive();
    Long key = new Long(activePd.getID());
    Controller ctlr = (Controller) controllers.get(key);
    return ctlr.getClipped(activePd);
  }

}
