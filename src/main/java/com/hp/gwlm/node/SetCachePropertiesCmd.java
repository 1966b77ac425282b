/*
 * Command that, when visited on a ResourceDomain, passes its stored Properties to
 * setCacheProperties and returns itself.
 */
package com.hp.gwlm.node;

import java.util.Properties;

class SetCachePropertiesCmd extends ClusterCmd {

  private Properties props;

  SetCachePropertiesCmd(Properties props) {
    this.props = props;
  }

  ClusterCmd visit(ResourceDomain mgr)
      throws java.rmi.RemoteException, NodeException {
    mgr.setCacheProperties(props);
    return this;
  }
}
