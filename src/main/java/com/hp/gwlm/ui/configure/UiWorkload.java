/*
 * Holds the editor-side state of one workload row: the backing Workload, the chosen container
 * descriptor, other candidate containers of which the workload could be moved to, and a bit set of
 * flags. The constructor and enableType fill the candidate list and turn on one flag per container
 * type seen, which the supports* queries read back. When the row is the default one, changing its
 * container through setCd, enableType or setTypeChange re-picks the workload from
 * addPotentialWorkload's list, or makes a blank unsaved one. generateSecondaryUiWorkloads then
 * builds extra secondary rows, each with its own container, from the candidates and workloads.
 */
package com.hp.gwlm.ui.configure;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class UiWorkload
{
    /**
     * Display names indexed by flag number, so toString can print each set bit; the order must
     * match the PROP_ constants.
     */
    private static final String[] PROP_NAMES =
    {
        "-invalid-", "assigned", "default", "!removable", "fss", "hpvm",
        "newWorkload", "npar", "pset", "removed", "renamed", "server",
        "type-changed", "vpar", "-unused-", "secondary-workload", "deleted"
    };

    /**
     * Each constant is a bit index into workloadProperties, not a mask: isSet, set and clear shift
     * 1 by it.
     */
    private static final int PROP_INVALID          = 0;
    private static final int PROP_ASSIGNED         = 1;
    private static final int PROP_DEFAULT          = 2;
    private static final int PROP_NOT_REMOVABLE    = 3;
    private static final int PROP_FSS              = 4;
    private static final int PROP_HPVM             = 5;
    private static final int PROP_NEW_WORKLOAD     = 6;
    private static final int PROP_NPAR             = 7;
    private static final int PROP_PSET             = 8;
    private static final int PROP_REMOVE           = 9;
    private static final int PROP_RENAMED          = 10;
    private static final int PROP_SERVER           = 11;
    private static final int PROP_TYPE_CHANGE      = 12;
    private static final int PROP_VPAR             = 13;
    private static final int PROP_UNUSED           = 14;
    private static final int PROP_SECONDARY        = 15;
    private static final int PROP_DELETE           = 16;

    /**
     * Parallel to CONTAINER_TYPE_PROPS: the container type string at index i maps to the flag at
     * the same index.
     */
    private static final String[] CONTAINER_NAMES =
    {
        "pset", "fss", "os", "npar", "vpar", "hpvm"
    };

    private static final int[] CONTAINER_TYPE_PROPS =
    {
        PROP_PSET, PROP_FSS, PROP_SERVER,
        PROP_NPAR, PROP_VPAR, PROP_HPVM
    };

    private ContainerDescriptor cd;
    private String newCompartmentType;
    private String newPolicyName;
    /**
     * Every container descriptor this row could use; findCd matches them by unique ID to prevent
     * duplicates.
     */
    private ArrayList              potentialCds = new ArrayList();
    private ContainerDescriptor    unmanagableWholeOsCD;
    /**
     * Candidate workloads for the default row; only updateDefaultWorkload and
     * generateSecondaryUiWorkloads read it.
     */
    private ArrayList              workloadList = new ArrayList();
    private Workload               realWorkload;
    private int workloadProperties;
    private String workloadTableRowID;
    /**
     * Once setCompartmentSize fills this, getCompartmentSize returns it instead of reading the
     * descriptor.
     */
    private String compartmentSize = null;

    public String toString ()
    {
        StringBuffer sb = new StringBuffer("{");

        sb.append("Workload=" + getWorkloadName() + " ");

        for (int i = 0 ; i < PROP_NAMES.length ; i++)
        {
            if (isSet(i))
            {
                sb.append(" ");
                sb.append(PROP_NAMES[i]);
            }
        }
        sb.append("}");

        return sb.toString();
    }

    private static String[] getNames()
    {
        return CONTAINER_NAMES;
    }

    private static int[] getTypes()
    {
        return CONTAINER_TYPE_PROPS;
    }

    /**
     * A null cd skips the type setup so a later enableType can adopt the first container, as
     * initSecondaryWorkload does; an ID of -1 marks a workload not yet stored.
     */
    public UiWorkload(Workload workload, ContainerDescriptor cd)
    {
        realWorkload = workload;
        this.cd = cd;

        workloadProperties = 0;

        workloadTableRowID = "";

        if (cd != null)
        {
            potentialCds.add(cd);
            set (getTypeFlag(getCompartmentType()));

            // A running hpvm guest is flagged not removable; a stopped one keeps the default of
            // removable.
            if ("hpvm".equals(cd.getType())) {
                if (!cd.isStopped()) {
                    setRemovable(false);
                }
            }
        }
        
        if(workload != null && workload.getID() == -1)
        {
            setNewWorkload(true);
        }
    }

    /**
     * Needs cd set, since it reads cd.getType(); setWorkloadType assigns it before calling here.
     */
    private void updateDefaultWorkload()
    {
        if (realWorkload != null) {
            // make sure default workload matches container type

            if (ContainerTypes.isWholeOS(cd.getType()) && !realWorkload.isWholeOS()) {
                realWorkload = null;
            }

            if (ContainerTypes.isSubOS(cd.getType()) && !realWorkload.isOther()) {
                realWorkload = null;
            }
        }

        // The loop does not stop at a match, so the last matching workload in the list wins.
        Iterator iter = workloadList.iterator();
        while (iter.hasNext())
        {
            Workload w = (Workload)iter.next();

            // does this workload match the container type (default)
            if (ContainerTypes.isWholeOS(cd.getType()) && w.isWholeOS()) {
                realWorkload = w;
                setNewWorkload(false);
            }
            else if (ContainerTypes.isSubOS(cd.getType()) && w.isOther()) {
                realWorkload = w;
                setNewWorkload(false);
            }
        }

        // asked to set a default workload but none found/available?
        if (realWorkload == null)
        {
            // Because this runs only for default rows, setName below sees isDefault and sets the
            // renamed flag rather than assigned.
            realWorkload = new Workload("");

            // flag the workload as not yet saved
            setNewWorkload(true);

            // set new workload name
            setName( UiUtils.getWkldName(cd) );
        }
    }

    private void setWorkloadType(ContainerDescriptor cd)
    {
        this.cd = cd;

        if (isDefault())
        {
            updateDefaultWorkload();
        }
    }

    /**
     * Adopts cd as the current container only when none is set yet; otherwise it only records cd
     * as a candidate and turns on its type flag.
     */
    public void enableType (ContainerDescriptor cd) {
        if (findCd(cd) == null) {
            potentialCds.add(cd);
        }

        if (this.cd == null) {
            setWorkloadType(cd);
        }
        set (getTypeFlag(cd.getType()));
        if (getName().equals("")) {
            // Renames the workload directly instead of through setName, so giving a blank name its
            // generated value sets neither the renamed nor the assigned flag.
            getWorkload().rename(UiUtils.getWkldName(cd));
        }
    }

    /**
     * Checks the current container first, then the candidates, comparing unique ID strings rather
     * than object identity.
     */
    public ContainerDescriptor findCd(ContainerDescriptor cd) {
        String uniqueID = cd.getUniqueIdString();

        if (getCd() != null && getCd().uniqueIdStringMatch(uniqueID)) {
            return getCd();
        }

        Iterator iter = potentialCds.iterator();
        while (iter.hasNext()) {
            ContainerDescriptor cds = (ContainerDescriptor)iter.next();
            if (cds.uniqueIdStringMatch(uniqueID)) {
                return cds;
            }
        }

        return null;
    }

    public void addPotentialWorkload (Workload w) {
        // Secondary rows carry no candidate workloads; with assertions enabled this call fails on
        // them.
        assert (!isSecondary());

        workloadList.add(w);
    }

    public ArrayList getWorkloads() {
        assert (!isSecondary());

        return workloadList;
    }

    public ContainerDescriptor getCd() {
        return cd;
    }

    public String getCompartmentSize() {
        if (compartmentSize != null) {
            return compartmentSize;
        }

        // A container not yet stored (negative ID) shows an empty size unless it is the default
        // one.
        if ((cd.getID()  < 0) && !cd.isDefault()) {
            return "";
        }

        // Formats the CPU values and joins them in min / size / max order, matching
        // setCompartmentSize.
        String size = Utils.customFormat("#.##",cd.getSize().get("CPU"));
        String min = Utils.customFormat("#.##",cd.getMinimum().get("CPU"));
        String max = Utils.customFormat("#.##",cd.getMaximum().get("CPU"));

        return min + " / " + size + " / " + max;
    }

    public void setCompartmentSize(ContainerDescriptor cd) {
        String size = Utils.customFormat("#.##",cd.getSize().get("CPU"));
        String min = Utils.customFormat("#.##",cd.getMinimum().get("CPU"));
        String max = Utils.customFormat("#.##",cd.getMaximum().get("CPU"));

        this.compartmentSize = min + " / " + size + " / " + max;
    }

    public String getCompartmentType() {
        if (newCompartmentType != null) {
            return newCompartmentType;
        }

        // With assertions disabled a null container yields the placeholder "{Unknown}" instead of
        // failing.
        assert (cd != null);
        if (cd == null) {
            return "{Unknown}";
        }

        return cd.getType();
    }

    public String getHostname () {
        return cd.getHostName();
    }

    public String getName() {
        return realWorkload.getName();
    }

    public String getNewPolicy() {
        return newPolicyName;
    }

    /**
     * An unknown type is logged and yields 0; passed to set, that trips its assertion, or with
     * assertions disabled sets bit 0, which toString prints as "-invalid-".
     */
    private int getTypeFlag(String containerType) {
        for (int i = 0; i < CONTAINER_TYPE_PROPS.length; i++) {
            if (containerType.equals(CONTAINER_NAMES[i])) {
                return CONTAINER_TYPE_PROPS[i];
            }
        }

        Log.severe(MessageKey.UNSUPP_COMPARTMENT_TYPE);

        return 0;
    }

    private String getTypeString (int propFlag) {
        for (int i = 0; i < CONTAINER_TYPE_PROPS.length; i++) {
            if ((CONTAINER_TYPE_PROPS[i] & propFlag) != 0) {
                return CONTAINER_NAMES[i];
            }
        }

        return "Unknown type!";
    }

    public Workload getWorkload() {
        return realWorkload;
    }

    public String getWorkloadName()
    {
        return realWorkload.getName();
    }

    public String getWorkloadPolicy()
    {
        // A policy chosen in the editor but not yet applied takes precedence over the one attached
        // to the workload.
        if (newPolicyName != null) {
            return newPolicyName;
        }

        // An empty string means no policy; setWorkloadPolicy clears before attaching, which keeps
        // the count at one or fewer.
        PolicyDescriptor pds[] = realWorkload.getPolicyDescriptors();
        if (pds.length == 0) {
            return "";
        }

        // at most one policy is expected here
        assert (pds.length <= 1);

        return pds[0].getName();
    }

    public String getWorkloadTableRowID()
    {
        return workloadTableRowID;
    }

    public boolean isAssigned()
    {
        return isSet(PROP_ASSIGNED);
    }

    public boolean isDefault()
    {
        return isSet(PROP_DEFAULT);
    }

    public boolean isNewCompartment() {
        return getCd().getID() < 0;
    }

    public boolean isMarkedForRemove()
    {
        return isSet(PROP_REMOVE);
    }

    public boolean isMarkedForDelete()
    {
        return isSet(PROP_DELETE);
    }

    public boolean isMarkedforTypeChange()
    {
        return isSet(PROP_TYPE_CHANGE);
    }

    public boolean isNewWorkload()
    {
        return isSet(PROP_NEW_WORKLOAD);
    }

    public boolean isRenamed()
    {
        return isSet(PROP_RENAMED);
    }

    public boolean isSecondary()
    {
        return isSet(PROP_SECONDARY);
    }

    public boolean isRemovable()
    {
        return !isSet(PROP_NOT_REMOVABLE);
    }

    private boolean isSet (int prop)
    {
        return ( ((1 << prop) & workloadProperties) != 0);
    }

    private void set(int prop)
    {
        assert(prop != 0);
        workloadProperties |= (1 << prop);
    }

    private void clear(int prop)
    {
        workloadProperties &= ~ (1 << prop);
    }

    public void markForRemoval()
    {
        set(PROP_REMOVE);
    }

    public void markForDeletion()
    {
        set(PROP_DELETE);
    }

    /**
     * Clearing cd first forces enableType to adopt the new container and, for a default row,
     * re-pick its workload; flags for types seen before stay set.
     */
    public void setCd(ContainerDescriptor cd) {
        this.cd = null;
        enableType(cd);
    }

    public void setDefault()
    {
        set(PROP_DEFAULT);
    }

    public void setSecondary() {
        set(PROP_SECONDARY);
    }

    public void setRemovable(boolean removable) {
        if (!removable) {
            set(PROP_NOT_REMOVABLE);
        } else {
            clear(PROP_NOT_REMOVABLE);
        }
    }

    /**
     * A null or unchanged name is ignored. Default, hpvm and unsaved workloads are only marked
     * renamed; otherwise the row counts as assigned to another, existing workload and loses its
     * new flag.
     */
    public void setName(String name)
    {
        if ((name == null) || (name.equals(getName())))   // unmodified?
        {
            return;
        }
        if (isDefault() || isHpvm() || isNewWorkload()) {  // default or hpvm or unsaved?
            set(PROP_RENAMED);
        } else {
            set(PROP_ASSIGNED);
            setNewWorkload(false);
        }
        realWorkload.rename(name);
    }

    public void setNewWorkload(boolean newWorkload)
    {
        if(newWorkload)
        {
            set(PROP_NEW_WORKLOAD);
        }
        else
        {
            clear(PROP_NEW_WORKLOAD);
        }
    }

    public void setPolicyName(String policy) {
        newPolicyName = policy;
    }

    public void setRowID(String rowID)
    {
        workloadTableRowID = rowID;
    }

    private void setType() {
        set(getTypeFlag(cd.getType()));
    }

    /**
     * Only containers that already exist (ID 0 or more) get the type-change flag; a container not
     * yet stored can just be swapped.
     */
    public void setTypeChange(String type)
    {
        if(type.equals(getCompartmentType()))
        {
            return;
        }

        if (cd.getID() >= 0) {
            set(PROP_TYPE_CHANGE);
        }

        Iterator iter = potentialCds.iterator();
        while (iter.hasNext()) {
            ContainerDescriptor element = (ContainerDescriptor) iter.next();

            if (type.equals(element.getType())) {
                // The generated name of the old container is captured before switching; after the
                // switch it is compared with the current name, so only a name the user never
                // edited is replaced with the new container's generated name.
                String oldDfltName = UiUtils.getWkldName(cd);

                setWorkloadType(element);

                if (getName().equals(oldDfltName)) {
                    setName( UiUtils.getWkldName(cd) );
                }
                return ;
            }
        }

        // Reached only when no candidate has the requested type.
        assert (false);
    }

    /**
     * Candidates of the current type other than the current container itself, compared by
     * reference.
     */
    public ArrayList getSecondaryCds() {
        ArrayList secondaryCds = new ArrayList();

        Iterator iter = potentialCds.iterator();
        while (iter.hasNext()) {
            ContainerDescriptor element = (ContainerDescriptor)iter.next();
            if (element != cd && getCompartmentType().equals(element.getType())) {
                secondaryCds.add(element);
            }
        }

        return secondaryCds;
    }

    /**
     * Requires a current container, which it links to the new workload.
     */
    public void setWorkload(Workload wkld) {
        realWorkload = wkld;
        getCd().link(wkld);
    }

    public void setWorkloadName(String workloadName)
    {
        realWorkload.rename(workloadName);
    }

    public void setWorkloadPolicy(PolicyDescriptor pd)
    {
        realWorkload.clearPolicy();
        realWorkload.attachPolicy(pd);
    }

    public boolean supportHpvm()
    {
        return isSet(PROP_HPVM);
    }

    public boolean supportsFss()
    {
        return isSet(PROP_FSS);
    }

    public boolean supportsNpar()
    {
        return isSet(PROP_NPAR);
    }

    public boolean supportsPset()
    {
        return isSet(PROP_PSET);
    }

    public boolean supportsServer()
    {
        return isSet(PROP_SERVER);
    }

    public boolean supportsVpar()
    {
        return isSet(PROP_VPAR);
    }

    public boolean supportsTiCAP()
        {
        return getCd().isTicapSupported();

        }

    /**
     * A null cd gets a new container made from the current one; a null workload is loaded by the
     * container's workload ID, and a lookup failure or missing result falls back to a blank
     * workload. The new row starts with no container, so enableType adopts cd as its first.
     */
    private UiWorkload initSecondaryWorkload(Workload workload, ContainerDescriptor cd) {
        boolean newCd = false;

        if (cd == null) {
            cd = SrdEditor.addContainer(getCd());
            newCd = true;
        }

        if (workload == null) {
            try {
                workload = ConfigMediator.getWkld(cd.getWkldID());
            } catch (ConfigException ignored) {
            }

            if (workload == null) {
                workload = new Workload("");
            }
        }

        UiWorkload secondaryUiWorkload = new UiWorkload(workload, null);
        // Marked secondary before returning, so addPotentialWorkload and getWorkloads assert
        // against it.
        secondaryUiWorkload.setSecondary();
        secondaryUiWorkload.enableType(cd);

        return secondaryUiWorkload;
    }

    /**
     * First makes one secondary row per extra candidate of the current type, each bound to the
     * workload its container already names. Then, for sub-OS types other than hpvm, every listed
     * workload that is not whole-OS, "other" or a VM guest gets a row on a newly made container.
     */
    public ArrayList generateSecondaryUiWorkloads() {
        ArrayList newWorkloads = new ArrayList();

        // create required compartments/workloads for valid secondary types

        ArrayList secondaryCds = getSecondaryCds();

        for (int j = 0; j < secondaryCds.size(); j++) {
            ContainerDescriptor cd = (ContainerDescriptor)secondaryCds.get(j);
            newWorkloads.add(initSecondaryWorkload(null, cd));
        }

        Iterator iter = workloadList.iterator();
        while (iter.hasNext()) {
            Workload w = (Workload)iter.next();

            if (ContainerTypes.isSubOS(getCompartmentType()) &&
                !w.isWholeOS() &&
                !w.isOther() &&
                !w.isVMGuest() &&
                !"hpvm".equals(getCompartmentType())) {
                
                newWorkloads.add(initSecondaryWorkload(w, null));
            }
        }

        return newWorkloads;
    }

    public boolean isHpvm() {
        if (getCd().getType().equals("hpvm")) {
            return true;
        } else {
            return false;
        }
    }

    public Collection getPotentialCds() {
        return potentialCds;
    }

    /**
     * Returns a shallow copy of the candidates, plus the unmanageable whole-OS container when one
     * is set, so adding it leaves potentialCds unchanged.
     */
    public Collection getDiagnosticCds() {
        ArrayList allCds = (ArrayList)potentialCds.clone(); 

        if (unmanagableWholeOsCD != null) {
            allCds.add(unmanagableWholeOsCD);
        }

        return allCds;
    }

    private ContainerDescriptor getUnmanagableWholeOsCD() {
        return unmanagableWholeOsCD;
    }

    public void setUnmanageableWholeOsCD(ContainerDescriptor newUnmanagableWholeOsCD) {
        this.unmanagableWholeOsCD = newUnmanagableWholeOsCD;
    }
}
