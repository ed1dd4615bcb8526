/*
 * Drives task-message sending through WfMessageUtil and checks two things: which events reach the
 * recording task handler, and which rows reach the message center. Each test builds a MsgWorld
 * holding a process definition, its approval activity, message and SMS templates, and a database.
 * It then either runs a whole process through the engine or sends messages for hand-made
 * activities and tasks. The send helper wraps each send in a workflow transaction, because task
 * events are only handed on at commit. The kinds helper reduces the resulting events to a short
 * string, which is compared with the expected mix of mail, SMS, mail-approval and common events.
 */
package com.dornemex.bos.workflow.enactment.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.service.message.MessageListener;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.enactment.ProcessContext;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.bos.workflow.transaction.WfTxContext;
import com.dornemex.cbos.process.vm.runtime.Execution;
import com.dornemex.cbos.process.vm.runtime.FlowContext;
import com.dornemex.eas.base.message.app.RecordingTaskHandler;
import com.dornemex.eas.base.multiapprove.ApproveResult;
import com.dornemex.eas.base.multiapprove.MultiApproveFactory;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.host.HostProcesses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** J14: task, notify and CC messages of an approval process. */
public class WfMessageSendTest {
    private static final Locale L2 = new Locale("l2");

    /** The SMS filter the test configuration names: user u3 gets no SMS. */
    public static class NoSmsForCid implements ISmsReceiverFilter {
        public String filter(Context ctx, String userIds) {
            // Removes each "u3", splits on runs of semicolons, rejoins, then trims one leading or
            // trailing separator. For example, "u3;u2" becomes ";u2", splits into "" and "u2",
            // rejoins as ";u2" and ends as "u2". "u3" alone ends as the empty string.
            return String.join(";", userIds.replace("u3", "").split(";+")).replaceAll("^;|;$", "");
        }
    }

    /** The WFNoticeListener the test configuration names. */
    public static class Notice implements MessageListener {
    }

    /** Sends the task messages of these tasks in one workflow transaction; the events its commit handed on. */
    private static List<AssignmentCreationEvent> send(MsgWorld w, WfActivity act, AssignmentInfo... tasks) throws Exception {
        // Counts the recorded events first, so only those raised by this call are returned,
        // whatever earlier sends in the same world left behind.
        int before = RecordingTaskHandler.of(w.ais).size();
        WfTxContext tx = WfTxContext.begin();
        WfMessageUtil.sendAssignMessage(act, Arrays.asList(tasks));
        // Task events wait in the transaction, so the recorded count must not move until the
        // commit.
        assertEquals("nothing handed on before the commit", before, RecordingTaskHandler.of(w.ais).size());
        tx.commit();
        List<AssignmentCreationEvent> all = RecordingTaskHandler.of(w.ais);
        // Copies the tail, since subList is only a view of the recording list, which later sends
        // keep growing.
        return new ArrayList<AssignmentCreationEvent>(all.subList(before, all.size()));
    }

