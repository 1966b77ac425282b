/*
 * Edits a resource domain descriptor together with the ordered list of workload rows shown for it,
 * and saves and deploys the result through ConfigMediator. The constructor and initializeRdd build
 * rows from the descriptor's containers, with whole-OS or default rows first and other
 * compartments after their host's row. rediscover then refreshes those rows from live hosts, and
 * augmentSrd adds hosts and may swap in an existing family descriptor to join. Each edit (add,
 * remove, import, manage, type change) changes the rows or the pending-removal list and then calls
 * updateCompartmentSizes, which runs saveUsingSession as a dry run on a clone to recompute sizes.
 * save runs the same routine inside an edit session and leaves its errors and warnings in
 * collections that callers read after a SaveFailedException.
 */
package com.hp.gwlm.ui.configure;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.UnmanageableHostsException;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.UnmanageableHosts;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.ui.res.GuiMessageKey;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.rmi.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.logging.Level;

public class SrdEditor {

    /**
     * filterStoppedVMs leaves every stopped "hpvm" container of a new domain's host unmanaged once
     * their count reaches this value. With 12 stopped containers all 12 go to unmanagedContainers;
     * with 9 none do.
     */
    private static final int STOPPED_HPVM_REMOVE_THRESHOLD = 10;

    /**
     * deploySrd recognizes only "Deployed" and "Undeployed" here. It logs any other value and
     * treats it as undeployed.
     */
    private String state;
    /**
     * Containers found on managed hosts but not shown as rows, keyed by unique id string.
     * manageContainer turns one back into a row, and updateSecondaryWorkloads skips any container
     * listed here.
     */
    private HashMap unmanagedContainers = new HashMap();
    /**
     * Rows in display order. Each default or whole-OS row is directly followed by its secondary
     * rows, and removeSecondaryWorkloads relies on that adjacency.
     */
    private WorkloadArray wklds;
                                                // Include workloads to be removed
    private WorkloadArray wkldsToRemove = new WorkloadArray( 0 );
    /**
     * Replaced when findJoinableRdd joins a family descriptor and after a successful save.
     * saveUsingSession only ever changes a clone of it.
     */
    private ResourceDomainDescriptor rdd;

    /**
     * Filled by saveUsingSession and save for the caller to read. clearMessages swaps in fresh
     * lists at the start of each save, and save may turn this one into a LinkedHashSet.
     */
    private Collection warnings = new ArrayList();
    private Collection errors = new ArrayList();

    /**
     * Set by setName only when the name actually changes. checkSRDName then checks the new name
     * against other descriptors, and saveUsingSession renames the descriptor in the repository
     * before saving.
     */
    private boolean isRenamed = false;

    /**
     * Shared by all editors. Each temporary id takes the next value, so two ids built from the
     * same timestamp still differ.
     */
    private static int uniqueCounter;
    /**
     * timestamp -- used to build temporary container ids.
     */
    private static long timestamp = System.currentTimeMillis();
    /**
     * Kept so that reloadImportedWorkloads can import the same selection again after a compartment
     * type change.
     */
    private Collection workloadsToBeManaged;

    /**
     * Set when a save fails with SRD_NOT_DEPLOYED and cleared at the start of each save. Reported
     * by enableForceDeploy.
     */
    private boolean displayForceOption = false;
    /**
     * Makes saveUsingSession use forceUndeploy and redeploy even an already deployed descriptor.
     */
    private boolean useForcedDeploy    = false; 
    
    /**
     * CPU size of the descriptor, formatted with the pattern "#.##". It is refreshed after each
     * size recomputation.
     */
    private String srdSize;

    /**
     * Tree from the most recent discovery. It supplies the ancestor descriptors attached before
     * saving and the interval chosen for a new domain.
     */
    private MultiwayTree [] discoTree;

    /**
     * A null descriptor, or one with id -1, counts as new. It is replaced by a fresh descriptor in
     * "Advisory" mode with target state "Deployed". Otherwise the stored status becomes the target
     * state.
     */
    public SrdEditor( ResourceDomainDescriptor existingRdd ) throws GwlmException 
    {
        rdd = existingRdd;
        if( isNewSrd( ) ) {
            rdd = new ResourceDomainDescriptor();
            rdd.setMode( "Advisory" );
            setState( "Deployed" );
        } else {
            setState( rdd.getStatus() );
        }
        initializeRdd( true );
    }

    /* Called at creation time and after joining an existing SRD. */
    public void initializeRdd( boolean rediscover ) throws GwlmException {
        // Returns early and builds no rows when rdd is null.
        if( rdd == null )
            return;
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        // Rows are rebuilt from scratch, so earlier rows are dropped when this runs again after a
        // join.
        wklds = new WorkloadArray( cds.length );

        // Adding default compartments to WorkloadArray
        for( int i = 0; i < cds.length; i++ ) {
            // Whole-OS and default rows are added first because adding any other compartment looks
            // up its host's row and asserts that it exists.
            if( ContainerTypes.isWholeOS( cds[i].getType() ) || cds[i].isDefault() )
                wklds.addWorkload( cds[i] );
        }
        // Adding non-default compartments to WorkloadArray
        for( int i = 0; i < cds.length; i++ ) {
            if( ! ContainerTypes.isWholeOS( cds[i].getType() )
                && ! cds[i].isDefault() )
            {
                // Existing "hpvm" containers start out stopped. rediscover then overwrites the
                // flag with the discovered value, so without rediscovery they stay stopped and
                // removeWorkload accepts them.
                if ("hpvm".equals (cds[i].getType ()))
                    cds [i].setStopped (true);

                wklds.addWorkload( cds[i] );
            }
        }
        
        // don't discover after import
        try {
            // findJoinableRdd passes false, so a joined descriptor is loaded without a second
            // discovery.
            if (rediscover)
                rediscover();
        } catch( GwlmException e ) {
            Log.warning( MessageKey.SRDEDIT_COMPARTMENT_ATTR_DISCO_FAILED, 
                    new Object[] { e } );
            // An RDD that needs ancestor descriptors cannot be used without rediscovery.
            boolean ticapByPolicy = wklds.isTicapByPolicyInUse( );
            // A discovery failure is only logged unless the descriptor needs ancestor descriptors,
            // which only discovery can supply. In that case the failure aborts initialization.
            if( rdd.needsAncestors( ticapByPolicy ) ) {
                throw new GwlmException( MessageKey.VSE_ANCESTORS_UNAVAILABLE, 
                        new Object[] { rdd.getName(), e.getMessage() } );
            }
        }
        srdSize = Utils.customFormat( "#.##", rdd.getSize().get( "CPU" ) );
        // Read access check over the hosts of all rows, including rows pending removal.
        verifyAccess( false );
    }

