package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.IntEnum;

/**
 * The state of a mail approval agent: the mail sent or its page not built, then the reply read,
 * refused (sender is not the approver), its task already gone, approved, or failed.
 */
public class MailApproveState extends IntEnum {
    public static final MailApproveState Add_MO_MAIL = new MailApproveState("Add_MO_MAIL", 0);
    public static final MailApproveState BUILD_HTML_ERROR = new MailApproveState("BUILD_HTML_ERROR", 1);
    public static final MailApproveState READ_APPROVE_MAIL = new MailApproveState("READ_APPROVE_MAIL", 2);
    public static final MailApproveState SR_NOT_EQUAL = new MailApproveState("SR_NOT_EQUAL", 3);
    public static final MailApproveState ASSIGN_CANCELD = new MailApproveState("ASSIGN_CANCELD", 4);
    public static final MailApproveState DO_MAIL_APPROVE = new MailApproveState("DO_MAIL_APPROVE", 5);
    public static final MailApproveState MAIL_APPROVE_ERROR = new MailApproveState("MAIL_APPROVE_ERROR", 6);

    private MailApproveState(String name, int value) {
        super(name, value);
    }

    public static MailApproveState getEnum(int value) {
        return (MailApproveState) getEnum(MailApproveState.class, value);
    }
}
