/*
 * Turns a node manager Version into a display string.
 */
package com.hp.gwlm.vse;

import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.Version;
import com.hp.vse.datamgr.repository.VSEVersion;

public class VSEVersionImpl implements VSEVersion {
    private Version version;
    
    VSEVersionImpl(Version v)
    {
        version = v;
    }
    
    public String getVersion()
    {
        // Any version below VERSION_02_00_00 becomes the fixed label 1.1.X. Versions at or above
        // it use the Version's own toString.
        if (version.compareTo(NodeMgr.VERSION_02_00_00) < 0)
            return "1.1.X";
        else
            return version.toString();
    }
}