    /* This method is called after initialization to augment the SRD with
       workloads on newly selected nodes. It also creates a name for a new
       SRD if necessary. */
    public void augmentSrd( Collection newHostList, boolean joinSrd ) throws 
        GwlmException, UnmanageableHostsException 
    {

        // The type and parent of the first existing container restrict discovery to compartments
        // that match the domain. For a new, empty domain both stay null.
        UiWorkloadDiscovery discovery = new UiWorkloadDiscovery();
        String defaultName = null;
        String currentType = null;
        String parentId = null;
        if( rdd != null ) {
            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            if( cds.length > 0 ) {
                currentType = cds[0].getType();
                parentId = cds[0].getParentId();
            }
        }

        // From here on the returned collection stands in for the host list the caller passed.
        newHostList = discovery.discover( newHostList, rdd.getAllHosts(), 
                currentType, parentId );
        discoTree = discovery.getDiscoTree();

        // Joining is tried only for a new domain. A successful join replaces rdd and its rows, so
        // discovery is repeated with the joined domain's type, parent and hosts.
        if( isNewSrd() && joinSrd ) {
            if( findJoinableRdd( newHostList, discovery ) ) {
                // after joining an SRD, set the right parameters
                // and re-run discovery.
                ContainerDescriptor[] cdss = rdd.getContainerDescriptors();
                if( cdss.length > 0 ) {
                    currentType = cdss[0].getType();
                    parentId = cdss[0].getParentId();
                }
                newHostList = discovery.discover( newHostList, rdd.getAllHosts(), 
                            currentType, parentId );
                discoTree = discovery.getDiscoTree();
            }
        }
        
        UnmanageableHosts hostInfo = new UnmanageableHosts();

        Iterator iter = newHostList.iterator();
        while( iter.hasNext() ) {
            String hostname = (String) iter.next();
            // The first host name is kept so that an unnamed domain can be named after it.
            if( defaultName == null )
                defaultName = hostname;

            UiWorkload discoveredWorkload = null;

            try {
                discoveredWorkload = discovery.getUIWorkload( hostname, false );
            } catch( UiWorkloadDiscovery.CompartmentManagedException e ) {
                hostInfo.addHost( hostname, e );
                continue;
            }

            // If this is a new SRD and discovery resulted in a large number of STOPPED VM compartments,
            // leave them unmanaged.
            wklds.filterStoppedVMs( discoveredWorkload );

            // The host row is added first, then its secondary rows are generated directly after
            // it.
            wklds.add( discoveredWorkload );
            wklds.updateSecondaryWorkloads( discoveredWorkload );

            Collection potentialCds = discoveredWorkload.getPotentialCds();
            Iterator iterator = potentialCds.iterator();
            // Each potential container either refreshes a matching existing row or, if it is a new
            // "hpvm" one, is registered as unmanaged.
            while( iterator.hasNext() ) {
                ContainerDescriptor cd = (ContainerDescriptor) iterator.next();
                updateCd( cd );
            }
        }

        if( hostInfo.getHostCount() > 0 )
            throw new UnmanageableHostsException( MessageKey.UNMANAGEABLE_HOSTS, 
                hostInfo );
        
        // Sizes are recomputed without reporting resource exhaustion.
        updateCompartmentSizes( false );

        if( getName().length() == 0 )
            rdd.rename( UiUtils.getSRDName( defaultName ) );

        // Only a new domain gets an interval derived from the discovery tree. An existing one
        // keeps its own.
        if( isNewSrd() ) {
            UiUtils.IntervalAnalyzer ia = new UiUtils.IntervalAnalyzer( discoTree );
            rdd.setInterval( ia.getResourceInterval() );
        }
        
        verifyAccess( false );
    }

    /* This method looks for an existing VPAR/NPAR SRD to join. We
       have to do discovery of all hosts before this routine can be called. */
    private boolean findJoinableRdd( Collection newHostList, 
        UiWorkloadDiscovery discovery ) throws GwlmException 
    {
        Iterator iter = newHostList.iterator();
        while( iter.hasNext() ) {
            String hostname = (String) iter.next();

            UiWorkload discoveredWorkload = null;
            try {
                // Hosts that are already managed are skipped silently here; augmentSrd reports
                // them afterwards.
                discoveredWorkload = discovery.getUIWorkload( hostname, false );
            } catch( UiWorkloadDiscovery.CompartmentManagedException e ) {
                continue;
            }

            Collection potenCdsList = discoveredWorkload.getPotentialCds();
            Iterator cdIter = potenCdsList.iterator();
            while( cdIter.hasNext() ) {
                ContainerDescriptor potenCd = (ContainerDescriptor) cdIter.next();
                // Only "vpar" and "npar" containers can identify an existing family descriptor.
                if( !potenCd.getType().equals( "vpar" ) &&
                    !potenCd.getType().equals( "npar" ) )
                    continue;
                ResourceDomainDescriptor[] matchingRdds = ConfigMediator
                        .findFamilyRDD( potenCd );
                if( matchingRdds != null && matchingRdds.length > 0 ) {
                    // The first matching descriptor wins. It takes over as rdd, its status becomes
                    // the target state, and the search stops.
                    rdd = matchingRdds[0];
                    setState( rdd.getStatus() );

                    // Rebuild the workloads from the joined SRD without rediscovery.
                    initializeRdd( false );

                    return true;
                }
            }
        }

        return false;
    }

    // Redo discovery for the set of nodes we were previously managing.
    public void rediscover() throws GwlmException {
        // A new domain has no previously managed hosts, so there is nothing to refresh.
        if( isNewSrd() )
            return;

        UiWorkloadDiscovery discovery = new UiWorkloadDiscovery();

        String[] hosts = rdd.getAllHosts();
        Collection hostList = Arrays.asList( hosts );
        // Discover all hosts without restricting the compartment type or parent.
        hostList = discovery.discover( hostList, new String[0], null, null );

        discoTree = discovery.getDiscoTree();

        Iterator iter = hostList.iterator();
        while( iter.hasNext() ) {
            String hostname = (String) iter.next();
            // Passing true here, unlike in augmentSrd, and no CompartmentManagedException is
            // caught around the call.
            UiWorkload discoveredWorkload = discovery.getUIWorkload( hostname, true );

            Collection potentialCds = discoveredWorkload.getPotentialCds();
            Iterator iterator = potentialCds.iterator();
            while( iterator.hasNext() ) {
                ContainerDescriptor cd = (ContainerDescriptor) iterator.next();
                updateCd( cd );
            }
        }
        // Sizes are recomputed without reporting resource exhaustion.
        updateCompartmentSizes( false );
    }

    /* After rediscovery, refresh known compartments and register
       newly found ones */
    private void updateCd( ContainerDescriptor cd ) throws 
        ConfigException 
    {

        Iterator iter = wklds.iterator();
        while( iter.hasNext() ) {
            UiWorkload w = (UiWorkload) iter.next();

            // Only rows on the same host are searched. The first row whose potential containers
            // include the discovered one gets refreshed.
            if( !w.getCd().getHostName().equals( cd.getHostName() ) )
                continue;
            ContainerDescriptor originalCd = w.findCd( cd );

            // The existing descriptor object is kept so its id and links survive. Only the
            // discovered flags and diagnostics are copied over.
            if( originalCd != null ) {
                // Keep the original descriptor and refresh only its discovered state.
                originalCd.setStopped( cd.isStopped() );
                originalCd.setTicapSupported( cd.isTicapSupported() );
                originalCd.setIcapSupported( cd.isIcapSupported() );
                originalCd.setDiagnostics( cd.getDiagnostics() );
                generateChangedStateDiagnostics( cd, w, originalCd );
                return;
            }
        }

        // A compartment not previously known on this host: enable its type
        // on the host's workload.
        UiWorkload w = wklds.findWorkload( cd.getHostName() );
        // A container of a type the host row does not currently use enables that type on the host
        // row.
        if( w != null && !w.getCompartmentType().equals( cd.getType() ) )
            w.enableType( cd );

        // New HPVM compartments get a temporary id and start out unmanaged.
        if( cd.getType().equals( "hpvm" ) && !cd.isDefault() ) {
            // A new "hpvm" container needs a temporary id before it can be filed under its unique
            // id string as unmanaged.
            assignContainerId( cd );
            assert cd.getID() != -1;
            unmanagedContainers.put( cd.getUniqueIdString(), cd );
        }
    }

    // For an existing deployed SRD, flag a changed parent of a compartment of the same type;
    // other changes in state like stopped/started, TiCAP support, etc., don't get flagged.
    private void generateChangedStateDiagnostics( ContainerDescriptor newCd, UiWorkload w,
        ContainerDescriptor originalCd ) throws ConfigException 
    {
        // Only an existing, deployed domain is checked. Descriptors of a different type are left
        // alone too.
        if( isNewSrd() || !rdd.isDeployed() ) {
            return;
        }
        if( !originalCd.getType().equals( newCd.getType() ) ) {
            return;
        }
        // A changed parent adds a SEVERE diagnostic naming the type, the workload, and the old and
        // new parent ids. A container moved from parent P1 to P2 yields one such diagnostic.
        if( !originalCd.getParentId().equals( newCd.getParentId() ) ) {
            originalCd.addDiagnostic( new Diagnostic( Level.SEVERE, 
                MessageKey.SRDEDIT_PARENT_CHANGED, 
                new Object[]{ originalCd.getType(), w.getName(), originalCd
                .getParentId(), newCd.getParentId() } ) );
        }
    }

    /* Add a copy of an existing container descriptor */
    public static ContainerDescriptor addContainer( ContainerDescriptor exampleCd ) {
        BasicResource br = exampleCd.getGranularity();
        String cdType = exampleCd.getType();
        // The copy takes granularity, maximum, host, type and parent from the example, with id -1
        // so that assignContainerId later gives it a temporary id.
        ContainerDescriptor newCd = new ContainerDescriptor( br, exampleCd.getMaximum(), 
                ContainerTypes.getGranularity( cdType ), br, -1, "", exampleCd
                .getHostName(), cdType, null, 0, exampleCd.getParentId(), false, null );
        // The copy supports iCAP and TiCAP exactly when the example does.
        newCd.setIcapSupported( exampleCd.isIcapSupported() );
        newCd.setTicapSupported( exampleCd.isTicapSupported() );

        return newCd;
    }