    /**
     * Labels each event by the first flag set, in the order mail, SMS, mail approval, else common,
     * and appends the receiver. A mail event and a mail-approval event for u2 give "mail:u2
     * approve:u2"; an event with both mail and SMS flags reads as mail.
     */
    private static String kinds(List<AssignmentCreationEvent> events) {
        StringBuilder sb = new StringBuilder();
        for (AssignmentCreationEvent e : events) {
            sb.append(e.isSendEmail ? "mail:" : e.isSendMobile ? "sms:" : e.isMailApprove ? "approve:" : "common:").append(e.receiver).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void approvalTaskOfAStartedProcessSendsItsMessagesAndTheMailApprovalEventReachesHandlerContainer() throws Exception {
        MsgWorld w = new MsgWorld();
        String func = "com.acme.expense.ExpenseEditUIFunction";
        // Deploys a two-step process bound to the expense function's submit action, which the
        // lines below rewire.
        ProcessDef def = HostProcesses.twoStep("pdMsg", func, "ActionSubmit", new String[0], "pe2");
        // A first approval (u3) between submit and approve, writing the same outputs.
        ManpowerActivityDef submit = (ManpowerActivityDef) def.getActivityDef("submit");
        ApproveActivityDef approve = (ApproveActivityDef) def.getActivityDef("approve");
        ApproveActivityDef first = new ApproveActivityDef("first", "First check", approve.getRelatedApplication());
        first.getParticipants().add("u3");
        first.getActualParameters().addAll(approve.getActualParameters());
        def.getActivities().add(first);
        // Clearing submit's outgoing transitions before adding the two new ones leaves submit,
        // first, approve as the only path.
        submit.getOutgoingTransitions().clear();
        new TransitionDef(submit, first);
        new TransitionDef(first, approve);
        // A null first argument sets the default text. @@approveResult and the processName
        // expression are resolved when the task's events are built, as the last assertion reads
        // back.
        approve.getMessage().setTitle(null, "First check: @@approveResult, <% processName %>");
        // Keeping the mail apart from the message lets the mail event carry its own title,
        // different from the common event's title.
        approve.getMessage().setMailSameAsMessage(false);
        approve.getMessage().setMailTitle(null, "Mail for <% processName %>");
        // The SMS template is attached and enabled here, yet the approver's notify choice below
        // still keeps SMS from going.
        approve.setEMessage(w.sms);
        w.sms.setEnable(true);
        approve.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("mailApprovePage", "page9"));
        HostProcesses.deploy(w.ctx, def);
        // The same parameter row precedes every test here in which a previous approval's notify
        // choices decide the next task's messages.
        w.sql("insert into T_BAS_PARAM (FNUMBER, FVALUE) values ('isOpenMessageSendOnUI', 'true')");

        // Submitting the bill as u1 runs the process up to the inserted approval, which raises a
        // single common event for u3.
        w.engine.acceptEvent(new WfBizEvent("ev1", w.billId, func, "ActionSubmit", "u1", null));
        assertEquals("common:u3", kinds(RecordingTaskHandler.of(w.ais)));
        // u3 approves and asks to notify the next approver by mail, not by SMS.
        AssignmentInfo task = w.engine.checkAssignmentInfo(w.billId, "u3");
        MultiApproveInfo approval = new MultiApproveInfo();
        approval.setAssignment(task.getAssignmentId());
        approval.setBillId(BOSUuid.read(w.billId));
        approval.setIsPass(ApproveResult.PASS);
        // Only the mail flag is set, so the next task gets mail and mail-approval events but no
        // SMS, although the SMS template is enabled.
        approval.put("isMailNotifyNext", 1);
        // The context's user is u3, so the approval is submitted as that approver's.
        MultiApproveFactory.getLocalInstance(new Context(new ObjectUuidPK("u3"), "eas", w.ais, Locale.CHINA)).submit(approval);

        List<AssignmentCreationEvent> events = RecordingTaskHandler.of(w.ais);
        // After u3's earlier event come the approve task's mail, mail-approval and common events,
        // in that order.
        assertEquals("common:u3 mail:u2 approve:u2 common:u2", kinds(events));
        // The third event is the mail-approval one; it carries the page from the mailApprovePage
        // attribute, the bill and the activity definition.
        AssignmentCreationEvent page = events.get(2);
        assertEquals("page9", page.mailApprovePageId);
        assertEquals(w.billId, page.bizObjId);
        assertEquals("approve", page.activityDefId);
        assertEquals("Ann", page.initiatorName.get(L2));
        // The mail title comes from the separate mail template, while the common title resolves
        // @@approveResult to true and the process name to the definition id.
        assertEquals("Mail for pdMsg", events.get(1).titles.get(L2));
        assertEquals("First check: true, pdMsg", events.get(3).titles.get(L2));
    }

    @Test
    public void approvalTaskGivesMailMailApprovalAndSmsEventsWithTheProcessData() throws Exception {
        MsgWorld w = new MsgWorld();
        w.msg.setSendMail(true);
        w.msg.setMailSameAsMessage(false);
        // The mail has its own title and body; @@ references are filled from process and bill
        // data, and {#here#} becomes a link.
        w.msg.setMailTitle(null, "Approve @@bill.number");
        w.msg.setMailBody(null, "Amount @@amount, open {#here#}");
        w.sms.setEnable(true);
        w.sms.setContent(null, "SMS @@bill.number");
        w.approve.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("mailApprovePage", "page1"));
        w.approve.getActivityHeader().setPriority(3);
        // Process data: amount feeds @@amount, and the URL prefix is the base of the link built
        // for {#here#}.
        w.process("p1", "amount", 300, "EMAIL_APPROVE_URL_PREFIX", "http://127.0.0.1:9");
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", null);

        // Two tasks in one send show the grouping: the mail events for all tasks come first, then
        // all mail-approval events, then SMS.
        List<AssignmentCreationEvent> events = send(w, act, w.task("t2", "u2"), w.task("t3", "u3"));

        // SMS goes only to u2, because the configured NoSmsForCid filter drops u3.
        assertEquals("mail:u2 mail:u3 approve:u2 approve:u3 sms:u2", kinds(events));
        AssignmentCreationEvent mail = events.get(0);
        assertEquals("Approve EX-7", mail.titles.get(L2));
        String url = "http://127.0.0.1:9/easweb/webviews/workflow/transferApprove.jsp?AssignmentId=t2";
        // The link is the URL prefix plus a fixed page path with the task id as AssignmentId,
        // written as an anchor whose text is the same URL.
        assertEquals("Amount 300, open <a href='" + url + "'>" + url + "</a>", mail.bodies.get(L2));
        assertEquals("t2", mail.assignmentId);
        assertEquals("p1", mail.processInstId);
        assertEquals("proc1", mail.grandProcessDefId);
        assertEquals("ExpenseEditUI.ActionAudit", mail.operationName);
        assertEquals("org1", mail.orgId);
        assertEquals(20, mail.priority);
        assertEquals("Ann", mail.initiatorName.get(L2));
        assertEquals("page1", events.get(2).mailApprovePageId);
        assertEquals("SMS EX-7", events.get(4).bodies.get(L2));
        // filterSmsReceivers goes through the configured filter; for u3 alone the filter yields an
        // empty string, and the call returns null.
        assertEquals("u2", WfMessageUtil.filterSmsReceivers(w.ctx, "u2;u3"));
        assertNull(WfMessageUtil.filterSmsReceivers(w.ctx, "u3"));
    }

