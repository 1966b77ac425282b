/*
 * Runs policy descriptors through PDFactory.validate and matches the errors it throws, or the
 * warnings it returns, against the texts Utils builds for each MessageKey. pd builds a simple
 * policy from a type, a priority and four CPU amounts, and cond wraps one policy in a conditional
 * policy of one clause. errors turns a ValidationException into its error list and a passing
 * validation into an empty list. assertErrors then requires exactly the given keys.
 */
package com.hp.gwlm.policy;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.conditions.DefaultClause;
import com.hp.gwlm.conditions.FileClause;
import com.hp.gwlm.util.Utils;

/**
 * The policy rules of Validate, as PDFactory applies them to every policy
 * that import, the GUI and the repository create.
 */
public class ValidateTest extends TestCase {

    protected void setUp() {
        TestEnv.init();
    }

    public void testSimplePolicyRules() throws Exception {
        // Min 2 above max 1 and own 3 above max 1 give both errors; priority 100 adds none.
        assertErrors(pd(PDTypes.OWN_BORROW, 100, 2, 3, 1, 75),
                     new MessageKey[] { MessageKey.VALIDATE_PD_MIN_LE_MAX,
                                        MessageKey.VALIDATE_PD_OB_OWN_LE_MAX });
        // For a custom policy, min 2 above own 1 is the only error.
        assertErrors(pd(PDTypes.CUSTOM, 100, 2, 1, 3, 10),
                     new MessageKey[] { MessageKey.VALIDATE_PD_CSTM_MIN_LE_OWN });
        // A fixed policy with every amount zero fails only the fixed size rule.
        assertErrors(pd(PDTypes.FIXED, 0, 0, 0, 0, 0),
                     new MessageKey[] { MessageKey.VALIDATE_PD_FIXED_SIZE });
        // Only the negative min is reported; own 1 and max 2 are in order.
        assertErrors(pd(PDTypes.OWN_BORROW, 100, -1, 1, 2, 75),
                     new MessageKey[] { MessageKey.VALIDATE_PD_MIN_NONNEG });
        // Priority 0 and target 150 break the priority and utilization limits; only these two
        // texts are checked, not the count.
        List errs = errors(pd(PDTypes.UTILIZATION, 0, 0, 0, 2, 150));
        assertTrue(errs.contains(text(MessageKey.VALIDATE_PD_UTIL_LE_MAX,
                                      new Double(Validate.MAX_UTILIZATION))));
        assertTrue(errs.contains(text(MessageKey.VALIDATE_PD_POSITIVE_PRIORITY,
                                      new Integer(Validate.MAX_PRIORITY))));
        // a target near the limits is allowed, with a warning
        String[] warnings = PDFactory.validate(pd(PDTypes.UTILIZATION, 1, 0, 0, 2, 99.5), null);
        assertEquals(Arrays.asList(new String[] { text(MessageKey.VALIDATE_PD_UTIL_LT_SUGG_MAX,
            new Double(Validate.SUGGESTED_MAX_UTILIZATION)) }), Arrays.asList(warnings));
    }

    public void testConditionalRules() throws Exception {
        PolicyDescriptor fixed = pd(PDTypes.FIXED, 0, 1, 0, 0, 0);
        // A conditional policy needs a default clause, so a lone FileClause fails.
        PolicyDescriptor noDefault = cond("c_nodflt", fixed, new FileClause());
        assertErrors(noDefault, new MessageKey[] { MessageKey.VALIDATE_PD_CONDITIONAL_NO_DEFAUALT });
        PolicyDescriptor ok = cond("c_ok", fixed, new DefaultClause());
        assertEquals(0, PDFactory.validate(ok, null).length);
        // Putting the valid conditional policy c_ok inside another is refused as nesting.
        assertErrors(cond("c_outer", ok, new DefaultClause()),
                     new MessageKey[] { MessageKey.VALIDATE_PD_CONDITIONAL_NESTED });
    }

    private void assertErrors(PolicyDescriptor pd, MessageKey[] keys) throws Exception {
        List errs = errors(pd);
        assertEquals(errs.toString(), keys.length, errs.size());
        for (int i = 0; i < keys.length; i++) {
            // Conditional messages take the policy name and "c_ok" as arguments, which fits the
            // nested case; simple policy messages take none.
            assertTrue(errs.toString(), errs.contains(Utils.getMessageText(keys[i],
                PDTypes.isConditional(pd) ? new Object[] { pd.getName(), "c_ok" } : null)));
        }
    }

    private static List errors(PolicyDescriptor pd) {
        try {
            PDFactory.validate(pd, null);
            // An empty list stands for a validation that threw nothing; returned warnings are
            // ignored here.
            return Arrays.asList(new String[0]);
        } catch (ValidationException e) {
            return Arrays.asList(e.getErrors());
        }
    }

    private static String text(MessageKey key, Object arg) {
        return Utils.getMessageText(key, new Object[] { arg });
    }

    /** A policy of the type with a CPU amount for each value. */
    private static PolicyDescriptor pd(String type, int priority, double min, double own,
                                       double max, double target) throws Exception {
        BasicResource one = new BasicResource(1);
        return PDFactory.create("p_" + type, type, "v_metric", new Integer(priority), one,
            new BasicResource(min), new BasicResource(own), new BasicResource(max), one,
            new BasicResource(target), null, null);
    }

    /** A conditional policy of one clause. */
    private static PolicyDescriptor cond(String name, PolicyDescriptor pd, ConditionClause cc)
        throws Exception {
        return PDFactory.create(name, PDTypes.CONDITIONAL, null, null, null, null, null, null,
            null, null, new ConditionClause[] { cc }, new PolicyDescriptor[] { pd });
    }
}