    public Collection getWarnings() {
        return warnings;
    }

    public Collection getErrors() {
        return errors;
    }

    public String getMode() {
        return rdd.getMode();
    }

    public String getState() {
        return state;
    }

    public long getInterval( ) {
        // The descriptor stores milliseconds and the UI shows seconds, truncated: 15000 gives 15
        // and 1500 gives 1.
        return rdd.getInterval( ) / 1000;
    }

    public void setInterval( long interval ) {
        // Seconds from the UI are stored as milliseconds: 15 becomes 15000.
        rdd.setInterval( interval * 1000 );
    }

    public void setMode( String newMode ) {
        rdd.setMode( newMode );
    }

    private Workload getWorkload( int idx ) {
        return wklds.getWorkload( idx );
    }

    public void attachPolicy( int idx, String policy ) throws ConfigException, 
        GwlmException 
    {
        // "-1" means no policy was chosen. The policy is cleared and the method then throws, so
        // the row is left without a policy.
        if( policy.equals( "-1" ) ) {
            // clear the workload's policy
            getWorkload( idx ).clearPolicy();
            throw new GwlmException( MessageKey.WKLD_MUST_HAVE_POLICY );
        }

        PolicyDescriptor pd = ConfigMediator.getPD( policy );
        // An unknown policy name throws before anything is cleared, so the old policy stays.
        if( pd == null )
            throw new GwlmException( MessageKey.POLICY_NAME_NONEXIST, 
                new Object[] { policy } );

        // only allow 1 policy to be attached
        getWorkload( idx ).clearPolicy();
        getWorkload( idx ).attachPolicy( pd );
    }

    /**
     * The name must first be a legal identifier. A new domain may not reuse any existing name, and
     * a renamed one may not take a name held by a descriptor with a different id. An unrenamed
     * existing domain skips the uniqueness check.
     */
    public void checkSRDName() throws ConfigException, GwlmException {
        String checkResult = null;
        if( ( checkResult = Utils.checkLegalIdentifier( getName() ) ) != null )
            throw new GwlmException( MessageKey.GUI_ILLEGAL_NAME, 
                new Object[] { "SRD", checkResult } );
        if( isNewSrd() ) {
            // make sure SRD name is unique
            if( ConfigMediator.getRDD( getName() ) != null )
                throw new GwlmException( MessageKey.INITCONFIG_SRD_NAME_EXIST, 
                    new Object[] { getName() } );
        } else if( isRenamedSrd() ) {
            // check if new name is same as one of name of other SRDs
            ResourceDomainDescriptor existingSRD = ConfigMediator.getRDD( getName() );
            if( existingSRD != null && rdd.getID() != existingSRD.getID() ) {
                throw new GwlmException( MessageKey.INITCONFIG_SRD_NAME_EXIST, 
                    new Object[] { getName() } );
            }
        }
    }

    private boolean isRenamedSrd() {
        return isRenamed;
    }

