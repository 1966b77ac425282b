/*
 * Runs the configuration commands through run, which returns the exit code and leaves the
 * command's two streams in out and err; err doubles as the message of assertions so a failure
 * shows its text. Expected text is assembled from the same message keys through
 * Utils.getMessageText, so it follows the message catalogue rather than fixed wording. The tests
 * rename and delete stored objects freely because setUp's clobbering import puts them back before
 * the next one. The File-repository test instead runs each command in a JVM of its own through
 * ToolJvm and reads that output from ToolJvm.output. data supplies every imported file.
 */
package com.hp.gwlm.ui.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.ToolJvm;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Utils;

/**
 * The configuration commands (import, export, list, rename, delete) run as
 * <code>GwlmCli.main</code> joins them, against the CMS of the tests; their
 * exits are caught. Each test starts from the definitions of
 * <code>config-import.xml</code>, imported again with <code>--clobber</code>.
 */
public class ConfigCommandsTest extends CliTestCase {

    /**
     * The --clobber import overwrites whatever an earlier test renamed or deleted, so every test
     * sees the same stored definitions.
     */
    protected void setUp() throws Exception {
        TestEnv.startCms();
        // Replacing the empty string with itself leaves the text as it is, so only the DTD
        // location is rewritten.
        File data = data("cli-import.xml", "", "");
        assertEquals(err, 0, run("import --clobber --mute --file=" + data));
    }

    public void testImportListExportAndImportTheExport() throws Exception {
        assertEquals(0, run("list --policy"));
        String[] pds = { "imp_fixed Fixed", "imp_util Utilization", "imp_ownborrow OwnBorrow",
                         "imp_custom Custom", "imp_cond Conditional" };
        for (int i = 0; i < pds.length; i++) {
            // Each entry becomes, for example, "imp_fixed type=Fixed"; requiring an index above 0
            // means it must appear after text that precedes it.
            assertTrue(out, out.indexOf(pds[i].replaceFirst(" ", " type=")) > 0);
        }
        assertEquals(0, run("list --workload=imp_wl_b --srd=imp_srd"));
        // Two selectors give one line each, the workload first and the SRD second, with nothing
        // else around them.
        assertEquals("Workload: name=imp_wl_b" + Cmd.NL + "SRD: name=imp_srd deployed=false"
                     + Cmd.NL, out);

        File all = new File(TestEnv.ROOT, "cli-export.xml");
        assertEquals(err, 0, run("export --all --file=" + all));
        String xml = new String(Files.readAllBytes(all.toPath()), "UTF-8");
        assertTrue(xml.indexOf("<file/>") > 0 && xml.indexOf("<default/>") > 0);
        assertTrue(xml.indexOf("response=\"Inverse\"") > 0);
        assertTrue(xml.indexOf("<workloadReference name=\"imp_wl_b\"/>") > 0);
        // the export carries the stored times: no --clobber needed
        assertEquals(err, 0, run("import --mute --file=" + all));

        // Without --file the export goes to out; only the named policy and domain are written,
        // with no workload definitions.
        assertEquals(0, run("export --policy=imp_cond --srd=imp_srd"));
        assertTrue(out.indexOf("<compositePolicyDefinition name=\"imp_cond\"") > 0);
        assertTrue(out.indexOf("<sharedResourceDomain") > 0);
        assertTrue(out.indexOf("<workloadDefinition") < 0);
    }

