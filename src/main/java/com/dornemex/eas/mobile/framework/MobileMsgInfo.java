package com.dornemex.eas.mobile.framework;

/**
 * One SMS as a gateway vendor sees it: receiver and sender numbers, content, the gateway id that
 * links a reply to what was sent, and whether a reply is expected.
 */
public class MobileMsgInfo {
	private final String receiverPhoneNo;
	private final String content;
	private final String msgIdInGateway;
	private final String senderPhoneNo;
	private final boolean revertible;

	public MobileMsgInfo(String receiverPhoneNo, String content, String msgIdInGateway, String senderPhoneNo) {
		this(receiverPhoneNo, content, msgIdInGateway, senderPhoneNo, false);
	}

	public MobileMsgInfo(String receiverPhoneNo, String content, String msgIdInGateway, String senderPhoneNo,
			boolean revertible) {
		this.receiverPhoneNo = receiverPhoneNo;
		this.content = content;
		this.msgIdInGateway = msgIdInGateway;
		this.senderPhoneNo = senderPhoneNo;
		this.revertible = revertible;
	}

	public String getReceiverPhoneNo() {
		return receiverPhoneNo;
	}

	public String getContent() {
		return content;
	}

	public String getMsgIdInGateway() {
		return msgIdInGateway;
	}

	public String getSenderPhoneNo() {
		return senderPhoneNo;
	}

	public boolean isRevertible() {
		return revertible;
	}
}