    /**
     * Collects every naming problem of all rows into one message, each entry followed by a
     * non-breaking space, and throws once at the end.
     */
    public void checkWkldNames() throws ConfigException, GwlmException {
        String nbsp = "\u00A0";
        StringBuffer errmsg = new StringBuffer();
        HashMap wlkdNameMap = new HashMap();
        Integer wlkdNameCountMapValue = null;

        for( int i = 0; wklds != null && i < wklds.size(); i++ ) {
            UiWorkload uiWorkload = wklds.getUiWorkload( i );
            Workload wkld = uiWorkload.getWorkload();
            String wName = wkld.getName();
            String checkResult = null;

            // if wkld name is blank...
            if( !uiWorkload.isNewWorkload() && wName.length() == 0 ) {
                // append error msg to perform action
                errmsg.append( new StringBuffer().append( Utils.getMessageText( 
                    MessageKey.SRDEDIT_SELECT_WORKLOAD, null ) ).append( nbsp )
                    .toString() );
            }
            else {
                // check whether this names being used before
                int wlkdNameCount = 0;
                // Counts uses of each name. For rows named "a", "a", "a", the duplicate is
                // reported at the second row (count 1) and skipped at the third (count 2).
                wlkdNameCountMapValue = (Integer) wlkdNameMap.get( wName );
                if( wlkdNameCountMapValue != null ) {
                    wlkdNameCount = wlkdNameCountMapValue.intValue();
                    // report a duplicated name only once
                    if( wlkdNameCount == 1 )
                        errmsg.append( Utils.getMessageText( 
                            MessageKey.INITCONFIG_WKLD_NAME_USED, new Object[] { 
                                wName, getName() } ) ).append( nbsp );
                }
                wlkdNameMap.put( wName, new Integer( ++wlkdNameCount ) );

                // After the increment, the count is 1 only at a name's first use, so an illegal
                // name is reported once however often it repeats.
                if( ( checkResult = Utils.checkLegalIdentifier( wName ) ) != null ) {
                    // report an illegal name only once
                    if( wlkdNameCount <= 1 )
                        errmsg.append( Utils.getMessageText( 
                            MessageKey.GUI_ILLEGAL_NAME, new Object[] { "workload",
                                checkResult } ) ).append( nbsp );
                }
                else {
                    // make sure workload name is unique
                    if( uiWorkload.isNewWorkload() || uiWorkload.isRenamed() ) {
                        // Only new or renamed rows are checked against the repository. A match
                        // with a different id is a clash.
                        Workload matchingWkld = ConfigMediator.getWkld( wName );
                        long id = wkld.getID();
                        if( matchingWkld != null && id != matchingWkld.getID() )
                            errmsg.append( Utils.getMessageText( 
                                MessageKey.INITCONFIG_WKLD_NAME_EXIST, new Object[] { 
		                wName, getName() } ) ).append( nbsp );
                        }
                    }
                }
            }

        // if got error msg, throw exception
        if( errmsg.length() != 0 )
            throw new GwlmException( MessageKey.GUI_TEMPLATE_EXCEPTION, new Object []
                    { errmsg.toString() } );
    }
    
    
    /**
     * Builds the resulting descriptor on a clone of rdd. With save false it is a dry run that
     * touches neither the repository nor this.rdd, and callers pass session 0. With save true it
     * writes workloads, the descriptor and its deployment state in session sid. Failed saves
     * record messages in errors and warnings and return the unchanged this.rdd. The ancestor
     * descriptors are attached twice because containers are added between the two steps.
     */
    private ResourceDomainDescriptor saveUsingSession( long sid, boolean save )
        throws GwlmException 
    {
        // This local rdd shadows the field, so every change below goes to the clone until a save
        // succeeds.
        ResourceDomainDescriptor rdd = (ResourceDomainDescriptor )this.rdd.clone();

        // Remove the containers before modifying or removing the corresponding workloads.
        if( !wkldsToRemove.isEmpty() ) {
            // Containers of rows pending removal leave the clone before any workload is modified.
            // The repository workloads are only deleted when saving and marked for deletion, and
            // each deletion is checked first by validateWorkloadDelete.
            ContainerDescriptor[] cds = new ContainerDescriptor[wkldsToRemove.size()];
            String workloads = "";
            for( int i = 0; i < wkldsToRemove.size(); i++ ) {
                UiWorkload w = wkldsToRemove.getUiWorkload( i );
                cds[i] = w.getCd();

                if( workloads.length() > 0 )
                    workloads = workloads + " ";
                workloads = workloads + w.getWorkloadName();
            }

            try {
                // On failure, the workload names are listed separated by spaces, such as "web db".
                rdd.removeContainers( cds );
            } catch( Exception ex ) {
                throw new GwlmException( MessageKey.RMWKLD_UNABLE_REMOVE_WKLD, 
                    new Object[] { workloads, UiUtils.getMessage( ex ) } );
            }

            for( int i = 0; i < wkldsToRemove.size(); i++ ) {
                UiWorkload w = wkldsToRemove.getUiWorkload( i );
                if( save && w.isMarkedForDelete() ) {
                    Workload wkld = w.getWorkload();

                    validateWorkloadDelete( wkld );
                    ConfigMediator.remove( wkld, sid );
                }
            }
        }

        // attach workloads already assigned to containers
        Workload[] wkldsToSave = wklds.toWorkloadArray();
        // attach the ancestor descriptors needed by the policies
        boolean ticapByPolicy = wklds.isTicapByPolicyInUse( );
        // NodeException passes through unchanged. Any other failure becomes SRDEDIT_DISCO_ERR with
        // the domain's hosts joined by spaces, such as "h1 h2".
        try {
            UiUtils.attachAncestorDescriptors( discoTree, rdd, ticapByPolicy );
        } catch( NodeException e ) {
            throw e;
        } catch( Exception e ) {
            String[] allHosts = rdd.getAllHosts();
            String allHostsStr = new String();
            for( int i = 0; i < allHosts.length; i++ ) {
                if( allHostsStr.length() > 0 ) {
                    allHostsStr = allHostsStr + " ";
                }
                allHostsStr = allHostsStr + allHosts[i];
            }

            throw new GwlmException( MessageKey.SRDEDIT_DISCO_ERR, 
                new Object[] { UiUtils.getMessage( e ), allHostsStr } );
        }

        // Entries of wkldsToSave share indexes with wklds, so each save pass and link pass pairs
        // row i with entry i.
        if( save ) {
            for( int i = 0; wklds != null && i < wklds.size(); i++ ) {
                UiWorkload w = wklds.getUiWorkload( i );
                // Assigned rows are swapped for the repository workload of the same name. A
                // missing one aborts the save.
                if( w.isAssigned() ) {
                    Workload assigned = ConfigMediator.getWkld( w.getName() );
                    if( assigned == null )
                        throw new GwlmException( 
                            MessageKey.SRDEDIT_NO_SUCH_WORKLOAD, 
                            new Object[] { w.getName() } );
                    w.setWorkload( assigned );
                }

                // A pending policy of "-1" makes attachPolicy throw, which aborts the save.
                if( w.getNewPolicy() != null )
                    attachPolicy( i, w.getNewPolicy() );

                //update wkldsToSave so that it reflects attached resource management policy
                wkldsToSave[i] = (Workload) w.getWorkload().clone();

                // New workloads are saved with saveAs. Existing ones are renamed first if needed
                // and then saved with saveOnly.
                try {
                    if( w.isNewWorkload() ) {
                        ConfigMediator.saveAs( wkldsToSave[i], sid );
                    } else {
                        if( w.isRenamed() )
                            ConfigMediator.rename( wkldsToSave[i], w.getName(), sid );
                        ConfigMediator.saveOnly( wkldsToSave[i], sid );
                    }
                } catch( Exception ex ) {
                    throw new GwlmException( 
                        MessageKey.INITCONFIG_UNABLE_SAVE_WKLD, 
                        new Object[] { getWorkload( i ).getName(), getName(),
                            UiUtils.getMessage( ex ) } );
                }
            }

            // Containers are linked only after every workload has been saved. A container the
            // clone does not hold is linked through the row's own descriptor.
            for( int i = 0; wklds != null && i < wklds.size(); i++ ) {
                UiWorkload w = wklds.getUiWorkload( i );
                if( w.isMarkedforTypeChange() ) {
                    replaceContainers( w, rdd );
                }

                try {
                    ContainerDescriptor updateCD = rdd.getContainerDescriptor( w
                            .getCd() );
                    // A container not found in the RDD is linked directly.
                    if( updateCD == null )
                        updateCD = w.getCd();
                    updateCD.link( wkldsToSave[i] );
                } catch( IllegalArgumentException e ) {
                    throw new GwlmException( MessageKey.SRDEDIT_BUGCHECK, 
                        new Object[] { e.getMessage() } );
                }
            }
        } else {
            // The dry run only applies pending type changes; it neither saves nor links workloads.
            for( int i = 0; wklds != null && i < wklds.size(); i++ ) {
                UiWorkload w = wklds.getUiWorkload( i );
                if( w.isMarkedforTypeChange() ) {
                    replaceContainers( w, rdd );
                }
             }
        }

        // attach container descriptors for discovered cds (or ones w/ resizes)
        if( rdd.getID() == -1 ) { // build the srd
            // A new domain is built from the containers of default and non-removable rows, after
            // they receive ids. getNewCds leaves those rows out, so no container is added twice.
            ContainerDescriptor[] discoCds = wklds.getDiscoveredCds();
            addContainerIds( discoCds );

            rdd = new ResourceDomainDescriptor( rdd, discoCds, timestamp );
        }

        try {
            // attach container descriptors for added cds
            ContainerDescriptor[] newCds = wklds.getNewCds();
            // Containers of rows created during editing get ids and are then added to the clone.
            if( newCds.length > 0 ) {
                addContainerIds( newCds );
                rdd.addContainers( newCds );
            }
        } catch( Exception ex ) {
            throw new GwlmException( 
                MessageKey.ADDWKLD_UNABLE_ADD_CONTAINER, 
                new Object[] { UiUtils.getMessage( ex ) } );
        }

        /* Attach the ancestor descriptors again now that containers
           have been added. */
        try {
            // Ancestors are attached again so that the newly added containers are covered.
            UiUtils.attachAncestorDescriptors( discoTree, rdd, ticapByPolicy );
        } catch( NodeException e ) {
            throw e;
        } catch( Exception e ) {
            String[] allHosts = rdd.getAllHosts();
            String allHostsStr = new String();
            for( int i = 0; i < allHosts.length; i++ ) {
                if( allHostsStr.length() > 0 ) {
                    allHostsStr = allHostsStr + " ";
                }
                allHostsStr = allHostsStr + allHosts[i];
            }

            throw new GwlmException( MessageKey.SRDEDIT_DISCO_ERR, 
                new Object[] { UiUtils.getMessage( e ), allHostsStr } );
        }

        // remove unlinked cds
        ContainerDescriptor[] cds = wklds.getUnlinkedContainers( rdd );
        // Containers whose unique id string matches no row are removed from the clone.
        try {
            if( cds.length > 0 )
                rdd.removeContainers( cds );
        } catch( Exception ex ) {
            throw new GwlmException( MessageKey.SRDEDIT_REMOVE_FAILURE, 
                new Object[] { UiUtils.getMessage( ex ) } );
        }

        // save srd
        if( !save )
            return rdd;

        // After saving, the descriptor is reloaded by name so the returned value matches the
        // repository.
        try {
            if( !isNewSrd() ) {
                if( isRenamedSrd() )
                    ConfigMediator.rename( rdd, rdd.getName(), sid );
                ConfigMediator.save( rdd, sid );
            } else {
                ConfigMediator.saveAs( rdd, sid );
            }
                        
            rdd = ConfigMediator.getRDD( rdd.getName() );
        } catch( ValidationException ex ) {
            // Validation failures of the save itself end the method at once, without any deploy
            // step.
            errors.addAll( Arrays.asList( ex.getErrors() ) );
            warnings.addAll( Arrays.asList( ex.getWarnings() ) );

            return this.rdd;
        } catch( Exception ex ) {
            errors.add( Utils.getMessageText( MessageKey.INITCONFIG_UNABLE_SAVE_SRD, 
                new Object[] { getName(), UiUtils.getMessage( ex ) } ) );
        }

        // validate before deploying
        try {
            // Validation before deploying runs only when the target state is "Deployed".
            if( deploySrd() )
                ConfigMediator.validate( rdd, wkldsToSave );
        } catch( ValidationException ex ) {
            errors.addAll( Arrays.asList( ex.getErrors() ) );
            warnings.addAll( Arrays.asList( ex.getWarnings() ) );
        }

        if( !errors.isEmpty() ) {
            return this.rdd;
        }

        // deploy srd if necessary
        try {
            // Deployed with target "Undeployed" undeploys, or force-undeploys when forced.
            // Undeployed with target "Deployed" deploys. Deployed with target "Deployed" deploys
            // again only when forced.
            boolean isDeployed = rdd.isDeployed();

            // undeploy if no longer wanted; deploy if not yet deployed or forced
            if( isDeployed && !deploySrd() ) {
                if( useForcedDeploy )
                    ConfigMediator.forceUndeploy( rdd, sid );
                else
                    ConfigMediator.undeploy( rdd, sid );
            }
            if( !isDeployed || useForcedDeploy ) {
                if( deploySrd() ) {
                    ConfigMediator.deploy( rdd, sid );
                }
            }
        } catch( ValidationException ex ) {
            // handles errors/warnings of undeploy and deploy
            errors.addAll( Arrays.asList( ex.getErrors() ) );
            warnings.addAll( Arrays.asList( ex.getWarnings() ) );
        } catch( Exception ex ) {
            errors.add( Utils.getMessageText( 
                MessageKey.INITCONFIG_UNABLE_DEPLOY_SRD, new Object[] { getName(),
                    UiUtils.getMessage( ex ) } ) );
        }

        // On success the final validation adds its warnings, and a ValidationException at this
        // point is ignored.
        if( errors.isEmpty() && deploySrd() ) {
            try {
                warnings.addAll( Arrays.asList( ConfigMediator.validate( rdd,
                    wkldsToSave ) ) );
            } catch( ValidationException ex ) {
            }

            return rdd;
        }

        return this.rdd;
    }

