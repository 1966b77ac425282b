package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.conditions.DefaultClause;
import com.hp.gwlm.conditions.OffClause;
import com.hp.gwlm.container.Container;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.controller.addon.MultiPulsePredictor;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.policy.PDTypes;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.hp.gwlm.TestEnv;

import junit.framework.TestCase;

/**
 * The controllers of a deployed SRD, begun behind the licence check: each
 * policy type's controller, made by ControllerFactory, computes its request
 * from the container's size, its reading and the policy's target.
 *<p>
 * Fixed and custom policies run in the code's own Container over a
 * simulated pset; custom metrics arrive through the agent's rendezvous.
 * The utilization controllers read the host's CPU use in a real container,
 * so they get their size and utilization from a small stand-in (Box).
 *</p>
 */
public class ControllerTest extends TestCase {

    private static final String[] PROPS = {
        "com.hp.gwlm.os.sim.enable",
        "com.hp.gwlm.node.UtilizationCTLR.slowAcquire",
        "com.hp.gwlm.node.OwnBorrowCTLR.satDemand",
        CustomCTLR.CSTM_RC_SHARES_METRIC_PFX_PROP_NAME,
        AddOnController.TYPE_PROP_NAME,
        AddOnController.PROP_NAME_PFX + "MXController.points",
        AddOnController.PROP_NAME_PFX + "MXController.weight",
    };

    /** Controllers and containers to destruct. */
    private List made = new ArrayList();

    protected void setUp() throws Exception {
        TestEnv.init();
        System.setProperty("com.hp.gwlm.os.sim.enable", "on");
    }

    protected void tearDown() {
        for (int i = made.size() - 1; i >= 0; i--) {
            Object o = made.get(i);
            if (o instanceof Controller) {
                ((Controller) o).destruct();
            } else {
                ((ContainerMgr) o).destruct();
            }
        }
        for (int i = 0; i < PROPS.length; i++) {
            System.clearProperty(PROPS[i]);
        }
    }

    /** A container of the given size, utilization (0 to 1) and CPU granularity. */
    private static class Box implements InvocationHandler {
        double size, util, gran = 1;

        Box(double size, double util) {
            this.size = size;
            this.util = util;
        }

        public Object invoke(Object proxy, Method m, Object[] args) {
            String n = m.getName();
            double v = n.equals("getSize") ? size : n.equals("getUtilization") ? util
                : n.equals("getGranularity") ? gran : Double.NaN;
            if (Double.isNaN(v)) {
                throw new UnsupportedOperationException(n);
            }
            return new BasicResource(v);
        }
    }

    private static PolicyDescriptor pd(String type, double min, double own, double max,
                                       double target, String metric) throws Exception {
        return PDFactory.create(type + "_policy", type, metric, new Integer(1), new BasicResource(1),
            new BasicResource(min), new BasicResource(own), new BasicResource(max),
            new BasicResource(1), new BasicResource(target), null, null);
    }

    private Controller ctlr(PolicyDescriptor pd, Box box) throws Exception {
        Controller c = ControllerFactory.create(pd, (ContainerMgr) Proxy.newProxyInstance(
            ContainerMgr.class.getClassLoader(), new Class[]{ContainerMgr.class}, box));
        made.add(c);
        return c;
    }

    private static double request(Controller c, PolicyDescriptor pd) {
        return c.computeRequest(pd, System.currentTimeMillis()).getRequest().get("CPU");
    }

    /** Sends a value as gwlmsend does and waits until the agent has received it. */
    private static void send(String metric, double value) throws Exception {
        DRMediator drm = DRMediator.getInstance();
        DataReceiver dr = drm.registerMetricName(metric);
        try {
            FileWriter w = new FileWriter(drm.getMetricDirectoryPath() + metric);
            w.write(value + "\n");
            w.close();
            for (int i = 0; i < 500 && dr.getMetric().getValue().get("CPU") != value; i++) {
                Thread.sleep(10);
            }
            assertEquals(value, dr.getMetric().getValue().get("CPU"), 0);
        } finally {
            drm.deRegisterMetricName(metric);
        }
    }

    public void testFixedAndCustomPoliciesInAContainerOnASimulatedPset() throws Exception {
        PolicyDescriptor fixed = pd(PDTypes.FIXED, 3, 0, 0, 0, null);
        PolicyDescriptor custom = pd(PDTypes.CUSTOM, 1, 1, 3, 10, "sim_metric");
        fixed.assignID(1);
        custom.assignID(2);
        ContainerDescriptor cd = new ContainerDescriptor(new BasicResource(1), new BasicResource(3),
            new BasicResource(2), 7, "ws", "localhost", ContainerTypes.PSET);
        cd.attachPolicy(new PolicyDescriptor[]{fixed, custom});
        Container c = new Container(cd, 3600000, null);
        made.add(c);
        send("sim_metric", 12.5);

        PolicyDescriptor[] out = c.getLastContainerDescriptor().getPolicyDescriptors();
        assertEquals(2.0, c.getSize().get("CPU"), 0);
        assertEquals(2.0, out[0].getReading().get("CPU"), 0);   // fixed: the reading is the size
        assertEquals(3.0, out[0].getRequest().get("CPU"), 0);   // and the request its target
        assertEquals(12.5, out[1].getReading().get("CPU"), 0);
        // size * (1 + rate * (reading - target) / target)
        assertEquals(2.5, out[1].getRequest().get("CPU"), 1e-9);
    }