    public void testRenameEachKind() throws Exception {
        String[] kinds = { "policy imp_util", "workload imp_wl_b", "srd imp_srd" };
        for (int i = 0; i < kinds.length; i++) {
            // Each entry splits into the option name and the object's name, for example "policy"
            // and "imp_util".
            String[] k = kinds[i].split(" ");
            // For example "rename --policy imp_util imp_util2"; success must also leave err empty.
            assertEquals(0, run("rename --" + k[0] + " " + k[1] + " " + k[1] + "2"));
            assertEquals(err, "", err);
            assertEquals(0, run("list --" + k[0] + "=" + k[1] + "2"));
            assertTrue(out, out.indexOf("name=" + k[1] + "2") > 0);
        }
        // the references follow the new names
        assertEquals(0, run("export --srd=imp_srd2 --workload=imp_wl_b2"));
        assertTrue(out.indexOf("<policyReference name=\"imp_util2\"/>") > 0);
        assertTrue(out.indexOf("<workloadReference name=\"imp_wl_b2\"/>") > 0);
        // Each object is renamed back to its old name.
        for (int i = 0; i < kinds.length; i++) {
            String[] k = kinds[i].split(" ");
            assertEquals(0, run("rename --" + k[0] + " " + k[1] + "2 " + k[1]));
        }
    }

    public void testDeleteAndAPolicyInUse() throws Exception {
        // One run deletes both; each kind reports its own message with both counts at 1.
        assertEquals(0, run("delete --srd=imp_srd --workload=imp_wl_c"));
        assertEquals(Utils.getMessageText(MessageKey.CLI_X_N_SRD_DELETED, new Object[] {
                         new Integer(1), new Integer(1) }) + Cmd.NL
                     + Utils.getMessageText(MessageKey.CLI_X_N_WKLD_DELETED, new Object[] {
                         new Integer(1), new Integer(1) }) + Cmd.NL, out);
        assertEquals(0, run("list --srd"));
        assertTrue(out.indexOf("imp_srd") < 0);

        // imp_cond still refers to imp_fixed
        assertEquals(0, run("delete --policy=imp_fixed --policy=imp_custom"));
        // The exit stays 0, but err names the policy still in use and out reports 0 deleted, so
        // imp_custom was left too; it is deleted alone below.
        assertTrue(err, err.indexOf("imp_fixed") > 0);
        assertEquals(Utils.getMessageText(MessageKey.CLI_NUM_POL_DELETED, new Object[] {
                         new Integer(0) }) + Cmd.NL, out);
        assertEquals(0, run("delete --policy=imp_custom"));
        // Listing a name that no longer exists still exits 0, with the not-found message as the
        // whole of err.
        assertEquals(0, run("list --policy=imp_custom"));
        assertEquals(message(MessageKey.CLI_POL_NOT_FOUND, "imp_custom"), err);
    }

    public void testHelpAndOptionErrors() throws Exception {
        String[] cmds = { "import", "export", "list", "rename", "delete" };
        for (int i = 0; i < cmds.length; i++) {
            // Each command's --help exits 0, and out begins with that command's usage line.
            assertEquals(0, run(cmds[i] + " --help"));
            assertTrue(out, out.startsWith(Utils.getMessageText(MessageKey.CLI_USAGE,
                                                                new Object[] { cmds[i] })));
        }
        // Two kinds in one rename, a rename with one name, an export or delete with no selector,
        // an extra argument, an unknown option, and a repeated --file; each must exit 1 with the
        // usage of its first word somewhere in err.
        String[] wrong = { "rename --policy --srd a b", "rename --workload a", "export",
                           "export --all extra", "delete", "list --bogus",
                           "import --file=a --file=b" };
        for (int i = 0; i < wrong.length; i++) {
            assertEquals(wrong[i], 1, run(wrong[i]));
            assertTrue(err, err.indexOf(Utils.getMessageText(MessageKey.CLI_USAGE,
                new Object[] { wrong[i].split(" ")[0] })) >= 0);
        }
    }