    /**
     * Example: a row whose earlier containers in the clone held 1.0 and 0.5 CPU gets a container
     * sized at their sum, 1.5. Only potential containers with a non-negative id that the clone
     * actually holds are counted and detached.
     */
    private void replaceContainers( UiWorkload w, ResourceDomainDescriptor rdd ) {
        /* Detach the workload's previous containers from the RDD and attach its
           current container with their accumulated size. */
        Collection cds = w.getPotentialCds();
        BasicResource prevSize = new BasicResource();
        Iterator iter = cds.iterator();
        while( iter.hasNext() ) {
            ContainerDescriptor cd = (ContainerDescriptor) iter.next();
            if( ( cd.getID() >= 0 ) && 
                ( ( rdd.getContainerDescriptor( cd ) != null ) ) ) {
                prevSize = prevSize.sum( cd.getSize() );
                rdd.detachContainer( cd );
            }
        }
        w.getCd().updateSize( prevSize );
        rdd.attachContainer( w.getCd() );
    }

    /** Whether the SRD is to be deployed; an unknown state is logged and treated as undeployed.*/
    private boolean deploySrd() {
        if( state.equals( "Deployed" ) )
            return true;
        else if( state.equals( "Undeployed" ) )
            return false;
        
        Log.severe( MessageKey.SRDEDIT_INVALID_SRD_STATE, new Object[]{ getState() } );
        return false;
    }

    /**
     * Checks write access, then runs saveUsingSession in a new edit session. If any error was
     * recorded, the session is discarded and SaveFailedException is thrown; otherwise the session
     * is closed and rdd takes the saved descriptor. Warnings alone still end in
     * SaveFailedException, after the save has been committed.
     */
    public void save( String owner ) throws GwlmException, SaveFailedException {
        // Starts as the current descriptor, so it stays unchanged if saveUsingSession throws.
        ResourceDomainDescriptor newRdd = rdd;

        verifyAccess( true );

        clearMessages();
        displayForceOption = false;
        long sid = ConfigMediator.createEditSession( owner );
        
        try {
            try {
                newRdd = saveUsingSession( sid, true );
            } catch( GwlmException ex ) {
                // A GwlmException from saveUsingSession becomes one more error, which the check
                // below turns into a discarded session and SaveFailedException.
                errors.add( ex.getMessage() );
            }
            if( !errors.isEmpty() ) {
                ConfigMediator.discardEditSession( sid );
                // message text are added at rdd save and deploy time
                throw new SaveFailedException();
            }

        String[] otherWarns = ConfigMediator.removeEditSession( sid );

        rdd = newRdd;
        
        if ( deploySrd() && otherWarns != null ) {
            for ( int i = 0; i < otherWarns.length; i++ )
                ( (ArrayList) warnings ).add ( otherWarns[i] );
            // Warnings from the session are merged only when deploying, and duplicates are dropped
            // while the first-seen order is kept. clearMessages restores an ArrayList before the
            // cast above can run again.
            warnings = new LinkedHashSet ( warnings );
        }

        } catch( GwlmException e ) {
            // Keys are compared by their string form. SRD_NOT_DEPLOYED lets the UI offer a forced
            // deploy through enableForceDeploy.
            if( e.getKey() != null
                && e.getKey().toString() != null
                && MessageKey.SRD_NOT_DEPLOYED.toString().equals(
                    e.getKey().toString() ) ) {
                displayForceOption = true;
            }
            errors.add( e.getMessage() );
            throw new SaveFailedException();

        } catch (AssertionError e) {

            // Discard the edit session
            try {
                // Assertion and runtime failures discard the edit session before propagating. A
                // failure of the discard itself is ignored so that the original error is the one
                // thrown.
                ConfigMediator.discardEditSession( sid );
            } catch (ConfigException dummy) {
            }
            
            throw e;
        } catch (RuntimeException e) {

            // Discard the edit session
            try {
                ConfigMediator.discardEditSession( sid );
            } catch (ConfigException dummy) {
            }
            
            throw e;
        }

        // The caller tells a warnings-only result from a failed save by finding getErrors empty.
        if(warnings != null && !warnings.isEmpty()) {
            throw new SaveFailedException();
        }
    }

    public Collection getUiWorkloads() {
        // Returns the live row list, not a copy.
        return wklds;
    }

    public void addWorkload( String rowID, Workload newWorkload )
        throws GwlmException 
    {
        // A null workload is replaced by a new Workload(""). The row id must name an existing row,
        // or the method throws.
        UiWorkload parentWorkload = wklds.findByRowID( rowID );

        if( newWorkload == null ) {
            newWorkload = new Workload( "" );
        }

        if( parentWorkload != null )
            addWorkload( parentWorkload, newWorkload );
        else
            throw new GwlmException( MessageKey.SRDEDIT_CANNOT_FIND_WORKLOAD, 
                new Object[] { rowID } );
    }

    private void addWorkload( UiWorkload parentWorkload, Workload newWorkload )
        throws GwlmException 
    {
        // The new container copies the parent row's container. The row goes directly after the
        // parent as a removable secondary row.
        ContainerDescriptor newCd = addContainer( parentWorkload.getCd() );

        wklds.addWorkloadAfter( parentWorkload, newWorkload, newCd, true );
        Log.finest( "Created new workload/container for " + parentWorkload.getName() );
        // Passing true lets ADDWKLD_UNABLE_ADD_CONTAINER from the size recomputation reach the
        // caller.
        updateCompartmentSizes( true );
    }

    /**
     * Replaces each array element with a new descriptor, so afterwards the caller's array holds
     * new objects rather than the rows' descriptors.
     */
    public void addContainerIds( ContainerDescriptor[] cds ) {
        for( int i = 0; i < cds.length; i++ ) {
            /* Give the container descriptors time-related unique IDs. */
            cds[i] = new ContainerDescriptor( cds[i], timestamp );

            // stamp all default cds to have the same unique id string
            if( cds[i].isDefault() )
                cds[i] = new ContainerDescriptor( cds[i], cds[i].getID(),
                        "default", cds[i].getNativeId() );

            // Descriptors that still have id -1 after the copy get a temporary id.
            assignContainerId( cds[i] );
        }
    }

    /**
     * Ids below -timestamp keep temporary ids apart from ordinary ones. With timestamp 1000,
     * successive calls give -1001, then -1002. The counter advances even when assignID throws, and
     * that exception leaves the id at -1.
     */
    private void assignContainerId( ContainerDescriptor cd ) {
        if( cd.getID() == -1 ) {
            try {
                // want a negative Id that does not overlap with earlier Ids
                cd.assignID( -1 - timestamp - uniqueCounter++ );
            } catch( IllegalArgumentException e ) {
            }
        }
    }

    /**
     * The row leaves the list at once, but its secondary rows stay.
     */
    public void removeWorkload( String rowID ) throws GwlmException {
        UiWorkload w = wklds.findByRowID( rowID );
        if( w == null )
            throw new GwlmException( MessageKey.SRDEDIT_CANNOT_FIND_WORKLOAD, 
                new Object[] { rowID } );
        wklds.remove( w );
        
        // An "hpvm" row's container becomes unmanaged so that manageContainer can bring it back.
        if ( "hpvm".equals( w.getCompartmentType() ) ) {
            assert w.getCd().getID() != -1;
            unmanagedContainers.put( w.getCd().getUniqueIdString(), w.getCd() );
        }
        
        // Compartments that existed before editing are queued for removal at save. Compartments
        // created during editing are simply dropped.
        if( !w.isNewCompartment() ) {
            w.markForRemoval();
            wkldsToRemove.add( w );
        }
        updateCompartmentSizes( true );
    }
    
