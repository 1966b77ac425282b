package com.hp.gwlm.controller;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.conditions.ReflectionFactory;
import com.hp.gwlm.container.ResourceInfo;
import com.hp.gwlm.controller.addon.BlackController;

import java.util.Arrays;

/**
 * Class used to perform resource requests based on utilizations.
 */
class UtilizationRequestController extends RequestController 
{
  private BlackController myController;

  /**
   * Creates the addon controller of the given type and sets its
   * reference value from the policy's CPU target.
   */
  UtilizationRequestController(String addonType, 
                               PolicyDescriptor pd,
                               Object [] ctlrArgs) 
     throws Exception
  {
     String myPackageName = getClass().getPackage().getName();
     Object [] params = { ctlrArgs};    
     myController = (BlackController) ReflectionFactory.createOne(myPackageName + ".addon.", "Controller", addonType, params);
     //normalize to value between [0-1]
     myController.setReferenceValue(pd.getTarget().get("CPU")/100.0); 
     resources = Arrays.asList(new String [] {"CPU"});
  }
  

  BlackController getController(String resrc)
  {
    return myController;
  }

  double getMyMetric(String resrc, ControllerData data)
  {
    ResourceInfo ri = data.getRI();
    double size = ri.getSize().get(resrc);
    double util = ri.getUtilization().get(resrc);

    return (size * util);

  }

}