    /** An unknown name or a bad file: the code's own message, and exit 1. */
    public void testUnknownNamesAndBadFiles() throws Exception {
        assertEquals(1, run("export --policy=nosuch"));
        // err is exactly the not-found message followed by the message that nothing was exported.
        assertEquals(message(MessageKey.CLI_POL_NOT_FOUND, "nosuch")
                     + message(MessageKey.CLI_EXPORT_NOTHING, null), err);
        assertEquals(1, run("delete --srd=nosuch"));
        assertEquals(message(MessageKey.CLI_SRD_NOT_FOUND, "nosuch")
                     + message(MessageKey.CLI_NONE_DELETED, null), err);
        File none = new File(TestEnv.ROOT, "no-such.xml");
        // A file that does not exist: err names its path.
        assertEquals(1, run("import --file=" + none));
        assertTrue(err, err.indexOf(none.toString()) > 0);
        // an element the DTD does not declare
        File bad = data("cli-bad.xml", "<own>1</own>", "<own>1</own><share>1</share>");
        // The read error ends err, wrapping the document error text.
        assertEquals(1, run("import --file=" + bad));
        assertTrue(err, err.endsWith(message(MessageKey.CLI_IMPORT_READ_ERR,
            Utils.getMessageText(MessageKey.XM_DOC_ERR, null))));
        // the stored domain is not the one in the file
        assertEquals(1, run("import --file=" + new File(TestEnv.ROOT, "cli-import.xml")));
        // Since setUp's import, the stored domain counts as updated, so without --clobber the
        // import is refused with one line naming the domain.
        assertEquals("Shared Resource Domain \"imp_srd\" "
                     + Utils.getMessageText(MessageKey.CLI_OBJ_UPDATED, null) + "; --clobber "
                     + Utils.getMessageText(MessageKey.CLI_REQD, null) + Cmd.NL, err);
    }

    /**
     * The File repository, each command in a JVM of its own as bin/gwlm runs
     * it: a container given a new id keeps clear of those stored earlier.
     */
    public void testFileRepositoryKeepsStoredContainersAcrossRuns() throws Exception {
        // Passed to each child JVM so that every command uses the File repository.
        String[] file = { "com.hp.gwlm.repository.type=File" };
        File srd = new File(TestEnv.ROOT, "cli-file-srd.xml");
        assertEquals(0, ToolJvm.run(GwlmCli.class, file, new String[] { "import", "--clobber",
            "--mute", "--file=" + data("cli-file.xml", "", "") }));
        assertEquals(0, ToolJvm.run(GwlmCli.class, file, new String[] { "export",
            "--srd=imp_srd", "--file=" + srd }));
        String xml = new String(Files.readAllBytes(srd.toPath()), "UTF-8");
        // The first id just before name="imp_pset" becomes -1, so the next import has to give that
        // container a new id.
        Files.write(srd.toPath(), xml.replaceFirst("id=\"[0-9]+\" name=\"imp_pset\"",
            "id=\"-1\" name=\"imp_pset\"").getBytes("UTF-8"));
        assertEquals(0, ToolJvm.run(GwlmCli.class, file, new String[] { "import", "--clobber",
            "--mute", "--file=" + srd }));
        assertEquals(0, ToolJvm.run(GwlmCli.class, file, new String[] { "export",
            "--srd=imp_srd" }));
        // Both workload references are still exported after the container's new id was given out.
        assertTrue(ToolJvm.output, ToolJvm.output.indexOf("<workloadReference name=\"imp_wl_a\"/>") > 0);
        assertTrue(ToolJvm.output, ToolJvm.output.indexOf("<workloadReference name=\"imp_wl_b\"/>") > 0);
    }

    /**
     * Writes the test data, after one replacement, into the test root,
     * naming the DTD installed there.
     */
    private static File data(String name, String from, String to) throws IOException {
        // Every call reads config-import.xml; name only chooses the file written.
        InputStream in = ConfigCommandsTest.class.getResourceAsStream("config-import.xml");
        String xml = new String(in.readAllBytes(), "UTF-8");
        in.close();
        File f = new File(TestEnv.ROOT, name);
        // The one replacement comes first, then the first file:/opt/gwlm/ prefix is pointed at the
        // test root, where the DTD is installed.
        Files.write(f.toPath(), xml.replace(from, to).replaceFirst("file:/opt/gwlm/",
            "file:" + TestEnv.ROOT.getAbsolutePath() + "/").getBytes("UTF-8"));
        return f;
    }
}