    /**
     * Regenerates the secondary rows after the row and imports the stored selection again, so
     * imported workloads land under the new type.
     */
    public void changeCompartmentType( String rowID ) throws GwlmException {
        UiWorkload w = wklds.findByRowID( rowID );
        if( w == null )
            throw new GwlmException( MessageKey.SRDEDIT_CANNOT_FIND_WORKLOAD, 
                new Object[] { rowID } );
        wklds.updateSecondaryWorkloads( w );
        reloadImportedWorkloads();
        updateCompartmentSizes( true );
    }

    /**
     * A null descriptor counts as new, as does one with id -1.
     */
    public boolean isNewSrd() {
        if( rdd != null && rdd.getID() != -1 )
            return false;
        else
            return true;
    }

    public void setState( String state ) {
        this.state = state;
    }

    public void setName( String name ) {
        // Renaming back to the original name later still leaves isRenamed true.
        if( !name.equals( rdd.getName() ) ) {
            rdd.rename( name );
            isRenamed = true;
        }
    }

    public String getName() {
        return rdd.getName();
    }

    public String getTiCAP() {
        // Only the mode "all" reads as "On"; any other mode reads as "Off".
        if( rdd.getTicapMode().equals( "all" ) )
            return "On";
        return "Off";
    }

    public void setTicapUse( String ticapMode ) {
        // Values other than "On" and "Off" are ignored.
        if( ticapMode.equals( "On" ) )
            rdd.setTicapMode( "all" );
        else if( ticapMode.equals( "Off" ) )
            rdd.setTicapMode( "off" );
    }

    /**
     * An already enabled TiCAP can always be switched. Otherwise any row without TiCAP support
     * blocks it. Without nested partitions at least one "npar" row is required; with them, nothing
     * more is needed.
     */
    public boolean isTicapSettable() {
        if( rdd.getTicapMode().equals( "all" ) )
            return true;

        // If any workload doesn't support TiCAP return false
        for( int i = 0; i < wklds.size(); i++ ) {
            if( !wklds.getUiWorkload( i ).supportsTiCAP() )
                return false;
        }
        
        if ( !UiUtils.isNestedPartitionsEnabled() ) {
	        for( int i = 0; i < wklds.size(); i++ ) {
	            if( "npar".equals( wklds.getUiWorkload( i )
	                    .getCompartmentType() ) )
	                return true;
	        }
	
	        return false;
        } else {
        	return true;
        }
    }

    public ResourceDomainDescriptor getRdd() {
        return rdd;
    }

    /**
     * Deleting is allowed only when no descriptor, or only this one, uses the workload. Otherwise
     * the message lists every using descriptor's name followed by a space, such as "A B ".
     */
    private void validateWorkloadDelete( Workload wkld ) throws ConfigException {
        String srdNames = "";
        ResourceDomainDescriptor[] rdds = ConfigMediator.getRDDs( wkld );
        if( ( rdds.length == 1 && rdds[0].getID() != rdd.getID() ) || rdds.length > 1 ) {
            for( int i = 0; i < rdds.length; i++ )
                srdNames += ( rdds[i].getName() + " " );

            throw new ConfigException( MessageKey.VSE_VALIDATE_WORKLOAD_DELETE, 
                new Object[] { wkld.getName(), srdNames } );
        }
    }

    /**
     * Removes a repository workload's row, together with its secondary rows, and queues an
     * existing compartment for removal, or for deletion as well when delete is true. A started
     * "hpvm" row cannot be removed.
     */
    public void removeWorkload( Workload wkld, boolean delete ) throws GwlmException {
        if( delete )
            validateWorkloadDelete( wkld );

        UiWorkload w = wklds.findWorkload( wkld );
        if( w == null )
            throw new GwlmException( MessageKey.SRDEDIT_WORKLOAD_NOT_MEMBER, 
                new Object[] { wkld.getName(), getName() } );

        // A started VM cannot be removed.
        if( w.isHpvm() && !w.getCd().isStopped() ) {
            throw new GwlmException( MessageKey.RMWKLD_UNABLE_REMOVE_WKLD, new Object[] {
                w.getName(), Utils.getGUIMessageText( GuiMessageKey.SWP_STARTED_VM_REMOVAL,
                    Locale.getDefault() ) } );
        }

        wklds.removeSecondaryWorkloads( w );
        wklds.remove( w );
        // Removing the last row throws, with a different message for deployed and undeployed
        // domains.
        if( wklds.size() <= 0 ) {
        
            if( rdd.isDeployed() ) {
                throw new GwlmException( MessageKey.DEFAULT_CONTAINER_REMOVAL );
            } else {
                throw new GwlmException( MessageKey.DEFAULT_CONTAINER_REMOVAL_ND );
            }
        }

        if( !w.isNewCompartment() ) {
            w.markForRemoval();

            if( delete )
                w.markForDeletion();

            wkldsToRemove.add( w );
        }

        /* Rebuild a temporary copy of the RDD with its ancestor descriptors. */
        ResourceDomainDescriptor tRdd = (ResourceDomainDescriptor) rdd.clone();

        // A node that failed with UnknownHostException is ignored, and NodeException propagates.
        // Any other failure falls through to the container check that follows.
        try {
            boolean ticapByPolicy = wklds.isTicapByPolicyInUse( );
            if( rdd.needsAncestors( ticapByPolicy ) )
                UiUtils.attachAncestorDescriptors( discoTree, tRdd, ticapByPolicy );
        } catch( UnknownHostException e ) {
            // Silently ignore the case where an existing Node in the SRD has
            // failed.
        } catch( NodeException e ) {
            throw e;
        } catch( Exception e ) {
            //fall through - we will detect any missing containers in the coming code
        }

        // Remove extra containers
        ContainerDescriptor[] cds = wklds.getUnlinkedContainers( tRdd );
        // Extra containers are removed from the temporary clone only; rdd itself is not modified
        // here.
        tRdd.removeContainers( cds );

        // Refresh the compartment sizes in this editor
        updateCompartmentSizes( false );
    }

    /**
     * Adds a repository workload as a row under its host. A workload already present by id is
     * ignored, and an unknown host is logged and ignored.
     */
    public void importWorkload( Workload w ) throws GwlmException {
        if( wklds.findWorkload( w ) != null )
            // workload is already in the SRD
            return;

        UiWorkload found = wklds.findWorkload( w.getHostname() );

        if( found == null ) {
            Log.severe( MessageKey.SRDEDIT_NOT_IN_SRD, new Object[] { getState() } );
            /* The workload's host is not in the SRD; do nothing. */
            return;
        }

        if( "hpvm".equals( found.getCompartmentType() ) ) {
            // Only "other" workloads and VM guests fit an "hpvm" host. A guest is handled by
            // managing its container, found by UUID, and is not added as a new row.
            if( !w.isOther() && !w.isVMGuest() ) {
                throw new GwlmException( MessageKey.SRDEDIT_NOT_VM, 
                    new Object[] { w.getName(), rdd.getName(), w.getHostname() } );
            }

            // Manage the VM guest's container, found by its uuid.
            if( w.isVMGuest() ) {
                if( !manageContainer( w.getUUID() ) ) {
                    throw new GwlmException( 
                        MessageKey.SRDEDIT_CONTAINER_NOT_FOUND_FOR_ADD, 
                        new Object[] { w.getName(), rdd.getName(), w.getHostname(),
                            w.getUUID() } );
                }
                return;
            }
        }

        // For a new domain nothing more is imported at this point.
        if( isNewSrd() ) {
            return;
        }

        // A whole-OS host, a whole-OS workload, or a VM guest on a host that is not "hpvm" cannot
        // take an extra workload row.
        if( ContainerTypes.isWholeOS( found.getCompartmentType() ) || w.isWholeOS() || 
            ( w.isVMGuest() && !"hpvm".equals( found.getCompartmentType() ) ) ) {
            throw new GwlmException( MessageKey.SRDEDIT_NOT_SAME, 
                new Object[] { w.getName(), rdd.getName(), w.getHostname(), 
                    found.getCompartmentType() } );
        }

        addWorkload( found, w );
    }

    // importWorkloads just collects the selected workloads
    public void importWorkloads( Collection addedWorkloads ) throws GwlmException {
        // The selection is kept so that changeCompartmentType can import it again.
        workloadsToBeManaged = addedWorkloads;
        reloadImportedWorkloads();
    }

