/*
 * Holds shared keys, codes and limits for the mobile messaging code: header names used to read
 * message properties, numeric codes for business type, message type, priority and send channel,
 * separators, and connection settings for the SMS interface service. Its one method reads the
 * source-ID header of a message and keeps the first ID of a semicolon-separated list.
 */
package com.dornemex.eas.mobile.util;

import com.dornemex.bos.service.message.Message;

/**
 * 消息常量
 */
public abstract class MessageConstant {

	public static final String MOBILERESOURCE = "com.dornemex.eas.mobile.msg.MobileResource";

	// 消息业务类型
	public static final String BIZTYPE = "bizType";
	public static final int WF_BIZ = 0; // 工作流相关消息
	public static final int FOREWARN = 10;// 预警相关消息

	// 消息所属领域
	public static final String DOMAIN = "domain";
	public static final String WF_DOMAIN = "kingdee.workflow";// 工作流相关消息
	public static final String WRAN_DOMAIN = "kingdee.forewran";// 预警相关消息

	public static final String DBCENTER = "databaseCenter";

	// 消息属性
	public static final String SOURCEID = "sourceID"; // 源消息ID
	public static final String RECEIVER = "receiver"; // 接收人 receiver1;receiver2
	public static final String TITLE = "title"; // 消息标题
	public static final String BODY = "body"; // 消息内容
	public static final String TYPE = "type"; // 消息类型
	public static final int INFO_TYPE = 0; // 系统消息
	public static final int TASK_INFO = 10; // 任务消息
	public static final int UPDATE_TYPE = 20; // 更新消息
	public static final String PRIORITY = "priority"; // 消息优先级 int类型
	public static final int PRIORITY_LOW = 0; // 低级
	public static final int PRIORITY_MIDDLE = 10; // 中级
	public static final int PRIORITY_HIGH = 20; // 高级

	// 发送消息类型
	public static final int BOSMSGTYPE_SMS = 0;// 发送短信
	public static final int BOSMSGTYPE_RTX = 1;// 发送rtx消息
	public static final int BOSMSGTYPE_EMAIL = 2;// 发送邮件

	// 地址分割符
	public static final String SEPAR_CHAR_ADDRESS = ";";
	/**
	 * Alternative comma separator; getAssignmentId splits only on SEPAR_CHAR_ADDRESS, so
	 * comma-joined IDs come back whole from it.
	 */
	public static final String SEPAR_CHAR_ADDRESS_DOUHAO = ",";

	// 消息内容分割符
	public static final String SEPAR_CHAT_CONTENT = " ";// 半角空格
	public static final String SEPAR_CHAT_CONTENT_SBC = "\u3000";// 全角空格

	// 消息发送类型
	public static final String SEND_HANDCRAFT = "for.hander"; // 手工

	public static final int SEND_GROUPMSG_PART_MAX = 100;// 分组消息发送最大分组数

	public static final int SEND_CONNNECTION_NUMBER = 20;// 发送线程数

	public static final int SEND_FAIL_MAXNUMBER = 5;// 发送失败每条可发送的最大次数

	public static final int SEND_MOMSG_CONTENT_MAXLENGTH = 70;// 短信发送内容最大长度

	public static final String WORKFLOW_MSG_CUSTOMSTR = "workflow";
	public static final String WORKFLOW_MSG_CUSTOMSTR_SEPAR_CHAR = ".";

	// 接口短信标题
	public static final String REPLY_MESSAGE_TITLE_SUCCEED = "Reply message"; // 回复短信标题
	public static final String MESSAGE_SUBSCRIPT_SUCCEED = "Message subscription"; // 消息订阅成功反馈
	public static final String MESSAGE_SUBSCRIPT_FAIL = "Message subscription for error"; // 消息订阅失败
	public static final String REPLY_MESSAGE_TITLE_FAIL = "Reply message for Error"; // 回复短信标题

	public static final String MSG_TITLE_WORKFLOW = "for.process"; // 审批流任务类型

	// 短信接口服务连接设置
	// The login and its password are settings of the server (no password is built in).
	public static final String BIZINTERFACE_LOGINNANE = System.getProperty("mobile.bizinterface.login", "admin");
	public static final int BIZINTERFACE_PORT = 5100;
	/**
	 * No default is given, so this is null when the mobile.bizinterface.password system property
	 * is not set; like the login, it is read once when the class loads.
	 */
	public static final String BIZINTERFACE_PASSWORD = System.getProperty("mobile.bizinterface.password");
	/**
	 * One minute in milliseconds: 1 × 60 × 1000 = 60000.
	 */
	public static final int RECONNECT_INTERVAL = 1 * 60 * 1000;
	public static final char LIST_COMMAND = '?';
	public static final int MAX_RECONNECT_TIMES = 6;

	/**
	 * 从消息的源消息ID头中取第一个ID作为任务ID
	 */
	public static final String getAssignmentId(Message msg) {
		// A null header is passed through to the caller unchanged, so callers must handle a null
		// task ID.
		String assignmentId = msg.getStringHeader(SOURCEID);
		if (assignmentId != null)
			assignmentId = assignmentId.split(MessageConstant.SEPAR_CHAR_ADDRESS)[0];
		return assignmentId;
	}
}
