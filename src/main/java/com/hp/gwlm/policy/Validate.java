/*
 * Checks a policy descriptor by reflection: the constructor finds every declared method whose name
 * begins with "error" or "warning", calls each on this instance, and each routine appends message
 * text to the shared errors or warnings list. The routines read the descriptor, and optionally
 * every descriptor in the system, from fields set before any of them runs. If at least one error
 * was collected, the constructor throws a ValidationException carrying both lists; otherwise
 * callers can read the warnings through getWarnings.
 */
package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.conditions.ConditionTypes;
import com.hp.gwlm.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Validate runs a set of validation routines on a Policy Descriptor.
 * The routines are all implemented as methods named errorX or warningX;
 * this class runs each of them, collecting the list of errors and the
 * list of warnings.
 * If the list of errors is non-empty then a ValidationException is thrown.
 */
class Validate {

    /**
     * Descriptor under check; every routine reads it, so it must be set before the routines are
     * invoked.
     */
    private PolicyDescriptor pd;
    /**
     * All descriptors in the system, or null when validating a stand-alone descriptor; only the
     * nesting check uses it.
     */
    private PolicyDescriptor[] pds;
    /**
     * Message strings added by the error routines; any entry makes the constructor throw.
     */
    private ArrayList errors = new ArrayList();
    private ArrayList warnings = new ArrayList();
    /**
     * Method-name prefixes that mark a routine for automatic invocation, so a new check is added
     * just by declaring a method with one of these prefixes.
     */
    private static final String ERROR_METHOD_PREFIX = "error";
    private static final String WARNING_METHOD_PREFIX = "warning";
    
    /* The suggested min and max utilization options are used to trigger
     * a warning if the utilization is set too low or too high.
     */
    static final double SUGGESTED_MIN_UTILIZATION = 1.0;
    /**
     * A CPU target at or above 99.0 or at or below 1.0 draws a warning, not an error.
     */
    static final double SUGGESTED_MAX_UTILIZATION = 99.0;

	/**
     * The maximum utilization that is allowed before an error is reported.
     */
    static final double MAX_UTILIZATION = 100.0;
    /**
     * Nicely named maximum priority.
     */
    static final int MAX_PRIORITY = 1000;
    
    /**
     * Names shorter than the shorter prefix (five characters) are rejected before any substring is
     * taken.
     */
    private boolean isErrorOrWarningMethod(Method method) {
        int eLength = ERROR_METHOD_PREFIX.length();
      int wLength = WARNING_METHOD_PREFIX.length();
      String mname = method.getName();
      if  (mname.length() < Math.min(eLength, wLength))
      return false;
      return (mname.substring(0, wLength).equals(WARNING_METHOD_PREFIX) 
                || (mname.substring(0, eLength).equals(ERROR_METHOD_PREFIX)));
    }
    
    /**
     * Validates a stand alone PD.
     * @param newPD
     * @throws ValidationException
     */
    Validate(PolicyDescriptor newPD)
    throws ValidationException  {
        // A null system list makes the nesting check skip its cross-descriptor scan.
        this(newPD, null);
    }
        

