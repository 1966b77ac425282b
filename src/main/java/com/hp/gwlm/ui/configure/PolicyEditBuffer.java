/*
 * Holds the editable state of one workload policy while the UI works on it, either a new policy
 * started by reset or a stored one loaded by ID through editPD, which copies every attribute of
 * the descriptor into private fields. The set*PD methods let each editor page supply type-specific
 * values. While a new policy is being created and hasMoreSettings has not been called, they build
 * a template descriptor through PDFactory and copy its attributes back into the fields. save
 * rebuilds a descriptor from the fields according to the type and stores it inside a repository
 * edit session. Conditional policies keep an ordered list of ConditionItems that becomes clauses
 * and policies only at save time.
 */
package com.hp.gwlm.ui.configure;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.UnmanageableHostsException;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.conditions.ClauseFactory;
import com.hp.gwlm.conditions.SgPkgActiveClause;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.InOrderVisitor;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PolicyEditBuffer
{

	/**
	 * True after reset and false once editPD has loaded a stored policy; save uses it to choose
	 * between saveAs and saving under the old ID, and the set*PD methods use it to decide whether
	 * to build a template descriptor.
	 */
	private boolean creatingNew;

	/**
	 * Set only by hasMoreSettings and cleared by reset; once set, the set*PD methods stop
	 * rebuilding a template descriptor and only update the buffered values.
	 */
	private boolean	moreSettings;

	/**
	 * Either the loaded policy, a template built by a set*PD method, or the descriptor built by
	 * save; after a successful save it is read back from the repository by name.
	 */
	private PolicyDescriptor myPD = null;

	private String	pdName = null;

	// used to determine changes
	private long	pdId = -1;

	private String	pdType = null;

	private String	description = null;

	private int	priority = -1;

	private BasicResource	weight = null;

	private BasicResource	min = null;

	private BasicResource	own = null;

	private BasicResource	max = null;

	private BasicResource	target = null;

	private BasicResource	convRate = null;

	private String	dataInput = null;

	/**
	 * Keyed by "CPU" and "Memory"; getProportionalityText reads only the "CPU" entry.
	 */
	private HashMap proportionality = new HashMap();

	/**
	 * Copied from a loaded policy only when editing an existing non-conditional one, and applied
	 * at save only to non-conditional descriptors.
	 */
	private boolean ticapByPolicy = false;

    /**
     * Ordered list of ConditionItem; at save, entry i yields both the i-th clause and the i-th
     * policy, so the two arrays stay aligned.
     */
    private ArrayList conditionItems;

    public static class ConditionItem {
        private String conditionType;
        private String conditionArg;
        private String policyName;

        public ConditionItem(String type, String arg, String policy) {
            conditionType = type;
            conditionArg = arg;
            policyName = policy;
        }

        /**
         * Only an SgPkgActiveClause carries an argument, its package; every other clause type gets
         * an empty argument, which getConditionClause turns into an empty parameter array.
         */
        public ConditionItem(ConditionClause cc, PolicyDescriptor policy) {
            policyName = policy.getName();
            conditionType = cc.getType();
            conditionArg = "";
            if (cc instanceof SgPkgActiveClause) {
                conditionArg = ((SgPkgActiveClause) cc).getPackage();
            }
        }

        public String getConditionType() { return conditionType; }

        public String getConditionArg() { return conditionArg; }

        public String getPolicyName() { return policyName; }

        /**
         * A null or empty argument gives the factory no parameters; otherwise it gets exactly one,
         * e.g. argument "pkgA" becomes params {"pkgA"}.
         */
        ConditionClause getConditionClause() throws Exception {
            Object[] params = {};

            if (conditionArg != null && conditionArg.length() > 0) {
                params = new Object[]{conditionArg};
            }

            return ClauseFactory.create(conditionType, params);
        }

        /**
         * The policy name is resolved on each call, not when the item is created.
         */
        public PolicyDescriptor getPolicy() throws ConfigException {
            return ConfigMediator.getPD(policyName);
        }
    }

    /**
     * Null until save runs, then whatever recoverableRemoveEditSession returned for that save.
     */
    private String[] warnings = null;

    public String[] getWarnings() {
        return warnings;
    }

	public String getName() {
		return pdName;
	}

	/**
	 * Once called, later set*PD calls no longer replace myPD with a fresh template.
	 */
	public void hasMoreSettings(){
		moreSettings = true;
	}

	public void setName(String name){
		pdName = new String(name);
	}

	/**
	 * An unset type reads as "OwnBorrow", the same type setNewPolicyDefaults assigns.
	 */
	public String getType(){
		if (pdType == null){
			return "OwnBorrow";
		}
		return pdType;
	}

	public void setType(String type){
		pdType = new String(type);
	}

	public String getDescription(){
		if (description != null){
			return description;
		}

		return "";
	}

	public void setDescription(String descr){
		description = new String(descr);
	}

	public int getPriority(){
		return priority;
	}

	public void setPriority(int pri){
		priority = pri;
	}

	public BasicResource getTarget(){
		return target;
	}

	/**
	 * Builds a new BasicResource from the CPU and Memory values, so the buffer holds its own
	 * object rather than the caller's.
	 */
	public void setTarget(BasicResource target){
		this.target = new BasicResource(target.get("CPU"), target.get("Memory"));
	}

	/**
	 * The single-value overloads here and below set only CPU, with Memory 0.
	 */
	public void setTarget(double value){
		target = new BasicResource(value, 0);
	}

	public BasicResource getConvRate(){
		return convRate;
	}

	public void setConvRate(BasicResource convRate){
		this.convRate = new BasicResource(convRate.get("CPU"), convRate.get("Memory"));
	}

	public void setConvRate(double value){
		convRate = new BasicResource(value, 0);
	}

	public BasicResource getWeight(){
		return weight;
	}

	public void setWeight(BasicResource weight){
		this.weight = new BasicResource(weight.get("CPU"), weight.get("Memory"));
	}

	public void setWeight(double value){
		weight = new BasicResource(value, 0);
	}

	public BasicResource getMin(){
		return min;
	}

	public void setMin(BasicResource min){
		this.min = new BasicResource(min.get("CPU"), min.get("Memory"));
	}

	public void setMin(double value){
		min = new BasicResource(value, 0);
	}

	public BasicResource getOwned(){
		return own;
	}

	public void setOwned(BasicResource own){
		this.own = new BasicResource(own.get("CPU"), own.get("Memory"));
	}

	public void setOwned(double value){
		own = new BasicResource(value, 0);
	}

	public BasicResource getMax(){
		return max;
	}

	public void setMax(BasicResource max){
		this.max = new BasicResource(max.get("CPU"), max.get("Memory"));
	}

	public void setMax(double value){
		max = new BasicResource(value, 0);
	}

	public String getDataInput(){
		return dataInput;
	}

	public void setDataInput(String dataInput){
		this.dataInput = new String(dataInput);
	}

	public HashMap getProportionality(){
		return proportionality;
	}

	/**
	 * Unlike the resource setters, this keeps the caller's map object itself, so later changes to
	 * that map show up here.
	 */
	public void setProportionality(HashMap proportionality){
		this.proportionality = proportionality;
	}

	/**
	 * Replaces the whole map with a single CPU entry, so any Memory entry is dropped.
	 */
	public void setProportionality(String value){
		proportionality = new HashMap();
		proportionality.put("CPU", value);
	}

	public void setTicapByPolicy(boolean ticapValue){
		ticapByPolicy = ticapValue;
	}

	public boolean getTicapByPolicy(){
		return ticapByPolicy;
	}

	/**
	 * Copies every attribute of the descriptor into the fields and rebuilds the condition list
	 * from it; used both for loaded policies and for templates built by the set*PD methods.
	 */
	private void setPDAttributes(PolicyDescriptor pd) throws GwlmException{
		pdId = pd.getID();
		setName(pd.getName());
		setType(pd.getType());
		setDescription(pd.getDescription());
		setPriority(pd.getPriority());
		setTarget(pd.getTarget());
		setWeight(pd.getWeight());
		setMin(pd.getMin());
		setOwned(pd.getOwned());
		setMax(pd.getMax());
		setDataInput(pd.getDataInput());
		setProportionality(pd.getProportionality());
		setConvRate(pd.getConvRate());

		// For a new policy the ticap choice already in the buffer is kept instead of taking the
		// template's value.
		if (!this.creatingNew && !(pd instanceof ConditionalPD)) {
		    setTicapByPolicy(pd.isTicapEnabled());
		}

        // The list is cleared first so it reflects only this descriptor; the visitor then appends
        // one item per sub-policy and clause pair in visiting order.
        clearConditions();
        if (pd instanceof ConditionalPD) {
            final ConditionalPD cpd = (ConditionalPD) pd;
            cpd.visit(new InOrderVisitor() {
                public void accept(PolicyDescriptor simple, ConditionClause cc, int order) {
                    conditionItems.add(new ConditionItem(cc, simple));
                }
            });
        }
	}

	public PolicyEditBuffer(){
		reset();
	}

	/**
	 * Fixed and Conditional policies get the same defaults as setNewPolicyDefaults for priority,
	 * weight, rate, target and proportionality, and every type except Custom gets an empty data
	 * input, overwriting what editPD loaded.
	 */
	public PolicyEditBuffer(String policyID) throws NumberFormatException,
							   			                 GwlmException{
		this.editPD(Long.parseLong(policyID));
		if (this.myPD.getType().equals("Fixed") ||
			this.myPD.getType().equals("Conditional")){
			this.setProportionality("Direct");
			this.setPriority(PolicyDescriptor.DEFAULT_PRIORITY);
			this.setWeight(PolicyDescriptor.DEFAULT_WEIGHT);
			this.setConvRate(1.0);
			this.setTarget(75.0);
		}
		if (!myPD.getType().equals("Custom")){
			this.setDataInput("");
		}
	}

	public PolicyDescriptor getPD(){
		return myPD;
	}

	/**
	 * Proportionality and weightCB are not touched here and keep whatever they held before.
	 */
	public void reset(){

		creatingNew = true;

		moreSettings = false;

		myPD = null;

		pdId = -1;

		pdName = null;

		pdType = null;

		description = null;

		priority = -1;

		min = null;

		own = null;

		max = null;

		target = null;

		weight = null;

		convRate = null;

		dataInput = null;

		ticapByPolicy = false;

		this.clearConditions();
	}

	/**
	 * Assigns the type directly, then Direct proportionality, the descriptor's default priority
	 * and weight, conversion rate 1.0, target 75 and an empty data input.
	 */
	public void setNewPolicyDefaults(){
		pdType = "OwnBorrow";
		setProportionality("Direct");
		setPriority(PolicyDescriptor.DEFAULT_PRIORITY);
		setWeight(PolicyDescriptor.DEFAULT_WEIGHT);
		setConvRate(1.0);
		setTarget(75.0);
		setDataInput("");
	}

	public boolean isNewPD(){
		return (creatingNew == true);
	}

	/**
	 * Throws POLICY_NONEXIST when the repository has no policy with this ID; creatingNew is
	 * cleared only after the lookup succeeds.
	 */
	public void editPD(long id) throws ConfigException,
									   GwlmException{

		myPD = ConfigMediator.getPD(id);
		if (myPD == null){
			throw new GwlmException(MessageKey.POLICY_NONEXIST);
		}
		creatingNew = false;
		setPDAttributes(myPD);
	}

	/**
	 * Keeps an existing memory minimum: with min (2, 512) and cpu 4 the result is (4, 512); with
	 * no min the memory part is 0.
	 */
	public void setFixedPD(String name, double cpu)
		throws GwlmException{

		BasicResource min = null;
		if (this.min == null){
			min = new BasicResource(cpu, 0);
		}else{
			min = new BasicResource(cpu, this.min.get("Memory"));
		}

		this.setName(name);
		this.setType("Fixed");
		this.setMin(min);
	}

	public void setFixedPD(String name, double cpu, double mem)
		throws GwlmException{
		BasicResource min = new BasicResource(cpu, mem);

		this.setName(name);
		this.setType("Fixed");
		this.setMin(min);
	}

	/**
	 * Only the name changes unless a new policy is being created without more settings, in which
	 * case the type becomes Utilization and a template descriptor supplies all other fields.
	 */
	public void setUtilizationPD(String name)
		throws GwlmException,
			   Exception{

		this.setName(name);

		if ( creatingNew == true && moreSettings != true ){

            // create a new PD when this is a new policy
			this.setType("Utilization");
			myPD = PDFactory.create(new Object[]{name, "Utilization"});
			setPDAttributes(myPD);
		}
	}

	/**
	 * Holds one of the CB_ constants and decides in setOwnBorrowPD whether the weight follows the
	 * owned value.
	 */
	private int weightCB = 0;

	public void updateWeightCB(int value){
		weightCB = value;
	}

    public static final int CB_UNDEFINED = 0;

    public static final int CB_ON = 1;

    public static final int CB_OFF = 2;


	/**
	 * For a new policy without more settings, a template is built first and then min, owned, max
	 * and weight are overwritten with CPU-only values; otherwise only the CPU parts change and
	 * each existing Memory part is kept.
	 */
	public void setOwnBorrowPD(String name, double min, double own,
							           double max)
		throws GwlmException,
			   Exception{

		BasicResource newMin = null;
		BasicResource newMax = null;
		BasicResource newOwn = null;
		this.setName(name);

        if ( creatingNew == true && moreSettings != true ) {
            // create a new PD when this is a new policy
			this.setType("OwnBorrow");

			//lets give them some defaults while wizard is running...
			BasicResource wBase = new BasicResource(1,0);
			BasicResource wOwn = new BasicResource(2,0);
			BasicResource wMax = new BasicResource(3,0);
			myPD = PDFactory.create(new Object[]{name,"OwnBorrow",wBase,wOwn,wMax});

			this.setPDAttributes(myPD);
			newMin = new BasicResource(min, 0.0);
			newOwn = new BasicResource(own, 0.0);
			newMax = new BasicResource(max, 0.0);
			this.setMin(newMin);
			this.setOwned(newOwn);
			this.setMax(newMax);
			// a newly created policy always takes its weight from the owned value
			this.setWeight(newOwn);
		} else {
			// This branch reads the current min, owned and max, so they must already be set by an
			// earlier call or by editPD.
			BasicResource oldOwned = getOwned();
			BasicResource oldWeight = getWeight();

			newMin = new BasicResource(min, getMin().get("Memory"));
			newOwn = new BasicResource(own, getOwned().get("Memory"));
			newMax = new BasicResource(max, getMax().get("Memory"));
			setMin(newMin);
			setOwned(newOwn);

			setMax(newMax);

			// Weight follows owned when the box is on, or when it is undefined and the two were
			// equal before: owned 2, weight 2, new owned 3 gives weight 3; with weight 5 the
			// weight stays 5.
			if (weightCB == CB_ON || (weightCB == CB_UNDEFINED && oldOwned.equals(oldWeight))) {
				setWeight(newOwn);
			}
		}
	}

	/**
	 * For a new policy without more settings, the metric and proportionality are used for both CPU
	 * and Memory in a template; otherwise the target keeps its Memory part and only the CPU
	 * proportionality is replaced.
	 */
	public void setCustomPD(String name, double target,
							          String metric,
							          String proportionality)
		throws GwlmException,
			   Exception{

		BasicResource newTarget = null;
		this.setName(name);

		HashMap etricMap = new HashMap();
		HashMap proForMap = new HashMap();

		if ( creatingNew == true && moreSettings != true ){

            // create a new PD when this is a new policy
			this.setType("Custom");
			this.setDataInput(metric);

			etricMap.put("CPU", metric);
			proForMap.put("CPU", proportionality);
			etricMap.put("Memory", metric);
			proForMap.put("Memory", proportionality);
			newTarget = new BasicResource(target, 0.0);
			myPD = PDFactory.create(new Object[]{name,"Custom", newTarget, etricMap,proForMap});
			this.setPDAttributes(myPD);
		} else {
			newTarget = new BasicResource(target, this.target.get("Memory"));
			this.setTarget(newTarget);
			this.setDataInput(metric);

			// The existing Memory entry is carried into the new map because setProportionality
			// replaces the whole map.
			proForMap.put("Memory", this.proportionality.get("Memory"));
			proForMap.put("CPU", proportionality);
			this.setProportionality(proForMap);
		}
	}

	/**
	 * Builds myPD from the buffered fields, passing a different argument array for each type; any
	 * type not listed here leaves myPD as it was.
	 */
	private void createPolicyDescriptor()
		throws Exception{
		if (this.getType().equals("Fixed")){
			myPD = PDFactory.create(new Object[]{getName(), "Fixed",
												 getMin()});
		}else if (this.getType().equals("Utilization")){
			myPD = PDFactory.create(new Object[]{getName(), "Utilization",
								   				 new Integer(getPriority()),
												 getMin(),
												 getMax(),
												 getWeight(),
								   				 getTarget(),
												 getConvRate()});
		}else if (this.getType().equals("OwnBorrow")){
			myPD = PDFactory.create(new Object[]{getName(), "OwnBorrow",
			 								 new Integer(getPriority()),
											 getMin(),
											 getOwned(),
											 getMax(),
											 getWeight(),
											 getTarget(),
											 getConvRate()});
		}else if (this.getType().equals("Custom")){

			HashMap propMap;
			HashMap metricMap = new HashMap();

			// The same data input serves as the metric for both CPU and Memory.
			metricMap.put("CPU", this.getDataInput());
			metricMap.put("Memory", this.getDataInput());

			propMap = this.getProportionality();
			this.myPD = PDFactory.create(new Object[]{getName(),"Custom",
													  new Integer(getPriority()),
													  getMin(),
													  getOwned(),
													  getMax(),
													  getWeight(),
													  getTarget(),
													  getConvRate(),
													  metricMap,
													  propMap});
		} else if (this.getType().equals("Conditional")) {
            // Both arrays come from the same condition list in the same order, so clause i belongs
            // to policy i.
            ConditionClause[] clauses = getConditionClauses();
            PolicyDescriptor[] policies = getConditionalPolicies();
            this.myPD = PDFactory.create(new Object[]{getName(), getType(),
                                                      policies, clauses});
		}

		// Every built descriptor gets the description, and only non-conditional descriptors get
		// the ticap flag.
		this.myPD.setDescription(this.getDescription());
		if (!(this.myPD instanceof ConditionalPD)) {
		    this.myPD.setTicapEnabled(ticapByPolicy);
		}
	}

    private PolicyDescriptor[] getConditionalPolicies() throws ConfigException {
        PolicyDescriptor[] pds = new PolicyDescriptor[conditionItems.size()];
        for (int i=0; i < conditionItems.size(); i++) {
            pds[i] = getConditionItem(i).getPolicy();
        }
        return pds;
    }

    public int getConditionCount() {
        return conditionItems.size();
    }
    public ConditionItem getConditionItem(int i) {
        return (ConditionItem) conditionItems.get(i);
    }

    private ConditionClause[] getConditionClauses() throws Exception {
        ConditionClause[] clauses = new ConditionClause[conditionItems.size()];
        for (int i=0; i < conditionItems.size(); i++) {
            clauses[i] = getConditionItem(i).getConditionClause();
        }
        return clauses;
    }

    public void addConditionItem(String type, String arg, String policy) {
        conditionItems.add(new ConditionItem(type, arg, policy));
    }



	/**
	 * Returns 0 on success and -1 when closing the edit session reported warnings, which are then
	 * available from getWarnings.
	 */
	public int save(String owner) throws GwlmException, ConfigException,
									  ValidationException, UnmanageableHostsException, Exception{

        // The descriptor is built before the session is opened, so a failure here leaves no
        // session to discard.
        createPolicyDescriptor();

		long sid = ConfigMediator.createEditSession(owner);

		try {
			if (this.creatingNew){
                // save the pd in configuration repository
                ConfigMediator.saveAs(this.getPD(), sid);
			}else{
				// The stored copy is read by the loaded ID and renamed first if the buffered name
				// differs, before the rebuilt descriptor takes over that ID.
				PolicyDescriptor pdInConfig = ConfigMediator.getPD(pdId);
				if (!pdInConfig.getName().equals(getName())){
					ConfigMediator.rename(pdInConfig,getName(), sid);
				}

				// reset the policy ID so it's associated with
				// the old one.
				myPD.assignID(pdId);
                ConfigMediator.save(myPD, sid);
			}
		}
		catch(ConfigException ex) {
			ConfigMediator.discardEditSession(sid);
            throw new GwlmException(MessageKey.UNABLE_SAVE_POLICY,
                                    new Object[]{this.getName(),
                                                 UiUtils.getMessage(ex)});
		}
		catch(NodeException ex) {
			ConfigMediator.discardEditSession(sid);
			 throw new GwlmException(MessageKey.UNABLE_SAVE_POLICY,
			 		new Object[]{this.getName(),
			 		UiUtils.getMessage(ex)});

		}
		catch(ValidationException ex) {
            ConfigMediator.discardEditSession(sid);
            throw ex;
		}

		warnings = ConfigMediator.recoverableRemoveEditSession(sid);


		// Read back by name so myPD reflects what the repository now holds.
		myPD = ConfigMediator.getPD(this.getName());

        if (warnings != null && warnings.length > 0) {
            return -1;
        }

        return 0;
	}

	/**
	 * Validation runs before any removal; if it reports errors, or if any removal fails, the edit
	 * session is discarded instead of being closed.
	 */
	public void delete(String user, PolicyDescriptor[] pds)
		throws GwlmException, ConfigException, NodeException, ValidationException{

		StringBuffer msg = new StringBuffer();

		long sid = -1;
		sid = ConfigMediator.createEditSession(user);
		String errArray[] = UiUtils.validatePolicyDelete(pds);
		if (errArray.length > 0) {
			ConfigMediator.discardEditSession(sid);
			throw new ValidationException(errArray, new String[]{});
		}

		try {
			for (int i=0; i < pds.length; i++) {
				ConfigMediator.remove(pds[i], sid);
			}
		}
		catch(Exception ex) {
			ConfigMediator.discardEditSession(sid);
			throw new GwlmException(MessageKey.UNABLE_DELETE_POLICY,
							new Object[]{UiUtils.getMessage(ex)});
		}

		ConfigMediator.removeEditSession(sid);
	}

	/**
	 * These text getters show only the CPU part, e.g. 2 shows as "2.0", and return an empty string
	 * when the value is unset.
	 */
	public String getConvRateText() {
	    if (this.convRate == null) {
	        return "";
	    } else {
	        return Double.toString(this.convRate.get("CPU"));
	    }
	}

	public String getMaxText() {
	    if (this.max == null) {
	        return "";
	    } else {
	        return Double.toString(this.max.get("CPU"));
	    }
	}

	public String getOwnedText() {
	    if (this.own == null) {
	        return "";
	    } else {
	        return Double.toString(this.own.get("CPU"));
	    }
	}

	public String getMinText() {
	    if (this.min == null) {
	        return "";
	    } else {
	        return Double.toString(this.min.get("CPU"));
	    }
	}

	/**
	 * Unlike the other text getters, an unset target shows as "75", the default target used
	 * elsewhere in this class.
	 */
	public String getTargetText() {
	    if (this.target == null) {
	    	return "75";
	    } else {
	        return Double.toString(this.target.get("CPU"));
	    }
	}

	public String getWeightText() {
	    if (this.weight == null) {
	        return "";
	    } else {
	        return Double.toString(this.weight.get("CPU"));
	    }
	}

	/**
	 * A null map shows as "Direct"; otherwise the "CPU" entry is returned as stored.
	 */
	public String getProportionalityText() {
	    if (this.proportionality == null) {
	        return "Direct";
	    } else {
	        return (String) this.proportionality.get("CPU");
	    }
	}

	/**
	 * Also the only place the condition list is created, so reset or editPD must run before items
	 * are added.
	 */
	public void clearConditions() {
        conditionItems = new ArrayList();
	}
}