    @Test
    public void submitFlagsDecideAndAreConsumedAndAJsonPageNamesItsIds() throws Exception {
        MsgWorld w = new MsgWorld();
        w.msg.setTitle(null, "T");
        w.sms.setEnable(true);
        // The page attribute may also be JSON, whose ids value becomes the page id.
        w.approve.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("mailApprovePage", "{\"ids\":\"page2\"}"));
        // Per-activity process data decides. Valid_act1 turns the override on, Email_act1 set to
        // true forces mail, and an empty Mobile_act1 suppresses SMS.
        w.process("p1", "Valid_act1", "true", "Email_act1", "true", "Mobile_act1", "");
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", null);

        List<AssignmentCreationEvent> events = send(w, act, w.task("t2", "u2"));

        // Mail though the template sends none; no SMS though the template sends it.
        assertEquals("mail:u2 approve:u2", kinds(events));
        assertEquals("page2", events.get(1).mailApprovePageId);
        // Clearing the engine cache makes the next read come from the database, which shows the
        // used-up flag was stored, not only changed in memory.
        w.engine.clearCache();
        assertEquals("read once, stored", "", w.engine.getProcessInst("p1").getProcessContext().getDataFieldValue("Valid_act1"));
        // Sending with no tasks must raise no events; the conditional turns any events into a
        // readable failure message.
        assertEquals("", send(w, act).isEmpty() ? "" : "events for no task");