    // This method can be called explicitly on compartment change; otherwise called
    // by importWorkloads.
    private void reloadImportedWorkloads() throws GwlmException {
        // Nothing is stored until importWorkloads has run at least once.
        if( workloadsToBeManaged == null )
            // reloadImportedWorkloads should always be called after 
            //importWorkloads, which sets the workloads to be managed
            return;

        // reimport all selected workloads
        Iterator iter = workloadsToBeManaged.iterator();
        while( iter.hasNext() ) {
            Workload w = (Workload) iter.next();
            importWorkload( w );
        }
    }

    public void clearMessages() {
        // Fresh collections are created, so collections handed out earlier keep their old
        // contents.
        warnings = new ArrayList();
        errors = new ArrayList();
    }

    public Collection getUnmanagedContainers() {
        // A live view of the map's values.
        return unmanagedContainers.values();
    }

    /**
     * Brings the first unmanaged container with the given native id back as a row, provided its
     * host has a row. The container is dropped from the pending-removal list, so a removed but
     * re-managed VM survives the save. Sizes are not recomputed here; manageContainers does that
     * once. Returns false when nothing matches.
     */
    public boolean manageContainer( String nativeId ) {
        Iterator iter = unmanagedContainers.values().iterator();
        while( iter.hasNext() ) {
            ContainerDescriptor cd = (ContainerDescriptor) iter.next();
            if( nativeId.equals( cd.getNativeId() ) ) {
                UiWorkload found = wklds.findWorkload( cd.getHostName() );
                if( found != null ) {
                    unmanagedContainers.remove( cd.getUniqueIdString() );
                    wkldsToRemove.removeByContainer( cd );
                    found.enableType( cd );
                    wklds.updateSecondaryWorkloads( found );
                    
                    // Returning right after removing from the map means the iterator over its
                    // values is never advanced again.
                    return true;
                }
            }
        }
        return false;
    }

    public void manageContainers( Collection nativeIds ) throws GwlmException {
        Iterator iter = nativeIds.iterator();
        while( iter.hasNext() ) {
            String id = (String) iter.next();
            // Ids that match no unmanaged container are ignored.
            manageContainer( id );
        }

        updateCompartmentSizes( true );
    }

    public boolean enableForceDeploy() {
        return displayForceOption;
    }

    public void setForcedDeploy( boolean force ) {
        useForcedDeploy = force;
    }

    public String getSrdSize() {
        return srdSize;
    }

    private void updateCompartmentSizes( boolean reportResourceExhaustion ) throws
        GwlmException 
    {
        // Every row's container needs an id so that the dry run's containers can be matched back
        // to rows by id.
        wklds.assignContainerIDs();

        try {
            // Dry run with session 0, which leaves rdd and the repository untouched.
            ResourceDomainDescriptor rdd = saveUsingSession( 0, false );
            ContainerDescriptor[] cds = rdd.getContainerDescriptors();
            wklds.updateCompartmentSizes( cds );
            srdSize = Utils.customFormat( "#.##", rdd.getSize().get( "CPU" ) );
        } catch( GwlmException e ) {
            // Every GwlmException is swallowed, except ADDWKLD_UNABLE_ADD_CONTAINER when the
            // caller asked for it. Keys are compared by reference.
            if( reportResourceExhaustion && 
                e.getKey() == MessageKey.ADDWKLD_UNABLE_ADD_CONTAINER )
                throw e;
        }
    }

    private void verifyAccess( boolean forWrite ) throws GwlmException {
        Collection hosts = new ArrayList();
        Iterator iter = wklds.iterator();
        while( iter.hasNext() ) {
            UiWorkload w = (UiWorkload) iter.next();
            hosts.add( w.getHostname() );
        }
        iter = wkldsToRemove.iterator();
        while( iter.hasNext() ) {
            UiWorkload w = (UiWorkload) iter.next();
            hosts.add( w.getHostname() );
        }
        // Duplicate host names are dropped, and the first-seen order is kept.
        hosts = new LinkedHashSet( hosts ); // Remove duplicates

        checkAuthorization( hosts, forWrite );
    }

    /**
     * Does nothing here. Since it is protected, a subclass can override it to reject the given
     * hosts for reading or writing.
     */
    protected void checkAuthorization( Collection hosts, boolean forWrite )
        throws GwlmException 
    {
    }

    /** WorkloadArray collates three sources of workloads:
     *  1. Workloads previously imported from the repository and present
     *     in the original RDD.
     *  2. Workloads discovered on nodes added to the SRD.
     *  3. Workloads added by the user via the UI.
     */
    private class WorkloadArray extends ArrayList {
        
        public WorkloadArray( int size ) {
            super( size );
        }

        public Workload getWorkload( int i ) {
            return ( (UiWorkload) get( i ) ).getWorkload();
        }
        
        public ContainerDescriptor getCd( int i ) {
            UiWorkload w = (UiWorkload)get( i );
            return w.getCd();
        }
        
        public UiWorkload getUiWorkload( int i ) {
            return (UiWorkload)get( i );
        }
        
        /**
         * The container is cloned so the row does not share the descriptor's array entry. The
         * workload is fetched by id, or created with a derived name when the id is -1. A whole-OS
         * or default row also lists every repository workload on its host as a potential workload.
         * Other containers go directly after their host row, so containers X then Y on one host
         * give rows host, Y, X.
         */
        public void addWorkload( ContainerDescriptor associatedCd ) throws ConfigException {
            associatedCd = (ContainerDescriptor) associatedCd.clone();
            
            // Ensure container is associated with the repository workload whose ID is given
            // by associatedCd.getWkldID().
            long workloadID = associatedCd.getWkldID();
            Workload workload;
            
            if ( workloadID == -1l ) {
                String wkldName = UiUtils.getWkldName( associatedCd );
                workload = new Workload( wkldName );
            } else {
                workload = ConfigMediator.getWkld( workloadID );
            }
            
            if ( ContainerTypes.isWholeOS( associatedCd.getType() ) || 
                 associatedCd.isDefault() ) 
            {
                // add whole-OS compartment and associated workload
                UiWorkload w = new UiWorkload( workload, associatedCd );
                w.setDefault();
                
                Workload[] wklds = ConfigMediator.getWklds( associatedCd.getHostName() );
                for( int i = 0; i < wklds.length; i++ ) {
                    // Only offered as potential workloads; not linked to the container.
                    w.addPotentialWorkload( wklds[i] );
                }

                add( w );
            } else {
                // add non-default partition-like compartment and associated workload
                UiWorkload parent = findWorkload( associatedCd.getHostName() );
                // The whole-OS workload of the host was added first.
                assert parent != null;
                
                if ( parent != null ) {
                    parent.enableType( associatedCd );
                    addWorkloadAfter( parent, workload, associatedCd, true );
                }
            }
        }
        
        /**
         * Entry i belongs to row i, which saveUsingSession relies on.
         */
        public Workload[] toWorkloadArray() {
            Workload[] allWklds = new Workload[ size()];
            for( int i = 0; i < size(); i++ )
                allWklds[i] = getWorkload( i );
            return allWklds;
        }
        
        public ContainerDescriptor[] toCdArray() {
            // Rows without an id get i minus the current time. With millis 5000, row 0 gets -5000
            // and row 2 gets -4998.
            long millis = System.currentTimeMillis();
            
            ContainerDescriptor[] allCds = new ContainerDescriptor[ size()];
            for( int i = 0; i < size(); i++ ) {
                allCds[i] = getCd( i );
                
                if( allCds[i].getID() == -1 )
                    allCds[i].assignID( i - millis );
            }
            
            return allCds;
        }
        
        /** Find a workload having a given row ID.
         */
        public UiWorkload findByRowID( String rowID ) {
            // Returns the first row with the given table row id, or null.
            for( int i = 0; i < size(); i++ ) {
                if( rowID.equals( getUiWorkload( i ).getWorkloadTableRowID() ) )
                    return getUiWorkload( i );
            }
            
            return null;
        }

        /** Find a workload by the workload ID.
         */
        public UiWorkload findWorkload( Workload workload ) {
            for( int i = 0; i < size(); i++ ) {
                // Matches by workload id and returns the first hit.
                if( getWorkload( i ).getID() == workload.getID() )
                    return getUiWorkload( i );
            }
            
            return null;
        }

