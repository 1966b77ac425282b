package com.hp.gwlm.controls;

/**
 * This subclass of UtilizationMemento knows how to handle the data
 * obtained from calling Mrg.computeUtilization. It has a specific
 * constructor, and implements diffUseful() and diffTotal().
 *
 */
class MrgUtilizationMemento extends UtilizationMemento {
    
    private long usedMemory; 
    private long availableMemory;

    MrgUtilizationMemento(long[] used, long[] available)
    throws IllegalArgumentException {
        super(used,available);
        if(used.length != 1 || available.length != 1) throw new IllegalArgumentException("MrgUtilizationMemento ctor expects 1 element arrays");
        usedMemory = used[0];
        availableMemory = available[0];
    }
    
    double diffUseful(UtilizationMemento outil) {
        if (outil == null)
                return 0;
        return (double)usedMemory;
    }
    
    double diffTotal(UtilizationMemento outil) {
        if (outil == null)
                return 0;
        return (double)availableMemory;
    }
   
}
