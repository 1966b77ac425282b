package com.hp.gwlm.common;

import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Contains basic information common to all implications of policy from the GUI. 
 */
public abstract class PolicyDescriptor 
                            implements  Cloneable,
                                        Serializable,
                                        Comparable,
                                        ResourceRequest {
    
    public static final String DIRECT_PROPORTIONALITY = "Direct";
    /** The resource has inverse proportionality, i.e. you want the resource amount to decrease to meet the targets. */
    public static final String INVERSE_PROPORTIONALITY = "Inverse";

    /** Default weight of policy */
    public static final BasicResource DEFAULT_WEIGHT = new BasicResource(1d, 0d);

    /** Default min shares */
    public static final BasicResource DEFAULT_MIN = new BasicResource(0d, 0d);

    /** Default owned shares */
    static final BasicResource DEFAULT_OWNED = DEFAULT_WEIGHT;

    /** Default max shares */
    public static final BasicResource DEFAULT_MAX = new BasicResource(2048d, 0d);

    /** Default convergence rate */
    static final BasicResource DEFAULT_RATE = new BasicResource(1d, 0d);

    /** Default priority */
    public static final Integer DEFAULT_PRIORITY = new Integer(100);

    /** Default target shares */
    static final BasicResource DEFAULT_TARGET = new BasicResource(0d, 0d);
    
    /** List of valid proportionality types */
    private static List validProportionalityTypes = new ArrayList();
    
    static {
        validProportionalityTypes.add(DIRECT_PROPORTIONALITY);
        validProportionalityTypes.add(INVERSE_PROPORTIONALITY);
    }

    public static String[] listProportionalityTypes() { 
        return (String[])validProportionalityTypes.toArray(
            new String[validProportionalityTypes.size()]); }

    public static boolean isValidProportionality(String response) {
        if (response == null) 
            return false;

        return validProportionalityTypes.contains(response.trim());
    }

    
    /**
     * Returns true if at least one PolicyDescriptor is ticap enabled.
     * @param pds array of PolicyDescriptors.
     * @return True if some PolicyDescriptor is ticap-enabled.
     */
    public static boolean isTicapUsedByPolicy(PolicyDescriptor[] pds) {
        // check for a PolicyIndex that is ticap enabled
        if (pds != null) {
            for (int i=0;i<pds.length;i++) {
                 if (pds[i].isTicapEnabled())
                     return true;
            }
        }
        return false;
    }
    
    /**
     * Return itself in the case where it is not an alternative policy
     * Redefine on alternative policy subclasses
     */
    public PolicyDescriptor getActive() {
        return this;
    }
    
    /** Create a cloned replica with new timestamp, reading and request */
    public PolicyDescriptor replicate(long newTimeStamp, BasicResource newReading, BasicResource newRequest) {
        
        PolicyDescriptor retPD = (PolicyDescriptor)this.clone(); // Safe, no chance of exception
        
        retPD.timeStamp = newTimeStamp; // This is checkpoint time
        retPD.reading = newReading;     // Usage since last checkpoint
        retPD.request = newRequest;     // Allocation + unsatisfied request
        return retPD;
    }
    
    /**
     * Sets the ID of the policy.  Can only be set once.
     */
    public void assignID(long idPermanent) throws IllegalArgumentException {
        if (id >= 0) {
            throw new IllegalArgumentException("Policy ID is immutable. ");
        }
        id = idPermanent;
    }
    
    /**
     * Changes the name of this policy.
     */
    public void rename(String newName) {
        name = newName;
    }
    
    /** Return the name of this policy */
    public String getName() {
        return name;
    }
    
    /** For Monitors produce name to display in labels */
    public String getActiveName() {
        String pdName = getName();
        
        /** add last active alternative in parentheses */
        PolicyDescriptor active = getActive();
        if (active != null && active != this) {
            pdName = pdName + "(" + active.getName() + ")";
        }
        return pdName;
    }
    
    /** Return description or an empty string */
    public String getDescription() {
        if ( desc != null )
            return desc;
        else
            return "";
    }
    
    /** Set the description. We expect it never to be called with a null argument.
     */
    public void setDescription (String desc) {
        assert(desc != null);
        this.desc = desc; 
    }
    
    /** Return the id of this PolicyDescriptor. */
    public long getID() {
        return id;
    }
    
    /** Return the type of this policy. */
    public String getType( ) {
        return type;
    }

    /** Return the priority. */
    public Integer getPriority( ) {
        return priority;
    }

    /**
     * Return the resource proportionality of all resources in a HashMap
     * keyed by resource type.
     */
    public HashMap getProportionality() {
        
        HashMap retval = new HashMap();
        String[] resTypes = BasicResource.listTypes();

        for (int i=0; i<resTypes.length; i++) {
            if ( convergenceRate.get(resTypes[i]) < 0) {
                retval.put(resTypes[i], INVERSE_PROPORTIONALITY);
            } else {
                retval.put(resTypes[i], DIRECT_PROPORTIONALITY);
            }
        }
        
        return retval;
    }

    /**
     * Returns the resource usage reading since the last checkpoint.
     */
    public BasicResource getReading() {
        return reading; 
    }
    
    public BasicResource getRequest() { 
        return request;
    }
    
    public boolean isTicapEnabled() {
        return ticapEnabled; 
    }
    
    public void setTicapEnabled(boolean enabled) {
        ticapEnabled=enabled;
    }

    /** @return true if and only if ticap allocation is active */
    public boolean isTicapActive() {
        switch (ticapExternalControl) {
            case TICAP_MODE_SCROOGE: return ticapEnabled;
            case TICAP_MODE_FAIR:    return ticapEnabled;
            case TICAP_MODE_ALL:     return true;
            case TICAP_MODE_OFF:     return false;
            case TICAP_MODE_NONE:    
            default:                 return false;
        }
    }

    public int getTicapExternalControl() {
        return ticapExternalControl;
    }

    public int getTicapMode() {
        return ticapExternalControl;
    }

    public void setTicapExternalControl(int state) {
        ticapExternalControl=state;
    }

    public boolean isInactive( ) {
        return inactive;
    }

    /** 
     * Marks the policy inactive when its condition is not met.
     */ 
    public synchronized void evaluateCondition ( ) {
        inactive = false;
        if ( condition != null )
            inactive = (!condition.isMet());
    }

    public synchronized void addCondition (Condition c) {
        condition = c;
    }
    
    /** Preforms preliminary consistency checks before policy is allowed into action. **/
    public void preValidate( ) {
    }

    public long getTimeStamp( ) {
        return timeStamp;
    }

    /**
     * Returns the target amount of each resource type.
     */
    public BasicResource getTarget() { return target; }

    /**
     * Returns the convergence rate for each resource type.
     */
    public BasicResource getConvRate() { return BasicResource.abs(convergenceRate); }

    /**
     * Returns the actual convergence rate for each resource type.
     * This may be a negative number in the case of proportionality.
     */
    public BasicResource getInternalConvRate() { return convergenceRate; }

    public BasicResource getWeight() { return weight; }

    public BasicResource getFixed() { return new BasicResource(); }

    public BasicResource getMin() { return minimum; }

    public BasicResource getOwned() { 
        if ( owned == null )
            owned = new BasicResource( getWeight() ); 
        return owned; 
    }

    public BasicResource getMax() { return maximum; }
    
    /** 
     * Returns the data input label
     */
    public String getDataInput() { 
        return dataInput; 
    }
    
    /**
     * Call this to find out how much resource the policy will require.
     * This returned amount takes into account this policy's owned value and its request.
     * Since the request might have been satisfied on previous iterations, this lbAmount may 
     * be equal to or greater than the request. However setting a request equal to the owned
     * should never result in the lbAmount becoming greater than the requested amount.
     * 
     * @param size - amount of resource available to be borrowed if needed.
     * @return amount of resource this policy may borrow.
     */
    public BasicResource getLoanBorrowAmount(BasicResource size) {
        BasicResource lbAmount = new BasicResource(0d);
        String[] resTypes = BasicResource.listTypes();
        for (int i=0; i<resTypes.length; i++) {
            String r = resTypes[i];
            double sz = size.get(r);
            double own = owned.get(r);
            double lb = 0;
            lb = sz - own; // always max out on loan/borrow amount
            if ( lb > 0 ) {
                double req = request.get(r);
                if ( req < sz ) {
                    lb = req - own;
                    if ( lb < 0 )
                    	lb = 0;
                }
            }
            lbAmount = lbAmount.create(r,lb);
        }
        return lbAmount;
    }
    
    /** This method must be overwritten in the subclass uniquely 
        identifying policy type. */
    public abstract String getTargetDataLabel();
    
    /** This method must be overwritten in the subclass uniquely 
     identifying policy type. */
    public abstract String getReadingDataLabel();
    
    /** This method must be overwritten in the subclass uniquely 
     identifying policy type. */
    public abstract String getTargetAxisLabel();
    
    public final String getRequestDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_REQ_SIZE);
    }
    
    public final String getRequestAxisLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_NUM_CORES);
    }
    
    public String toString() {
        return "Name=" + getName() + ", ID=" + getID() + ", Type=" + getType();
    }
    
    public String getWeightDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_WEIGHT);
    }
    
    public final String getMinimumDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_POLICYMIN);
    }
    
    public final String getOwnedDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_OWNED);
    }
    
    public final String getMaximumDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_POLICYMAX);
    }
    
    public final String getConvRateDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_CON_RATE);
    }
    
    public final String getPriorityDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_PRIORITY);
    }
    
    public final String getProportionalityDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_METRIC_RESP);
    }
    
    public String getDataInputDataLabel() {
        return Utils.getMessageText(MessageKey.MONITOR_LABEL_DATA_INPUT);
    }
    
    public static PolicyDescriptor[] toArray(Collection coll) {
        return (PolicyDescriptor[]) coll.toArray(new PolicyDescriptor[coll.size()]);
    }
    
    /**
     * clone ( )
     */
    public Object clone () {
        try { 
            PolicyDescriptor copy = (PolicyDescriptor)super.clone();
            copy.minimum = (BasicResource)minimum.clone();
            copy.owned = (BasicResource)getOwned().clone();
            copy.maximum = (BasicResource)maximum.clone();
            copy.weight = (BasicResource)weight.clone();
            copy.target = (BasicResource)target.clone();
            copy.reading = (BasicResource)reading.clone();
            copy.request = (BasicResource)request.clone();
            return copy;
        }
        catch ( CloneNotSupportedException e) {
            // This should never happen since we are cloneable!
            throw new IllegalStateException(e.getMessage());
        }
        
    }
    
    public int compareTo(Object obj) throws ClassCastException {
        if(obj instanceof PolicyDescriptor) {
            PolicyDescriptor pd = (PolicyDescriptor)obj;
            return name.compareTo(pd.getName());
        } else
            throw new ClassCastException("Cannot compare to object: " + obj);
    }
    
    // Fields
    protected String name;

    protected String desc;               // Optional

    protected long   id = -1;            // Permanent ID, can only be assigned once

    protected String type;

    protected Integer priority = DEFAULT_PRIORITY;

    protected BasicResource minimum = DEFAULT_MIN;

    protected BasicResource owned = DEFAULT_OWNED;

    protected BasicResource maximum = DEFAULT_MAX;

    protected BasicResource weight = DEFAULT_WEIGHT;

    protected BasicResource target = DEFAULT_TARGET;
    
    /** Convergence rate; a negative value denotes inverse proportionality. */
    protected BasicResource convergenceRate = DEFAULT_RATE;

    protected String dataInput = "_gwlm_internal_";
    
    protected BasicResource reading = new BasicResource(0d, 0d);

    protected BasicResource request = new BasicResource(0d, 0d); // Allocation + Unsatisfied request

    /** Returns true if and only if policy is not allowed to take action. */
    protected boolean inactive;
 
    protected boolean ticapEnabled;
 
    protected int ticapExternalControl=0;
 
    /** Optional condition deciding whether the policy is active. */
    private transient Condition condition;

    private long timeStamp = 0;
 
    private static final long serialVersionUID = 7333080704024860205L;
}
