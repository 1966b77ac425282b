/*
 * Reads config-import.xml from the classpath and applies one text replacement. It then renames
 * every "imp" to "rul", points the first file:/opt/gwlm/ URL at the test root and decodes the
 * result with XMLDecoder. The decoding tests expect an XMLConfigException with a given key. The
 * validation tests pass the first domain and its workloads to ConfigMediator.validate and collect
 * the error texts. setUp starts the CMS before each test.
 */
package com.hp.gwlm.repository;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;

/**
 * What <code>gwlm import</code> rests on beyond the DTD: the references
 * XMLDecoder resolves, and ValidateDeploy on the imported domain. The data
 * is the CLI tests' <code>config-import.xml</code> with names of its own.
 */
public class ImportRulesTest extends TestCase {

    protected void setUp() throws Exception {
        TestEnv.startCms();
    }

    public void testReferencesResolved() throws Exception {
        // Pointing the policy reference at an undefined name breaks reference resolution.
        assertDecodeFails("name=\"imp_custom\"/>", "name=\"imp_none\"/>",
                          MessageKey.XM_PD_REF_UNDEF);
        // Removing the workload reference leaves a required workload absent; pointing it at
        // imp_wl_a instead repeats a reference.
        assertDecodeFails("<workloadReference name=\"imp_wl_b\"/>", "",
                          MessageKey.XM_WL_REQD);
        assertDecodeFails("<workloadReference name=\"imp_wl_b\"/>",
                          "<workloadReference name=\"imp_wl_a\"/>", MessageKey.XM_WL_REPEAT_REF);
    }

    public void testValidateDeploy() throws Exception {
        // The unchanged data validates with no errors.
        assertEquals(new ArrayList(), validate("", ""));
        // Changing the mode from Managed to Advisory yields the advisory mode error for the pset.
        assertTrue(validate("\"Managed\"", "\"Advisory\"").contains(Utils.getMessageText(
            MessageKey.VALIDATE_ADV_MODE_ERR,
            new Object[] { "pset", "rulhost", "rul_srd", "pset" })));
        assertTrue(validate("<nativeId>0", "<nativeId>7").contains(Utils.getMessageText(
            MessageKey.VALIDATE_NO_DF_FOR_RD,
            new Object[] { "rulhost", "rul_srd", "pset", "pset", "0" })));
        assertTrue(validate("<size>3", "<size>0").contains(Utils.getMessageText(
            MessageKey.VALIDATE_PSET_SIZE_ZERO_ERR,
            new Object[] { "rul_srd", "pset", "rul_wl_a", "0", "rulhost" })));
        assertTrue(validate("<policyReference name=\"imp_util\"/>", "").contains(
            Utils.getMessageText(MessageKey.VALIDATE_NO_PD_FOR_WD, new Object[] { "rul_wl_b" })));
    }

    private void assertDecodeFails(String from, String to, MessageKey key) throws Exception {
        try {
            decode(from, to);
            fail(to);
        } catch (XMLConfigException e) {
            assertSame(to, key, e.getKey());
        }
    }

    /**
     * Validates the decoded domain with its workloads as import does.
     * @return the errors
     */
    private List validate(String from, String to) throws Exception {
        XMLConfigData data = decode(from, to);
        ResourceDomainDescriptor rdd = data.getRDDs()[0];
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        Workload[] wls = new Workload[cds.length];
        for (int i = 0; i < cds.length; i++) {
            // Decoded containers carry negative workload ids that map to the array as -2 - id: id
            // -2 gives index 0, id -3 index 1.
            wls[i] = data.getWLs()[-2 - (int) cds[i].getWkldID()];
        }
        try {
            // A passing validation returns exactly one entry, and the test counts that as no
            // errors.
            assertEquals(1, ConfigMediator.validate(rdd, wls).length);
            return new ArrayList();
        } catch (ValidationException e) {
            return Arrays.asList(e.getErrors());
        }
    }

    /** Decodes the test data after one replacement. */
    private XMLConfigData decode(String from, String to) throws Exception {
        InputStream in = getClass().getResourceAsStream("/com/hp/gwlm/ui/cli/config-import.xml");
        String xml = new String(in.readAllBytes(), "UTF-8");
        in.close();
        // The rename runs after the test's replacement, so the from and to strings use imp names
        // while the expected messages use rul ones.
        xml = xml.replace(from, to).replace("imp", "rul").replaceFirst("file:/opt/gwlm/",
            "file:" + TestEnv.ROOT.getAbsolutePath() + "/");
        return new XMLDecoder(new ByteArrayInputStream(xml.getBytes("UTF-8"))).readObject();
    }
}
