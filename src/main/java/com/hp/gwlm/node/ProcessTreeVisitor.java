package com.hp.gwlm.node;

import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.MultiwayTreeVisitor;

/**
 * ProcessTreeVisitor is an abstract class extending MultiwayTreeVisitor thus
 * providing process tree specific functionality.
 */
public abstract class ProcessTreeVisitor extends MultiwayTreeVisitor {

    public abstract boolean accept(ProcessTree node);

    public boolean accept(MultiwayTree node) {
        return accept((ProcessTree)node);
    }
}
