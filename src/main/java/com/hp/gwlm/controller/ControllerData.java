package com.hp.gwlm.controller;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.container.ResourceInfo;

/**
 * Data class used to package data requirements for controller implementation.
 *
 */
class ControllerData {
  private ContainerMgr myCMgr;
  private PolicyDescriptor myPD;
  private ResourceInfo myRI;


  /** ctor */
  ControllerData(ContainerMgr cmgr, PolicyDescriptor pd, ResourceInfo ri) {
    myCMgr = cmgr;
    myPD = pd;
    myRI = ri;
  }


  /** Get the contained container manager */
  ContainerMgr getCMgr() {
    return myCMgr;
  }

  /** Get the contained policy descriptor. */
  PolicyDescriptor getPD() {
    return myPD;
  }

  /** Get the contained resource information. */
  ResourceInfo getRI() {
    return myRI;
  }

}
