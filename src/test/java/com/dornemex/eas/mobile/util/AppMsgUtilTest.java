/*
 * Tests AppMsgUtil's pure helpers (decision text, SMS part counts, reply parsing, priority
 * mapping) and two helpers that read configuration. appendOtherNotice is fed a PortalInfo item
 * through portal(), and the boolean system parameters are read from T_BAS_PARAM. portal() rewrites
 * the host.config file and reloads Configuration, so each call replaces the previous item, and
 * dropConfig resets it once the class is done.
 */
package com.dornemex.eas.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.Context;
import com.dornemex.eas.mobile.PriorityEnum;
import com.dornemex.eas.mobile.ReceiveMobileMessageInfo;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.host.HostDb;
import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Test;

public class AppMsgUtilTest {
    /**
     * Each decision group ends in ':' and holds a number, a label and a result separated by ';';
     * AppMsgUtilQueueTest reuses this string.
     */
    static final String DECISIONS = "0;无;全部;:1;打回修改;不同意;:2;中止申请;不同意;:3;申请者决定;不同意;";

    /** Host part: the PortalInfo item of the host configuration, from a file with these attributes. */
    static ConfigurationItem portal(String attributes) throws Exception {
        // Each call creates a new temporary file, and deleteOnExit removes it only when the JVM
        // ends.
        File file = File.createTempFile("host-config", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<configuration><PortalInfo " + attributes + "/></configuration>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.config", file.getPath());
        Configuration.reload();
        return Configuration.getInstance().getConfigItem("PortalInfo");
    }

    @AfterClass
    public static void dropConfig() {
        System.clearProperty("host.config");
        Configuration.reload();
    }

    @Test
    public void decisionsBecomeNumberedReplies() {
        // Group 0, whose result is 全部, expands to both 10 and 20; every other group's number
        // follows a 2, so group 1 gives 21.
        assertEquals("10：同意，无；20：不同意，无；21：不同意，打回修改；22：不同意，中止申请；23：不同意，申请者决定",
                AppMsgUtil.constructMessage(DECISIONS));
        // A group with only two fields produces no entry, which leaves the empty string.
        assertEquals("", AppMsgUtil.constructMessage("5;short;"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main writes to System.out, so its output is captured and the stream is restored in
        // finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            AppMsgUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints an empty line and then the decision text for this same string.
        assertEquals(System.lineSeparator() + AppMsgUtil.constructMessage(DECISIONS) + System.lineSeparator(), printed.toString());
    }

    @Test
    public void smsPartsCommandParamsAndPriorities() {
        // A null text still counts as one part; 70 characters fit in one part, 71 need two and 141
        // need three.
        assertEquals(1, AppMsgUtil.countSplitNumber(null));
        assertEquals(1, AppMsgUtil.countSplitNumber(new String(new char[70]).replace('\0', 'x')));
        assertEquals(2, AppMsgUtil.countSplitNumber(new String(new char[71]).replace('\0', 'x')));
        assertEquals(3, AppMsgUtil.countSplitNumber(new String(new char[141]).replace('\0', 'x')));

        // Both ASCII spaces and the ideographic space U+3000 split parameters, a run of them
        // counts once and leading ones are dropped; input made only of spaces yields null.
        assertArrayEquals(new String[] { "1", "agree", "fine" }, AppMsgUtil.getCommandParams(" 1\u3000agree  fine"));
        assertNull(AppMsgUtil.getCommandParams("\u3000 "));

        assertEquals(20, AppMsgUtil.getPriority(PriorityEnum.HIGHT));
        assertEquals(0, AppMsgUtil.getPriority(PriorityEnum.LOW));
        assertEquals(PriorityEnum.LOW, AppMsgUtil.getPriorityEnum(0));
        assertEquals(PriorityEnum.HIGHT, AppMsgUtil.getPriorityEnum(20));
        // 15, which is neither 0 nor 20, maps to COMMON.
        assertEquals(PriorityEnum.COMMON, AppMsgUtil.getPriorityEnum(15));
    }

    @Test
    public void assignIdComesFromTheProcessCustomString() {
        // The id is whatever follows for.process. in the parent message's custom string; an empty
        // remainder, another prefix or no parent all give null.
        assertEquals("abc", AppMsgUtil.getAssignID(reply("for.process.abc")));
        assertNull(AppMsgUtil.getAssignID(reply("for.process.")));
        assertNull(AppMsgUtil.getAssignID(reply("other")));
        assertNull(AppMsgUtil.getAssignID(new ReceiveMobileMessageInfo()));
    }

    private static ReceiveMobileMessageInfo reply(String customStr) {
        SendMobileMessageInfo sent = new SendMobileMessageInfo();
        sent.setCustomStr(customStr);
        ReceiveMobileMessageInfo reply = new ReceiveMobileMessageInfo();
        reply.setParentMsg(sent);
        return reply;
    }

    @Test
    public void otherNoticeLinksToTheSystem() throws Exception {
        StringBuffer content = new StringBuffer("body");
        // isAllowEMailAudit is trimmed and read without regard to case, and host, port,
        // contextroot and rederectTo are joined into the URL used as both the link and its text.
        AppMsgUtil.appendOtherNotice(Locale.ENGLISH, content, portal(
                "isAllowEMailAudit=' TRUE ' host='eas.local' port='8080' contextroot='/easweb' rederectTo='/approve'"));
        assertEquals("body<br/>You can also approve this task in the system: <a href='http://eas.local:8080/easweb/approve'>"
                + "http://eas.local:8080/easweb/approve</a> (opens the system to approve the task)", content.toString());

        content = new StringBuffer("body");
        AppMsgUtil.appendOtherNotice(Locale.ENGLISH, content, portal("isAllowEMailAudit='true' host='eas.local'"));
        assertEquals("body<br/>You can also approve this task in the system: <a href='", content.toString());

        // isAppendOtherNotice false turns the notice off even when audit is allowed, and an audit
        // value other than true turns it off too.
        for (String off : new String[] { "isAppendOtherNotice='false' isAllowEMailAudit='true'", "isAllowEMailAudit='no'" }) {
            content = new StringBuffer("body");
            AppMsgUtil.appendOtherNotice(Locale.ENGLISH, content, portal(off));
            assertEquals("body", content.toString());
        }
    }

    @Test
    public void parameterIsTrueOnlyWhenStoredTrue() throws Exception {
        Context ctx = new Context(null, "eas", "param" + System.nanoTime(), Locale.ENGLISH);
        // With no T_BAS_PARAM row the parameter is false; the stored value True counts regardless
        // of case, yes does not, and a blank name finds nothing.
        assertFalse(AppMsgUtil.disableSMSApprove(ctx));
        try (Connection c = HostDb.getConnection(ctx.getAIS())) {
            c.createStatement().execute("insert into T_BAS_PARAM values ('DisableSMSApprove', 'True'), ('Other', 'yes')");
        }
        assertTrue(AppMsgUtil.disableSMSApprove(ctx));
        assertFalse(AppMsgUtil.paramValueIsTrue("Other", ctx));
        assertFalse(AppMsgUtil.paramValueIsTrue(" ", ctx));
    }
}
