/*
 * Collects workload settings through chained setter and add calls, then turns them into a Workload
 * in create and wraps it as a VSEWorkload. Each setter overwrites one field. The add methods
 * append to lists that keep call order and keep duplicates. Nothing is built until create runs,
 * and create does not clear the collected state, so calling it again builds from the same values.
 */
package com.hp.gwlm.vse;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSEWorkload;
import com.hp.vse.datamgr.repository.VSEWorkloadBuilder;

import java.util.ArrayList;
import java.util.Collection;

public class VSEWorkloadBuilderImpl implements VSEWorkloadBuilder
{
    private String name;
    private String desc;
    private String host;
    private String cluster;
    private String packages;
    /**
     * Each list holds one element type so the array casts in create succeed: Strings in users and
     * members, Application in appls, Script in scripts.
     */
    private Collection users;
    private Collection appls;
    private Collection members;
    private Collection scripts;
    
    public VSEWorkloadBuilderImpl()
    {
        users = new ArrayList();
        appls = new ArrayList();
        members = new ArrayList();
        scripts = new ArrayList();
    }
    
    public VSEWorkloadBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public VSEWorkloadBuilder setDescription(String desc) {
        this.desc = desc;
        return this;
    }

    public VSEWorkloadBuilder setHostname(String host) {
        this.host = host;
        return this;
    }

    public VSEWorkloadBuilder setClusterName(String cluster) {
        this.cluster = cluster;
        return this;
    }

    public VSEWorkloadBuilder setPackageName(String packages) {
        this.packages = packages;
        return this;
    }

    public VSEWorkloadBuilder addUser(String user) {
        users.add(user);
        return this;
    }

    public VSEWorkloadBuilder addClusterMember(String member) {
        members.add(member);
        return this;
    }

    public VSEWorkloadBuilder addApplication(String path) throws VSERepositoryException
    {
        try
        {
            // If Application construction throws GwlmException, nothing is added to the list and
            // the failure is rethrown as VSERepositoryException.
            appls.add(new Application(path, null));
            return this;
        }catch(GwlmException ge)
        {
            throw new VSERepositoryException(ge);
        }
    }

    public VSEWorkloadBuilder addApplication(String path, String[] alts) throws VSERepositoryException
    {
        try
        {
            appls.add(new Application(path, alts));
            return this;
        }catch(GwlmException ge)
        {
            throw new VSERepositoryException(ge);
        }
    }

    /**
     * Application maps and plain process-map scripts share the scripts list and differ only by the
     * flag set here.
     */
    public VSEWorkloadBuilder addApplicationMap(String applicationMap) {
        Script sc = new Script (applicationMap);
        sc.setIsApplicationMap();
        scripts.add(sc);
        return this;
    }

    public VSEWorkloadBuilder addProcMapScript(String userScript) {
        scripts.add(new Script (userScript));
        return this;
    }
    
    public VSEWorkload create() throws VSERepositoryException
    {
        try
        {
            // A null or empty name stops the build before any Workload exists. The name is the
            // only field this method requires.
            if(name == null || name.equals(""))
            {
                throw new VSERepositoryException(Utils.getMessageText(
                    MessageKey.VSE_WKLD_BUILD_NO_NAME));
            }
            
            Workload wkld = new Workload(name);

            if(host != null)
            {
                wkld.setHostname(host);
            }

            if(desc != null)
            {
                wkld.setDescription(desc);
            }
            
            // Cluster and package are applied only as a pair. Setting one without the other leaves
            // both unset on the Workload.
            if(cluster != null && packages != null)
            {
                wkld.setClusterName(cluster);
                wkld.setPackageName(packages);
            }
            
            // Empty lists are skipped, so the Workload's add methods are only called with at least
            // one element.
            if(users.size() > 0)
            {
                wkld.addUser((String[]) users.toArray(new String[users.size()]));
            }

            if(appls.size() > 0)
            {
                wkld.addApplication((Application[]) appls.toArray(new Application[appls.size()]));
            }

            if(scripts.size() > 0)
            {
                wkld.addScript((Script[]) scripts.toArray(new Script[scripts.size()]));
            }

            if(members.size() > 0)
            {
                wkld.addClusterMember((String[]) members.toArray(new String[members.size()]));
            }
            
            return new VSEWorkloadImpl(wkld);

        }catch(GwlmException ge)
        {
            // Unlike addApplication, this passes on only the message of the GwlmException, not the
            // exception itself.
            throw new VSERepositoryException(ge.getMessage());
        }

    }

}