    public void testUtilizationAimsAtItsTarget() throws Exception {
        PolicyDescriptor pd = pd(PDTypes.UTILIZATION, 0, 0, 8, 50, null);
        assertEquals(2.0, request(ctlr(pd, new Box(4, 0.25)), pd), 0);   // 4 * 25 / 50
    }

    public void testSlowAcquireGrowsByTheRelativeExcessOnly() throws Exception {
        PolicyDescriptor pd = pd(PDTypes.UTILIZATION, 0, 0, 8, 50, null);
        Controller c = ctlr(pd, new Box(4, 0.75));
        assertEquals(6.0, request(c, pd), 0);   // proportional: 4 * 75 / 50
        System.setProperty("com.hp.gwlm.node.UtilizationCTLR.slowAcquire", "on");
        assertEquals(5.0, request(c, pd), 0);   // 4 + 25 / 50, up to a whole CPU
    }

    public void testOwnBorrowSatisfiesDemand() throws Exception {
        PolicyDescriptor pd = pd(PDTypes.OWN_BORROW, 1, 3, 8, 80, null);
        Box box = new Box(2, 0.96);
        Controller c = ctlr(pd, box);
        assertEquals(3.0, request(c, pd), 0);   // below owned: straight to owned
        box.size = 4;
        assertEquals(6.0, request(c, pd), 0);   // then half way to the maximum
        System.setProperty("com.hp.gwlm.node.OwnBorrowCTLR.satDemand", "off");
        assertEquals(5.0, request(c, pd), 0);   // 4 * 96 / 80, up to a whole CPU
    }

    public void testConditionalRunsItsActivePolicy() throws Exception {
        PolicyDescriptor off = pd(PDTypes.FIXED, 3, 0, 0, 0, null);
        PolicyDescriptor dflt = pd(PDTypes.FIXED, 1, 0, 0, 0, null);
        off.assignID(11);
        dflt.assignID(12);
        PolicyDescriptor cpd = PDFactory.create("cond", PDTypes.CONDITIONAL, null, null, null, null,
            null, null, null, null, new ConditionClause[]{new OffClause(), new DefaultClause()},
            new PolicyDescriptor[]{off, dflt});
        Controller c = ctlr(cpd, new Box(2, 0));
        cpd.evaluateCondition();   // as the container's clock does

        PolicyDescriptor out = c.computeRequest(cpd, 1);
        assertEquals(12, out.getActive().getID());
        assertEquals(1.0, out.getRequest().get("CPU"), 0);
        assertNull(c.getClipped(out));
    }

    public void testRequestClippedToMaximumAndRoundedToGranularity() throws Exception {
        PolicyDescriptor pd = pd(PDTypes.CUSTOM, 0, 0, 2, 10, "clip_metric");
        Box box = new Box(2, 0);
        box.gran = 0.25;
        Controller c = ctlr(pd, box);

        send("clip_metric", 10);
        assertEquals(2.0, request(c, pd), 0);
        assertNull(c.getClipped(pd));          // within the range: nothing clipped

        send("clip_metric", 20.5);             // 2 * (1 + 10.5 / 10) = 4.1
        assertEquals(2.0, request(c, pd), 0);
        assertEquals(4.0, c.getClipped(pd).get("CPU"), 1e-9);    // nearest granule

        System.setProperty(CustomCTLR.CSTM_RC_SHARES_METRIC_PFX_PROP_NAME, "clip_");
        assertEquals(2.0, request(c, pd), 0);  // shares: 20.5 / 10 = 2.05
        assertEquals(2.25, c.getClipped(pd).get("CPU"), 1e-9);   // rounded up
    }

    public void testAddOnControllerSelectedByProperty() throws Exception {
        System.setProperty(AddOnController.TYPE_PROP_NAME, "MX");
        System.setProperty(AddOnController.PROP_NAME_PFX + "MXController.points", "2");
        System.setProperty(AddOnController.PROP_NAME_PFX + "MXController.weight", "0.5");
        PolicyDescriptor pd = pd(PDTypes.UTILIZATION, 0, 0, 8, 50, null);
        Box box = new Box(4, 0.75);
        Controller c = ctlr(pd, box);
        assertEquals(6.0, request(c, pd), 0);   // 3 CPUs busy / 0.5
        box.util = 0.25;
        // the weighted peak (3 * 0.5) outweighs 1 CPU busy, where the plain rule gives 2
        assertEquals(3.0, request(c, pd), 0);
    }

    /** The MP add-on's predictor keeps the coefficient that brings the error under the threshold. */
    public void testMultiPulsePredictorKeepsItsBestCoefficient() throws Exception {
        double[] x = new double[24];   // x[n] = 1.6 x[n-1] - 0.8 x[n-2]: two coefficients suffice
        x[0] = 1;
        x[1] = 2;
        for (int n = 2; n < x.length; n++) {
            x[n] = 1.6 * x[n - 1] - 0.8 * x[n - 2];
        }
        double[] a = new double[5];
        int[] loc = new int[5];
        double[] err = { 1e-4, 0 };
        assertEquals(2, new MultiPulsePredictor(8, 4, 16, null).getPredictor(x, a, loc, err));
        assertEquals(0, err[1], 1e-9);
        assertEquals(x[23], a[0] * x[23 - loc[0]] + a[1] * x[23 - loc[1]], 1e-9);
    }
}