    /**
     * Validates a pd. Can also take the set of all pds in the system.
     * @param newPD the pd to validate
     * @param allPDs all pds in the system
     * @throws ValidationException
     */
    Validate(PolicyDescriptor newPD, PolicyDescriptor[] allPDs)
    throws ValidationException {
  
        // getDeclaredMethods returns private methods too but gives no fixed order, so each routine
        // must not depend on another having run first.
        Method[] methods = this.getClass().getDeclaredMethods();        
        this.pd = newPD;
        this.pds = allPDs;
        for (int i = 0; i < methods.length; i++) {
      if (isErrorOrWarningMethod(methods[i])) {
                try {
          // A null argument array is accepted for the no-argument routines.
          methods[i].invoke(this, null);          
        } catch (IllegalAccessException e) {          
          // A routine that cannot be called or that throws ends validation at once with a fatal
          // error, and messages already collected are discarded.
          throw new ValidationException(MessageKey.FATAL_ERROR, null, e);
        } catch (InvocationTargetException e) {
          
          throw new ValidationException(MessageKey.FATAL_ERROR, null, e);
    }
          
      
      }
        }
        // Warnings are handed out with the exception only when errors exist; with no errors the
        // constructor returns normally.
        if (errors.size() > 0)
      throw new ValidationException(getErrors(), getWarnings());
    }


  
    /**
     * @return list of errors
     */
    private String[] getErrors() {
        return (String[])errors.toArray(new String[errors.size()]);
    }

  
    /**
     * @return list of warnings
     */
    String[] getWarnings() {
        
        return (String[])warnings.toArray(new String[warnings.size()]);
    }
    
    
    /**
     * Conditional descriptors are skipped here and in the other size checks, since only the
     * nesting and default-clause routines apply to them.
     */
    private void errorMinLEMax() {
      if (PDTypes.isConditional(pd))
      return;
      if (pd.getMin().hasResourceGreaterThan(pd.getMax())) {
          errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_MIN_LE_MAX, null));
      }  
    }

    /**
     * A fresh BasicResource is the comparison base; each of max, weight, owned and min is tested
     * separately, so one descriptor can collect up to four messages.
     */
    private void errorOutOfRange() {
      if (PDTypes.isConditional(pd))
      return;
      // Fixed descriptors are excluded from the non-negative checks.
      if (pd instanceof FixedPD)
      return;
      BasicResource zero = new BasicResource();
      if (zero.hasResourceGreaterThan(pd.getMax())) {
          errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_MAX_NONNEG, null));
      }
      if (zero.hasResourceGreaterThan(pd.getWeight())) {
          errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_WEIGHT_NONNEG, null));
      }
      if (zero.hasResourceGreaterThan(pd.getOwned())) {
          errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_OWNED_NONNEG, null));
      }
      if (zero.hasResourceGreaterThan(pd.getMin())) {
          errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_MIN_NONNEG, null));
      }    
    }
    
    /**
     * Fixed descriptors must have priority 0; all others must lie in 1 to 1000 inclusive, so 0 and
     * 1001 fail while 1 and 1000 pass.
     */
    private void errorInvalidPriority() {
      if (PDTypes.isConditional(pd))
      return;
      if (pd instanceof FixedPD) {
          if (pd.getPriority().intValue() != 0)
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_FIXED_PRIORITY, new Object[]{new Integer(MAX_PRIORITY)}));
      } else {
          int pri = pd.getPriority().intValue();
      if (1 > pri || pri > MAX_PRIORITY) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_POSITIVE_PRIORITY, new Object[]{new Integer(MAX_PRIORITY)}));
      }
      }
    }
    
    private void errorInvalidFixedSize() {
      if (PDTypes.isConditional(pd))
      return;
      if (pd instanceof FixedPD) {
          BasicResource target = pd.getTarget();
          // Only the CPU entry of the target is examined; the return after the first failure means
          // at most one size message.
          String[] types = {"CPU"};
          for (int i=0; i<types.length; i++) {
              if (target.get(types[i]) <= 0) {
                  errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_FIXED_SIZE, null));
                  return;
              }
          }
      }
    }
            
    private void errorOwnBorrowMinLEOwnLEMax() {
      if (PDTypes.isConditional(pd))
      return;
      // Owned must sit between min and max, giving up to two separate messages.
      if (pd instanceof OwnBorrowPD) {
          BasicResource o = pd.getOwned();
          if (pd.getMin().hasResourceGreaterThan(o)) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_OB_MIN_LE_OWN, null));
          }
          if (o.hasResourceGreaterThan(pd.getMax())) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_OB_OWN_LE_MAX, null));
          }
      }
    }
    
    /**
     * Same owned-between-min-and-max rule as above, but for custom descriptors and with their own
     * message keys.
     */
    private void errorCustomMinLEOwnLEMax() {
    if (PDTypes.isConditional(pd))
      return;
      if (pd instanceof CustomPD) {
          BasicResource o = pd.getOwned();
          if (pd.getMin().hasResourceGreaterThan(o)) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_CSTM_MIN_LE_OWN, null));
          }
          if (o.hasResourceGreaterThan(pd.getMax())) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_CSTM_OWN_LE_MAX, null));
          }
      }
    }
    
    private void errorUtilizationOutOfRange() {
      if (PDTypes.isConditional(pd))
      return;
      if (pd instanceof BaseUtilizationPD) {    
          String[] types = {"CPU"};
          BasicResource target = pd.getTarget();
          
          for (int i=0; i<types.length; i++) {
              // 100.0 passes and 100.5 fails; the break limits this to one message however many
              // types are listed.
              if (target.get(types[i]) > MAX_UTILIZATION) {
                  errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_UTIL_LE_MAX, 
                                                  new Object[]{new Double(MAX_UTILIZATION)}));
                  break;
              }
          }
          BasicResource zero = new BasicResource();
          // Independently of the upper bound, a negative target adds its own error.
          if (zero.hasResourceGreaterThan(target)) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_UTIL_NONNEG, null));
          }
      }
    }
    
    
    private void errorNestedConditionalPDs() {
      if (!PDTypes.isConditional(pd))
      return;
    final ConditionalPD cpd = (ConditionalPD)pd;
    // The visitor reports each member of this conditional descriptor that is itself conditional,
    // naming the outer and inner descriptors.
    cpd.visit(new InOrderVisitor() {
      
       public void accept(PolicyDescriptor simple, ConditionClause c,
         int order) {
          if (PDTypes.isConditional(simple)) {
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_CONDITIONAL_NESTED,
                      new Object[] {cpd.getName(), simple.getName()}));
          }            
      }
    
    });
          
      // The loop condition makes a null system list mean no iterations.
      for (int i=0; (pds != null) && i< pds.length; i++) {
          if (PDTypes.isConditional(pds[i])) {
              ConditionalPD cond = (ConditionalPD)pds[i];
              // Another conditional descriptor that already contains this one makes this one
              // nested.
              if (cond.contains(pd)) {
                  errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_CONDITIONAL_NESTED,
                          new Object[] {cond.getName(), pd.getName()}));
              }
          } else if (pds[i].getID() == pd.getID() && 
                     cpd.contains(pds[i])) {
              // A plain descriptor with the same ID that this conditional contains also counts as
              // nesting.
              errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_CONDITIONAL_NESTED,
            new Object[] {cpd.getName(), pds[i].getName()}));
        }
      }  
    }
    
    private void errorNoDefaultCondition() {
      if (!PDTypes.isConditional(pd))
      return;
     final ConditionalPD cpd = (ConditionalPD)pd;
      // The visitor flag starts false per visit and is set by any default clause; end() then
      // reports its absence once.
      cpd.visit(new InOrderVisitor() {
        private boolean hasDefault = false;
        public void accept(PolicyDescriptor simple, ConditionClause cc, int order) {
          if (ConditionTypes.isDefault(cc)) 
              hasDefault = true;
          
        }
        
        public void end() {
          if (!hasDefault) {
            errors.add(Utils.getMessageText(MessageKey.VALIDATE_PD_CONDITIONAL_NO_DEFAUALT,
              new Object[] {cpd.getName()}));
          }
        }
      
      });
      
    }
    
    private void warningUtilizationOutOfRange() {
      if (PDTypes.isConditional(pd))
      return;
      if (pd instanceof BaseUtilizationPD) {    
          String[] types = {"CPU"};
          BasicResource target = pd.getTarget();
          
          for (int i=0; i<types.length; i++) {
              // Values meeting either suggested bound produce a warning; the bounds do not
              // overlap, so one value draws at most one of the two. For example 50.0 gives none,
              // while 150.0 gives this warning alongside the error from the maximum check.
              if (target.get(types[i]) >= SUGGESTED_MAX_UTILIZATION) {
                  warnings.add(Utils.getMessageText(MessageKey.VALIDATE_PD_UTIL_LT_SUGG_MAX, 
                                                    new Object[]{new Double(SUGGESTED_MAX_UTILIZATION)}));
                  break;
              }
          }
          for (int i=0; i<types.length; i++) {
              if (target.get(types[i]) <= SUGGESTED_MIN_UTILIZATION) {
                  warnings.add(Utils.getMessageText(MessageKey.VALIDATE_PD_UTIL_GT_SUGG_MIN, 
                                                    new Object[]{new Double(SUGGESTED_MIN_UTILIZATION)}));
                  break;
              }
          }
      }
    }
    
    /* error or warning routines implemented as methods named errorX and warningX */
}
