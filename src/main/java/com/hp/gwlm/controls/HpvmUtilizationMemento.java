package com.hp.gwlm.controls;

/**
 * This subclass of UtilizationMemento allows to compute the number of 
 * guest_cpus used by an HPVM guest. The total tick difference is scaled
 * by the virtual size recorded in the older memento.
 **/
class HpvmUtilizationMemento extends UtilizationMemento {
    
    private double vsize;

    HpvmUtilizationMemento(long[] useful, long[] total, double vsize) {
        super(useful, total);
        assert this.maxresources == 1;
        this.vsize = vsize;
    }
    
    double diffUseful(UtilizationMemento outil) {
        if(outil == null) return 0;
        assert outil instanceof HpvmUtilizationMemento;
        HpvmUtilizationMemento oldutil = (HpvmUtilizationMemento) outil;
        return usefulTicks[0] - oldutil.usefulTicks[0];
    }
    
    double diffTotal(UtilizationMemento outil) {
        if(outil == null) return 0;
        assert outil instanceof HpvmUtilizationMemento;
        HpvmUtilizationMemento ohpvmutil = (HpvmUtilizationMemento) outil;
        double diff = totalTicks[0] - ohpvmutil.totalTicks[0];
        return diff * ohpvmutil.vsize;
    }

}
