package com.hp.gwlm.common;

/**
 * A resource request used to hold request related data. 
 */
public interface ResourceRequest {

    Integer getPriority( );

    BasicResource getRequest();

    BasicResource getWeight();

    boolean isInactive( ); // Indicates an alternative, temporarily out of action

    boolean isTicapActive();
    
    public static final int TICAP_MODE_NONE    = 0;
    public static final int TICAP_MODE_OFF     = 1;
    public static final int TICAP_MODE_SCROOGE = 2;
    public static final int TICAP_MODE_FAIR    = 3;
    public static final int TICAP_MODE_ALL     = 4;
    
    int getTicapMode();
}
