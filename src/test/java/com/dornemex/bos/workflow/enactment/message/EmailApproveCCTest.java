/*
 * Sends the notify message of an approval activity whose mail body is the marker
 * {USE_NEW_MAIL_APPROVE} and checks the carbon-copy page that comes out. The page is built from
 * the JSON design stored for definition proc1 in language l2, the running process p1, its bill
 * with two lines of parts, and one earlier approval opinion. The test reads back every message
 * header and checks two things. The first message keeps the raw marker. The second carries the
 * rendered HTML, with the bill's values, the parts table, the memo text and the history, while the
 * design's title, buttons, hidden field and approval link are left out.
 */
package com.dornemex.bos.workflow.enactment.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.workflow.enactment.WfActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.Test;

/** J15: a mail whose body asks for the new mail approval page gets the CC page of the process's bill. */
public class EmailApproveCCTest {
    /**
     * Design of the approval page. Its title, its Consent button, its Total field shown only when
     * showSum is true, and its PC link all appear here, but the test expects them to be absent
     * from the CC page. The summary, parts table, memo and history must be present.
     */
    private static final String PAGE = "{\"modelStyle\": \"DIV\", \"language\": \"l2\","
            + " \"divIdList\": [\"titleArea\", \"approveBtnArea\", \"billDigestArea\", \"billEntriesArea\", \"memo\"],"
            + " \"mailTitleArea\": {\"titleName\": \"from the design\"},"
            + " \"mailBtnArea\": {\"btnList\": [{\"btnName\": \"Consent\", \"approveResult\": true}]},"
            + " \"mailDigestArea\": {\"title\": \"Summary\", \"billDigestFields\": ["
            + "   {\"digestFieldName\": \"No\", \"digestFieldCode\": \"bill.number\"},"
            + "   {\"digestFieldName\": \"Day\", \"digestFieldCode\": \"bill.bizDate\"},"
            + "   {\"digestFieldName\": \"Total\", \"digestFieldCode\": \"bill.amount\", \"displayVar\": \"showSum\"}]},"
            + " \"mailEntriesAreas\": [{\"entriesTitle\": \"Parts\", \"entriesFieldList\": [{\"thName\": \"Part\", \"thCode\": \"bill.lines.parts.name\"}]}],"
            + " \"mailTextAreas\": [{\"divId\": \"memo\", \"textAreaTitle\": \"Note\", \"textAreaContent\": \"Amount @@amount\"}],"
            + " \"showHisApprove\": true, \"mailHisApproveArea\": {\"title\": \"History\"},"
            + " \"showSysApproveUrl\": true, \"mailApproveUrlArea\": {\"sysApproveName\": \"Open in PC\"}}";

    @Test
    public void ccMailCarriesThePageWithTheBillsValuesAndHistoryButNoButtonsOrLink() throws Exception {
        MsgWorld w = new MsgWorld();
        w.msg.setSendMail(true);
        w.msg.setTitle(null, "Bill @@bill.number");
        w.msg.setBody(null, "{USE_NEW_MAIL_APPROVE}");
        // u2 is added as a participant, so the message goes to a second user besides the one it
        // would otherwise go to.
        w.approve.getParticipants().add("u2");
        w.sql("insert into T_WFR_MAILAPPROVEPAGE (FID, FPROCDEFID, FLANGUAGE, FJSONINFO) values ('pg1', 'proc1', 'l2', ?)", PAGE);
        // amount 300 feeds the memo text "Amount @@amount"; showSum false hides the Total digest
        // field.
        w.process("p1", "amount", 300, "showSum", Boolean.FALSE);
        // Task t0 of u1 is stored in the completed state, with the definition's hash, so its
        // opinion can appear in the history area.
        w.sql("insert into T_WFR_ASSIGN (FASSIGNID, FPROCINSTID, FACTDEFID, FPROCDEFHASHVALUE, FPERSONUSERID, FSTATE)"
                + " values ('t0', 'p1', 'act1', ?, 'u1', 4)", w.def.getHashValue());
        // The opinion sits in the l2 column and the creator is u1, so the history shows "Looks
        // fine" and the name Ann.
        w.sql("insert into T_BAS_MULTIAPPROVE (FID, FASSIGNMENT, FOPINION_L2, FISPASS, FHANDLERCONTENT, FCREATOR, FCREATETIME)"
                + " values ('m0', 't0', 'Looks fine', 'true', 'Agree', 'u1', current_timestamp)");
        // The parts of every line, a text that names l2 among them.
        w.sql("insert into T_TEST_LINE values ('n1', ?, 1), ('n2', ?, 2)", w.billId, w.billId);
        // Parts of line n1 in order 1, 2 and one part of line n2; the expected table cells are
        // Bolt, Cable l2, Gear.
        w.sql("insert into T_TEST_PART values ('q1', 'n1', 1, 'Bolt'), ('q2', 'n1', 2, 'Cable l2'), ('q3', 'n2', 1, 'Gear')");
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", null);

        WfMessageUtil.sendNotifyMessage(act);

        List<Map<String, String>> msgs = w.messages();
        assertEquals("{USE_NEW_MAIL_APPROVE}", msgs.get(0).get("body@l2"));
        String page = msgs.get(1).get("body@l2");
        assertEquals("true", msgs.get(1).get("isSendEmail"));
        // The bill date prints as 2024-03-01 without the midnight time, which the next loop checks
        // by refusing "00:00:00".
        for (String part : new String[] { "Bill EX-7", "Summary", "EX-7", "2024-03-01", "Amount 300", "History", "Looks fine", "Ann" }) {
            assertTrue(part + " in " + page, page.contains(part));
        }
        // Reads only the cells of the table body with id billEntriesArea_tbb, so text elsewhere on
        // the page does not count.
        assertEquals(Arrays.asList("Bolt", "Cable l2", "Gear"), Jsoup.parse(page).select("#billEntriesArea_tbb td").eachText());
        for (String part : new String[] { "from the design", "00:00:00", "Total", "Consent", "mailto:", "Open in PC" }) {
            assertFalse(part + " in " + page, page.contains(part));
        }
    }
}