        // Without an SMS definition the SMS asked for takes the message title; without a message
        // definition no mail goes and no common event is raised.
        w.approve.setEMessage(null);
        w.process("p2", "Valid_act1", "true", "Mobile_act1", "true");
        events = send(w, w.activity("a2", "p2", "act1", "open.running", null), w.task("t2", "u2"));
        assertEquals("approve:u2 sms:u2", kinds(events));
        assertEquals("T", events.get(1).bodies.get(L2));
        // With the message template also removed, the Email_act1 request sends no mail and only
        // the mail-approval event remains.
        w.approve.setMessage(null);
        w.process("p3", "Valid_act1", "true", "Email_act1", "true");
        act = w.activity("a3", "p3", "act1", "open.running", null);
        assertEquals("approve:u2", kinds(send(w, act, w.task("t2", "u2"))));
        WfTxContext tx = WfTxContext.begin();
        // On its own, sendAssignCreationEvent queues nothing in the transaction when there is no
        // message template.
        WfMessageUtil.sendAssignCreationEvent(act, w.task("t2", "u2"));
        assertTrue(tx.getTxAssignmentMgr().getAssignmentCreationEvents().isEmpty());
        tx.commit();
    }

    @Test
    public void previousApprovalsAndAddedSignsDecideWhenMessagesMayBeSentFromTheBill() throws Exception {
        MsgWorld w = new MsgWorld();
        // act0 is a second approval step in the same definition; it serves as the approval before
        // act1.
        ApproveActivityDef first = new ApproveActivityDef("act0", "First", w.approve.getRelatedApplication());
        w.def.getActivities().add(first);
        w.sms.setEnable(true);
        w.sql("insert into T_BAS_PARAM (FNUMBER, FVALUE) values ('isOpenMessageSendOnUI', 'true')");
        w.process("p1");
        w.activity("a0", "p1", "act0", "closed.completed", null);
        // The completed activity a0 gets a task t0, whose multi-approve row asks for mail and no
        // SMS.
        w.sql("insert into T_WFR_ASSIGN (FASSIGNID, FPROCINSTID, FACTINSTID, FPERSONUSERID, FSTATE) values ('t0', 'p1', 'a0', 'u1', 4)");
        w.sql("insert into T_BAS_MULTIAPPROVE (FID, FASSIGNMENT, FISMAILNOTIFYNEXT, FISMOBELNOTIFYNEXT) values ('m0', 't0', 1, 0)");
        // The last argument names a0, the activity whose approval choices are then applied to a1's
        // task.
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", "a0");

        // The approver of the previous approval asked for mail and no SMS.
        assertEquals("mail:u2", kinds(send(w, act, w.task("t2", "u2"))));

        // A skipped previous approval leaves it to the template: SMS, no mail.
        w.sql("update T_WFR_ACTINST set FISSKIPED = 1 where FACTINSTID = 'a0'");
        assertEquals("sms:u2", kinds(send(w, act, w.task("t2", "u2"))));

        // An added sign: the template's choice, else what the sign's execution asks.
        ProcessContext pc = w.process("p2");
        // The flow context stored as process data holds an execution keyed by the added sign's
        // activity id a2; its sendMail property asks for mail.
        FlowContext flow = new FlowContext();
        Execution e = new Execution();
        e.setProperty("sendMail", "true");
        flow.putExecution("a2", e);
        pc.setDataFieldValue("$FlowContext$", flow);
        // It is stored in the database before the activity is created, so sending can read the
        // flow context from there.
        pc.storeToDb();
        w.activity("a2", "p2", "act1", "open.running", null);
        // Giving a2 the parent a1 marks it as the added sign.
        w.sql("update T_WFR_ACTINST set FPARENTACTINSTID = 'a1' where FACTINSTID = 'a2'");
        // The activity is read again from the engine, so it carries the parent id just written by
        // SQL. Mail comes from the execution and SMS from the template.
        assertEquals("mail:u2 sms:u2", kinds(send(w, w.engine.getActivityInst("a2"), w.task("t2", "u2"))));
    }

    @Test
    public void creationEventNotifyAndCcMessagesReachTheMessageCenter() throws Exception {
        MsgWorld w = new MsgWorld();
        w.msg.setTitle(null, "Bill @@bill.number");
        w.msg.setBody(null, "Amount @@amount");
        // With source key bill, the notice below carries the bill id as its source.
        w.msg.setSourceKey("bill");
        w.msg.setSendMail(true);
        w.sms.setEnable(true);
        w.sms.setType(4);
        w.sms.setContent(null, "SMS @@amount");
        // Participants include u2 twice, to show which messages keep duplicates.
        w.approve.getParticipants().addAll(Arrays.asList("u2", "u3", "u2"));
        // The $ProcessTag$ process data becomes the event's tags.
        w.process("p1", "amount", 300, "$ProcessTag$", "urgent");
        WfActivity act = w.activity("a1", "p1", "act1", "open.running", null);

        WfTxContext tx = WfTxContext.begin();
        AssignmentInfo t2 = w.task("t2", "u2");
        // The task is flagged isSupportMobile before its creation event is sent; the event comes
        // back marked for process assist.
        t2.put("isSupportMobile", 1);
        WfMessageUtil.sendAssignCreationEvent(act, t2);
        tx.commit();
        AssignmentCreationEvent common = RecordingTaskHandler.of(w.ais).get(0);
        assertEquals("common:u2", kinds(Arrays.asList(common)));
        assertEquals("Bill EX-7", common.titles.get(L2));
        assertEquals("Amount 300", common.bodies.get(L2));
        assertEquals("urgent", common.tags);
        assertTrue(common.isSupportProcessAssist);

        // Notify and CC messages go to the message center outside any workflow transaction. They
        // are read back in the order notice, mail, SMS, CC.
        WfMessageUtil.sendNotifyMessage(act);
        WfMessageUtil.sendCCMessage(act, "t2", "u1", "u3");
        List<Map<String, String>> msgs = w.messages();
        assertEquals(4, msgs.size());
        Map<String, String> notice = msgs.get(0);
        // The notice keeps the participant list as given, duplicate included, while the mail below
        // lists each receiver once.
        assertEquals("u2;u3;u2", notice.get("receiver"));
        assertEquals("Bill EX-7", notice.get("title@l2"));
        assertEquals(w.billId, notice.get("sourceID"));
        assertEquals("true", notice.get("isSendCommon"));
        assertEquals("com.acme.expense", notice.get("bizPackage"));
        assertEquals("com.acme.expense.ExpenseEditUI.ActionAudit", notice.get("operation"));
        assertEquals("Ann", notice.get("initiatorName@l2"));
        assertEquals("kingdee.workflow", notice.get("domain"));
        assertEquals("u2;u3", msgs.get(1).get("receiver"));
        assertEquals("true", msgs.get(1).get("isSendEmail"));
        // Unlike the notice, the mail message carries no source id.
        assertNull(msgs.get(1).get("sourceID"));
        Map<String, String> sms = msgs.get(2);
        assertEquals("SMS 300", sms.get("body@l2"));
        // setContentType(4) runs before setContent, which adds mail (type bit 4) and SMS bits to it.
        assertEquals("null/true/true", sms.get("isSendCommon") + "/" + sms.get("isSendEmail") + "/" + sms.get("isSendMobile"));
        // The listener in use is the class named by the test configuration.
        assertTrue(WfMessageUtil.messageListener instanceof Notice);
        Map<String, String> cc = msgs.get(3);
        // The CC message carries its business type, u1 as sender, task t2 as source and u3 as
        // receiver, with the same resolved title.
        assertEquals("80|u1|t2|u3|Bill EX-7", cc.get("bizType") + "|" + cc.get("senderId") + "|" + cc.get("sourceID") + "|"
                + cc.get("receiver") + "|" + cc.get("title@l2"));
    }

    @Test
    public void anSmsNoticeIsQueuedForAPersonWithACellNumber() throws Exception {
        MsgWorld w = new MsgWorld();
        // The participant is a user row linked to a person row that holds a cell number, so the
        // SMS can be addressed to a phone.
        String user = BOSUuid.create("13B7DE7F").toString();
        w.sql("insert into T_PM_USER (FID, FNAME, FPERSONID) values (?, 'Dan', 'pe4')", user);
        w.sql("insert into T_BD_PERSON (FID, FNAME, FCELL) values ('pe4', 'Dan', '13900000002')");
        // A mobile configuration row is present for the SMS queue.
        w.sql("insert into T_MO_MOBILECONFIG (FID, FCHANNELS) values ('c', 4)");
        w.sms.setEnable(true);
        w.sms.setContent(null, "SMS @@amount");
        w.approve.getParticipants().add(user);
        w.process("p1", "amount", 300);
        // The notice is sent without a workflow transaction. The SMS lands as a row in the send
        // queue, joined to its address row.
        WfMessageUtil.sendNotifyMessage(w.activity("a1", "p1", "act1", "open.running", null));
        // A workflow SMS has a body and no title.
        assertEquals("13900000002/SMS 300", w.rows("select a.FRECEIVEMOBILENUMBER || '/' || m.FCONTENT s from T_MO_SENDMOMSG m"
                + " join T_MO_MOMSGADDRESS a on a.FID = m.FADDRESS").get(0).get("s"));
    }
}
