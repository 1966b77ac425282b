package com.hp.gwlm.common;

import junit.framework.TestCase;

/**
 * The BasicResource rules that the controllers, the arbiter and the
 * deploy validation rest on.
 */
public class BasicResourceTest extends TestCase {

    private static final double EPS = 1e-9;

    private static void assertAmounts(double cpu, double mem, BasicResource r) {
        assertEquals(cpu, r.get("CPU"), EPS);
        assertEquals(mem, r.get("Memory"), EPS);
    }

    public void testArithmeticIsElementWiseAndLeavesOperandsAlone() {
        BasicResource a = new BasicResource(3.0, 8.0);
        BasicResource b = new BasicResource(1.5, 2.0);
        assertAmounts(4.5, 10.0, a.sum(b));
        assertAmounts(1.5, 6.0, a.subtract(b));
        // Multiplied per type: 3 × 1.5 = 4.5 and 8 × 2 = 16.
        assertAmounts(4.5, 16.0, a.multiply(b));
        assertAmounts(2.0, 4.0, a.divideBy(b));
        assertAmounts(3.0, 8.0, a.max(b));
        assertAmounts(1.5, 2.0, a.min(b));
        // Rounded up per type: 1.2 gives 2, and 0.3 gives 1.
        assertAmounts(2.0, 1.0, new BasicResource(1.2, 0.3).ceil());
        assertAmounts(1.0, 2.0, BasicResource.abs(new BasicResource(-1.0, 2.0)));
        // None of the calls above changed a.
        assertAmounts(3.0, 8.0, a);

        BasicResource c = a.create("CPU", 7.0);
        assertAmounts(7.0, 8.0, c);
        assertAmounts(3.0, 8.0, a);
        // The one-argument constructor sets CPU only; Memory is 0.
        assertAmounts(5.0, 0.0, new BasicResource(5.0));
    }

    public void testUnknownTypeIsRefused() {
        try {
            new BasicResource().get("Disk");
            fail("unknown type accepted");
        } catch (IllegalArgumentException e) {
            // the type is not CPU or Memory
        }
    }

    public void testDivisionByZeroGivesZero() {
        BasicResource util = new BasicResource(6.0, 0.0);
        // CdUtils / ResourceTable: weighted utilization over a zero Memory size
        assertAmounts(3.0, 0.0, util.divideBy(new BasicResource(2.0, 0.0)));
        // SimpleAggregator over no samples
        assertAmounts(0.0, 0.0, new BasicResource().divideBy(new BasicResource(0, 0)));
    }

    public void testNormalizeByZeroGivesZero() {
        // CustomCTLR: a reading normalized by a target that has no Memory part
        assertAmounts(2.0, 0.0, new BasicResource(150.0, 5.0).normalizeBy(new BasicResource(75.0, 0.0)));
        // ResourceDomainDescriptor: round up to granularity, Memory granularity is 0
        BasicResource gran = new BasicResource(0.05, 0.0);
        // 0.12 / 0.05 = 2.4, rounded up to 3 granules, gives 0.15. Memory, 64 over a granularity
        // of 0, becomes 0.
        BasicResource rounded = new BasicResource(0.12, 64.0).normalizeBy(gran).ceil().multiply(gran);
        assertAmounts(0.15, 0.0, rounded);
        // three 0.05 minimums sum to 0.15000000000000002: still 3 granules
        BasicResource mins = gran.sum(gran).sum(gran);
        // Dividing by the granularity must take up the noise: the result is 3 granules (0.15), not
        // 4.
        assertAmounts(0.15, 0.0, mins.normalizeBy(gran).ceil().multiply(gran));
    }

    public void testGreaterThanIsTrueWhenAnyTypeIsGreater() {
        BasicResource zero = new BasicResource();
        assertTrue(new BasicResource(0.0, 1.0).hasResourceGreaterThan(zero));
        assertTrue(new BasicResource(2.0, 0.0).hasResourceGreaterThan(new BasicResource(1.0, 5.0)));
        assertFalse(zero.hasResourceGreaterThan(zero));
        // policy.Validate: a negative value makes zero greater
        assertTrue(zero.hasResourceGreaterThan(new BasicResource(-0.5, 0.0)));
    }

    public void testGreaterThanWithGranularityCountsWholeGranules() {
        BasicResource gran = new BasicResource(0.05, 0.0);
        BasicResource two = new BasicResource(2.0, 0.0);
        // a sum of forty 0.05 minimums carries floating point noise
        BasicResource sum = new BasicResource();
        for (int i = 0; i < 40; i++) {
            sum = sum.sum(new BasicResource(0.05, 0.0));
        }
        // Forty sums of 0.05 land near 2.0; counted in whole granules, that is not more than 2.
        assertFalse(sum.hasResourceGreaterThan(two, gran));
        // 2.02 is less than one granule above 2, so it is not greater.
        assertFalse(new BasicResource(2.02, 0.0).hasResourceGreaterThan(two, gran));
        assertTrue(new BasicResource(2.05, 0.0).hasResourceGreaterThan(two, gran));
        assertFalse(two.hasResourceGreaterThan(new BasicResource(2.05, 0.0), gran));
        // Memory has no granularity: compared exactly
        assertTrue(new BasicResource(2.0, 0.001).hasResourceGreaterThan(two, gran));
    }

    public void testEqualValuesAreEqualAndHashAlike() {
        BasicResource a = new BasicResource(1.0, 0.0);
        // Double.equals and Double.hashCode tell 0.0 from -0.0, so BasicResource must compare and
        // hash the values themselves.
        BasicResource b = new BasicResource(1.0, -0.0);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a, a.clone());
        assertFalse(a.equals(new BasicResource(1.0, 1.0)));
    }
}
