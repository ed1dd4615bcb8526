/*
 * Runs WfMessageUtil.parseMessage and parseMessageForDeadlineJob on templates against processes
 * built in a MsgWorld. The checks cover @@name fields (including bill fields), date formats, <% %>
 * scripts, and a null template. They also show that a value containing script markers is printed,
 * not run, and that {#...#} approval markers turn into links only when the process has the URL
 * prefix variable. Each case first starts a process with its variables, then an activity on it,
 * then parses.
 */
package com.dornemex.bos.workflow.enactment.message;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfAssignment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

/** J13: message texts parsed with the process's data. */
public class WfMessageParseTest {
    /**
     * The language the messages are parsed in.
     */
    private static final Locale L2 = new Locale("l2");

    @Test
    public void fieldsLongestNameFirstMidnightDatesBillFieldsAndScripts() throws Exception {
        MsgWorld w = new MsgWorld();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // amountTotal shares its start with amount, so @@amountTotal must be matched whole to give
        // 12 rather than 5 followed by Total; day falls at midnight and due does not.
        w.process("p1", "amount", 5, "amountTotal", 12, "day", f.parse("2011-02-10 00:00"), "due", f.parse("2011-02-11 08:30"));
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", null);

        // Worked result: amountTotal 12 and amount 5 give 12/5; the midnight day prints as a date
        // alone while due keeps its time with seconds; each <%amount * 2%> gives 10.
        assertEquals("12/5 on 2011-02-10, due 2011-02-11 08:30:00; bill EX-7 (300); 10 10 2011-02-10",
                WfMessageUtil.parseMessage("@@amountTotal/@@amount on @@day, due @@due; bill @@bill.number (@@bill.amount);"
                        + " <%amount * 2%> <%amount * 2%> <% day %>", act, L2));
        assertEquals("no fields, no script", WfMessageUtil.parseMessage("no fields, no script", act, L2));
        // A null template gives an empty string.
        assertEquals("", WfMessageUtil.parseMessage(null, act, L2));
        // The engine keeps a bill it puts into a BIZOBJ field as its id under "$name .bizId$".
        w.process("p2", "bill", null, "$bill .bizId$", w.billId);
        assertEquals("EX-7", WfMessageUtil.parseMessage("@@bill.number", w.activity("a2", "p2", "act1", "open.running", null), L2));
        // A value that holds script markers is shown, not run.
        w.process("p3", "amount", 5, "note", "<%amount * 3%>");
        assertEquals("Note <%amount * 3%>, 10", WfMessageUtil.parseMessage("Note @@note, <%amount * 2%>",
                w.activity("a3", "p3", "act1", "open.running", null), L2));
    }

    @Test
    public void deadlineJobTurnsApprovalMarkersIntoLinksOnlyWithThePrefixVariable() throws Exception {
        MsgWorld w = new MsgWorld();
        w.process("p1", "no", "N1");
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", null);
        AssignmentInfo task = new AssignmentInfo();
        task.put("assignId", "as1");
        WfAssignment assignment = new WfAssignment(w.engine, task);

        // Without the prefix variable the marker {#open#} is left as written.
        assertEquals("Bill N1 {#open#}", WfMessageUtil.parseMessageForDeadlineJob("Bill @@no {#open#}", act, L2, assignment));

        // With EMAIL_APPROVE_URL_PREFIX set, every {#...#} marker, whatever its word, becomes a
        // link to transferApprove.jsp for task as1, using the prefix as base.
        w.process("p2", "no", "N1", "EMAIL_APPROVE_URL_PREFIX", "http://127.0.0.1:8080");
        act = w.activity("a2", "p2", "act1", "open.running", null);
        String url = "http://127.0.0.1:8080/easweb/webviews/workflow/transferApprove.jsp?AssignmentId=as1";
        assertEquals("Bill N1 <a href='" + url + "'>" + url + "</a>, again <a href='" + url + "'>" + url + "</a>.",
                WfMessageUtil.parseMessageForDeadlineJob("Bill @@no {#open#}, again {#here#}.", act, L2, assignment));
    }
}