        /** Find a workload by the host name.
         */
        public UiWorkload findWorkload( String hostname ) {
            for( int i = 0; i < size(); i++ ) {
                // Returns the earliest row on the host, which comes before the secondary rows
                // inserted after it.
                if( hostname.equals( getUiWorkload( i ).getHostname() ) )
                    return getUiWorkload( i );
            }
            
            return null;
        }

        /** Returns containers of workloads created after initial load */
        public ContainerDescriptor[] getNewCds() {
            // Returns rows created during editing that are not changing type. For a new domain
            // only non-default, removable rows count, because getDiscoveredCds already supplies
            // the rest to the constructor.
            ArrayList newCds = new ArrayList( size() );
            
            for( int i = 0; i < size(); i++ ) {
                if( getUiWorkload( i ).isNewCompartment() &&
                    !getUiWorkload( i ).isMarkedforTypeChange() &&
                    (!isNewSrd() ||
                      (!getUiWorkload( i ).isDefault() && getUiWorkload( i ).isRemovable())) )
                {
                    newCds.add( getUiWorkload( i ).getCd() );
                }
            }
            
            return (ContainerDescriptor[]) newCds.toArray( 
                new ContainerDescriptor[ newCds.size()] );
        }
        
        /** Returns containers found via discovery */
        public ContainerDescriptor[] getDiscoveredCds() {
            ArrayList newCds = new ArrayList( size() );

            for ( int i = 0; i < size(); i++ ) {
                // return default or non-removable containers
                if ( getUiWorkload( i ).isDefault() || !getUiWorkload( i ).isRemovable() ) {
                    newCds.add( getUiWorkload( i ).getCd() );
                }
            }

            return (ContainerDescriptor[]) newCds.toArray( new ContainerDescriptor [newCds
                    .size()] );
        }
        
        public void addWorkloadAfter( UiWorkload parentWorkload, Workload newWorkload,
                ContainerDescriptor newCd, boolean removable ) 
        {
            // If the parent is not in the list, indexOf gives -1 and the row goes to the front.
            int i = indexOf( parentWorkload );
            UiWorkload uiWorkload = new UiWorkload( newWorkload, newCd );
            uiWorkload.setNewWorkload( false );
            uiWorkload.setSecondary();
            uiWorkload.setRemovable( removable );            
            add( i + 1, uiWorkload );
        }
        
        private void filterStoppedVMs( UiWorkload parentWorkload ) {
            // Only a new domain filters stopped containers. An existing one keeps what it already
            // manages.
            if( !isNewSrd() )
                return;

            Collection cds = parentWorkload.getPotentialCds();

            int stoppedVMs = 0;
            Iterator iter = cds.iterator();
            while ( iter.hasNext() ) {
                ContainerDescriptor cd = (ContainerDescriptor)iter.next();
                if ( "hpvm".equals( cd.getType() ) && cd.isStopped() ) {
                    stoppedVMs ++;
                }                
            }

            if ( stoppedVMs < STOPPED_HPVM_REMOVE_THRESHOLD )
                return;
            
            iter = cds.iterator();
            while ( iter.hasNext() ) {
                ContainerDescriptor cd = (ContainerDescriptor)iter.next();
                if ( "hpvm".equals( cd.getType() ) && cd.isStopped() ) {
                    unmanagedContainers.put( cd.getUniqueIdString(), cd );
                }                
            }

        }

        /**
         * Old secondary rows are removed first, so repeated calls do not duplicate rows. Each
         * generated row is inserted directly after the parent, which reverses their generated
         * order. Unmanaged containers get no row.
         */
        public void updateSecondaryWorkloads( UiWorkload parentWorkload ) {
            removeSecondaryWorkloads( parentWorkload );

            int i = indexOf( parentWorkload );
            ArrayList secondaryWorkloads = parentWorkload.generateSecondaryUiWorkloads();
            for( int j = 0; j < secondaryWorkloads.size(); j++ ) {
                UiWorkload w = (UiWorkload) secondaryWorkloads.get( j );
                
                if ( !unmanagedContainers.containsKey( w.getCd().getUniqueIdString() ) ) {
                    // In a new domain, new workloads and started VMs cannot be removed; all other
                    // rows keep the removable flag they came with.
                    if ( isNewSrd() && w.isNewWorkload() ) {
                        // new workloads of a new SRD are not removable
                        w.setRemovable( false );
                    }
                    if ( w.isHpvm() && !w.getCd().isStopped() ) {
                        // started VMs are not removable
                        w.setRemovable( false );
                    }
                    add( i + 1, w );                    
                }
            }
        }
        
        public void removeSecondaryWorkloads( UiWorkload parentWorkload ) {
            // Only default rows own secondary rows. The contiguous run of secondary rows right
            // after the parent is deleted.
            if( parentWorkload.isDefault() ) {
                
                int i = indexOf( parentWorkload );
                while( i < size() - 1 && getUiWorkload( i + 1 ).isSecondary() )
                    remove( i + 1);
            }
        }
        
        /** Removes a UiWorkload by its container descriptor.
         */
        public void removeByContainer( ContainerDescriptor cd ) {
            String uniqueId = cd.getUniqueIdString();
            
            for( int i = 0; i < size(); i++ ) {
                // Only the first row whose container matches the unique id string is removed.
                if( getCd( i ).uniqueIdStringMatch( uniqueId ) ) {
                    remove( i );
                    return;
                }
            }
        } 

        /** Returns container descriptors of the RDD not found in this array */
        public ContainerDescriptor[] getUnlinkedContainers( ResourceDomainDescriptor rdd )
        {
            ArrayList cdsToRemove = new ArrayList();
                
            ContainerDescriptor[] oldCds = rdd.getContainerDescriptors();
            
            for( int i = 0; i < oldCds.length; i++ ) {
                // Matching is by unique id string, so default containers stamped "default" match
                // one another.
                if( findCd( oldCds[i] ) == null ) {
                    // container descriptor not found in WorkloadArray instance
                    cdsToRemove.add( oldCds[i] );
                }
            }
            
            return (ContainerDescriptor[]) cdsToRemove.toArray( 
                new ContainerDescriptor[ cdsToRemove.size()] );            
        }
        
        /** Finds a container descriptor in a workload by Cd
         */
        private ContainerDescriptor findCd( ContainerDescriptor cd ) {
            String uniqueId = cd.getUniqueIdString();
            
            for( int i = 0; i < size(); i++ ) {
                if( getCd( i ).uniqueIdStringMatch( uniqueId ) )
                    return getCd( i );
            }
            
            return null;
        }
        
        /** Assigns temporary container ids to containers lacking them.
         */
        public void assignContainerIDs() {
            for( int i = 0; i < size(); i++ )
                assignContainerId( getCd( i ) );
        }
        
        // Copies the sizes of the given containers into the matching workloads.
        public void updateCompartmentSizes( ContainerDescriptor[] cds ) throws GwlmException
        {
            for( int i = 0; i < cds.length; i++ )
                updateCompartmentSize( cds[i] );
        }

        private void updateCompartmentSize( ContainerDescriptor cd ) throws GwlmException
        {
            for( int i = 0; i < size(); i++ ) {
                // Rows are matched by numeric id here, not by unique id string. A descriptor
                // container with no matching row throws and stops the remaining updates.
                if( getCd( i ).getID() == cd.getID() ) {
                    getUiWorkload( i ).setCompartmentSize( cd );
                    return;
                }
            }
                
            throw new GwlmException( MessageKey.SRDEDIT_CONTAINER_NOT_FOUND );
        }
        /**
         * Host names of the default rows, one per host row.
         */
        Collection getHosts() {
            ArrayList hosts = new ArrayList();

            for( int i = 0; i < size(); i++ ) {
                if( getUiWorkload( i ).isDefault() )
                    hosts.add( getUiWorkload( i ).getHostname() );
            }
            return hosts;
        }

        /**
         * True as soon as any row's policy name resolves to a descriptor with TiCAP enabled.
         */
        boolean isTicapByPolicyInUse() throws ConfigException {
            for( int i = 0; i < size(); i++ ) {
	            String policy = getUiWorkload( i ).getWorkloadPolicy();
	            PolicyDescriptor pd = ConfigMediator.getPD( policy );
	            if ( pd != null && pd.isTicapEnabled() ) {
	               return true;
	            }
            }
            return false;
        }
    }

    /**
     * Carries no message. Callers read getErrors and getWarnings for the details.
     */
    public class SaveFailedException extends Exception {
    }

}
