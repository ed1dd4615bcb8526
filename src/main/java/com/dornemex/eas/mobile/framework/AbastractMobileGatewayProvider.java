/*
 * Bridges a gateway-neutral messaging interface to concrete SMS gateways, leaving connection
 * testing, balance queries, sending and polling to subclasses through the underscore-prefixed
 * abstract methods. Outbound SMS records are turned into MobileMsgInfo objects before the subclass
 * sends them. Mail goes through MailUtil, with workflow attachments pulled from a bridge that is
 * loaded by reflection on first use. Polled replies are wrapped as KDMessage objects and routed
 * one of three ways: to the hand-sent reply handler, to the ordinary send/reply handler, or back
 * to the sender as a not-logged-in notice. The listener and connection methods near the end only
 * log.
 */
package com.dornemex.eas.mobile.framework;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.message.client.ConnectMonitor;
import com.dornemex.bos.message.client.KDMsgListener;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.message.common.KDMessageAttachment;
import com.dornemex.bos.message.common.KDMessageType;
import com.dornemex.bos.message.common.KDMimeType;
import com.dornemex.bos.message.common.KDMsgCreator;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.EmailAddressInfo;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.eas.mobile.dao.DefaultSendMoMsgDao;
import com.dornemex.eas.mobile.util.AppMsgUtil;
import com.dornemex.eas.mobile.util.MailUtil;
import com.dornemex.eas.util.ResourceBase;
import com.dornemex.util.StringUtils;

import java.sql.Connection;

import org.apache.log4j.Logger;

public abstract class AbastractMobileGatewayProvider implements
		IMobileGatewayProvider {
	private static final Logger logger = Logger.getLogger(AbastractMobileGatewayProvider.class);
	
	static {
		// Runs once when the class loads and sets JVM-wide system properties, so the 20000 ms
		// connect and read defaults apply to every sun.net client connection in the process, not
		// only to gateway calls.
		System.setProperty("sun.net.client.defaultConnectTimeout","20000");
		System.setProperty("sun.net.client.defaultReadTimeout",  "20000");
	}
	
	/**
	 * Lazily set by initAttachmentBrige; stays null if the reflective load fails, and then mail is
	 * sent without attachments.
	 */
	private IAttachmentBrige attachmentBrige = null;
	/**
	 * Set before the load is attempted, so a failed load is not retried on later sendMail calls.
	 */
	private boolean attachBrigeDoInited = false;
	
	/**
	 * 连接测试
	 * 
	 * @param mobileConfigInfo	手机网关属性
	 * @return					连接测试成功返回true,否则返回false
	 */
	protected abstract boolean _testConnection(MobileConfigInfo mobileConfigInfo)
				throws EASBizException, BOSException;
	/**
	 * 向手机网关发送请求查询余额
	 * 
	 * @param mobileConfigInfo	手机网关属性
	 * @return					返回信息
	 */
	protected abstract String _displayBalance(MobileConfigInfo mobileConfigInfo)
				throws EASBizException, BOSException;
	/**
	 * 
	 * 消息发送
	 * 
	 * @param mobileMsgInfo		消息主体
	 * @param mobileConfigInfo	手机网关属性
	 * @return					消息发送成功返回true,否则返回false
	 */
	protected abstract boolean _sendMessage(MobileMsgInfo mobileMsgInfo,
				MobileConfigInfo mobileConfigInfo, Context ctx) throws BOSException,
				EASBizException;
	/**
	 * 
	 * 
	 * @param mobileConfigInfo	手机网关属性
	 * 
	 * @return					返回消息集合
	 */
	protected abstract MobileMsgInfo[] _receiveMessage(
							MobileConfigInfo mobileConfigInfo,Context ctx) throws BOSException;
	
	public boolean testConnection(MobileConfigInfo mobileConfigInfo)
			throws EASBizException, BOSException {
		return _testConnection(mobileConfigInfo);
	}

	public String displayBalance(MobileConfigInfo mobileConfigInfo)
			throws EASBizException, BOSException {
		return _displayBalance(mobileConfigInfo);
	}

	public boolean sendMessage(SendMobileMessageInfo sendMoMsgInfo,
			MobileConfigInfo mobileConfigInfo, Context ctx)
			throws EASBizException, BOSException {
		
		// The gateway id is the record's MsgID, and the update hook runs before the subclass
		// sends. The hook receives the record's own id and a null connection.
		String msgIdInGateway = getMsgIdInGateway(sendMoMsgInfo,ctx);
		updateMsgIdInGateway(ctx, sendMoMsgInfo.getId().toString(),null, msgIdInGateway);
		
		MobileMsgInfo mobileMsgInfo = new MobileMsgInfo(
				sendMoMsgInfo.getAddress().getReceiveMobileNumber(), 
				sendMoMsgInfo.getContent(), 
				msgIdInGateway,
				sendMoMsgInfo.getAddress().getSendMobileNumber(),
				sendMoMsgInfo.isRevertible());
		
		return _sendMessage(mobileMsgInfo, mobileConfigInfo, ctx);
	}

	/**
	 * Hook that does nothing in this class; subclasses can override it to persist the gateway
	 * message id for a record.
	 */
	protected void updateMsgIdInGateway(Context ctx, String smsShortRefId,
			Connection con, String msgIdInGateway) {
	}

	public boolean sendMail(EmailSendMessageInfo emailSendMessageInfo,
			Context ctx) throws EASBizException, BOSException {
		EmailAddressInfo address = emailSendMessageInfo.getAddress();
		if(address == null) {
			logger.error("sendMail error: address is null");
			return false;
		}
		
		// set content
		String content = "";
		// A non-empty short content wins. Otherwise the long content is used as-is, even if it is
		// null or empty.
		if(emailSendMessageInfo.getContent() != null && emailSendMessageInfo.getContent().length() > 0) {
			content = emailSendMessageInfo.getContent();
		} else {
			content = emailSendMessageInfo.getLongContent();
		}
		
		// The bridge is resolved only once per provider instance. If it is unavailable, attachment
		// stays null and MailUtil gets no attachments.
		initAttachmentBrige();
		KDMessageAttachment[]	 attachment = null;
		if(attachmentBrige != null) {
			attachment = attachmentBrige.KDMessageAttachments(ctx,emailSendMessageInfo.getAssignID());
		}
		
		// use mail util to send
		return MailUtil.sendMail(ctx, emailSendMessageInfo.getTitle(), content,
				emailSendMessageInfo.getMimeType(), address.getTo(), address.getBcc(), address.getCc(), attachment);
	}

	public void receiveMessage(MobileConfigInfo mobileConfigInfo,Context ctx) throws BOSException {
		MobileMsgInfo[]	mobileMsgInfos = _receiveMessage(mobileConfigInfo,ctx);
		if(mobileMsgInfos != null) {
			logger.info("AbastractMobileGatewayProvider-receiveMessage-mobileMsgInfos.length:"+mobileMsgInfos.length);
			// Each polled message is converted and handled in array order, and one message is
			// finished before the next starts. An empty array only produces the count log.
			for(int i=0; i<mobileMsgInfos.length; i++) {
				MobileMsgInfo	mobileMsgInfo = mobileMsgInfos[i];
				// The gateway id becomes the KDMessage relative id, which handleReceiveMessage
				// later uses to find the original outbound record.
				String	msgId = mobileMsgInfo.getMsgIdInGateway();
				KDMessage kdMsg = populateReceiveKDMessage(mobileMsgInfo.getSenderPhoneNo(), 
						mobileMsgInfo.getContent(), 
						msgId,ctx);
				
				handleReceiveMessage(kdMsg, ctx);
			}
		} else {
			logger.info("AbastractMobileGatewayProvider-receiveMessage is null");
		}
	}
	
	protected KDMessage populateReceiveKDMessage(String fromPhoneNo,
			String content,  String msgId,Context ctx) {
		logger
				.info("AbastractMobileGatewayProvider-populateKDMessage [relative msg id|fromPhoneNo]:"
						+ msgId + "|" + fromPhoneNo);

		KDMsgCreator kdMsgCreator = KDMsgCreator.create();
		KDMessage kdMsg = kdMsgCreator.createMsgForSMS(fromPhoneNo, content);
		
		// 对应的FMsgId
		kdMsg.setRelativeId(msgId);
		
		// The "mp:sms" device name is the same one actionForUnPass checks, so unknown SMS senders
		// get the mobile-number notice.
		KDMessageAddress senderAddress = new KDMessageAddress("mp:sms",
				fromPhoneNo);
		kdMsg.setSender(senderAddress);

		
		// The receiver uses the context's AIS as both device name and detail, addressing the reply
		// to the current server context.
		KDMessageAddress receiverAddress = new KDMessageAddress(
				ctx.getAIS(), ctx.getAIS());
		// 消息接收者
		KDMessageAddress[] kDMessageAddresses = new KDMessageAddress[] { receiverAddress };
		kdMsg.setReceivers(kDMessageAddresses);

		//消息的类型
		kdMsg.setType(KDMessageType.RESPONSE);
		kdMsg.setMimeType(KDMimeType.TEXT);
		
		return kdMsg;
	}
	
	/**
	 * 处理接收消息
	 * 
	 * @param kdMsg	接收的消息
	 */
	protected void handleReceiveMessage(KDMessage kdMsg,Context ctx){
		SendMobileMessageInfo theSendMoMsgInfo = null;
		// Without a relative id, the message skips the lookup and goes straight to sender
		// resolution with no linked send record.
		if (!StringUtils.isEmpty(kdMsg.getRelativeId())) {
			theSendMoMsgInfo = DefaultSendMoMsgDao.getSendMoMsgInfoByMsgId(ctx,
					kdMsg.getRelativeId());
		
			// Example: a found record that is revertible, hand-sent and titled "for.hander" goes
			// only to the hand-sent handler and returns. A revertible record that fails either of
			// the last two checks is kept and passed on to handleForSendOrReplyMsg below.
			if (theSendMoMsgInfo != null
					&& theSendMoMsgInfo.isRevertible()
					&& theSendMoMsgInfo.isSendHandcraft()
					&& "for.hander".equals(theSendMoMsgInfo.getTitle())) {
				logger.info("AbastractMobileGatewayProvider-handleReceiveMessage MSG begin===");
				MsgServiceAssistant.handleForSendHandcraftMsg(ctx, kdMsg,
						theSendMoMsgInfo);
				logger.info("AbastractMobileGatewayProvider-handleReceiveMessage MSG end===");
				
				return;
			} else if (theSendMoMsgInfo != null
					&& !theSendMoMsgInfo.isRevertible()) {
				// Clearing the relative id and using the "default" biz name makes the reply be
				// treated as a new message rather than an answer.
				kdMsg.setRelativeId(null);
				kdMsg.setBizName("default");
				// 关联的发送消息不可回复时，当成普通消息处理
				theSendMoMsgInfo = null;
			}
			logger.info("AbastractMobileGatewayProvider-handleReceiveMessage MSG cannot find the send msg(FMsgId):"+kdMsg.getRelativeId());
		}
		String userId = null;
		try {
			// If the lookup throws, the message is dropped after logging and no notice is sent
			// back.
			userId = AppMsgUtil.getUserIdByAddress(ctx, kdMsg.getSender());
		} catch (BOSException e) {
			logger.error("-----mobile---onMessage---" + kdMsg.getTitle()
					+ " none sendUser!--\n");
			return;
		}
		if (userId == null) {
			logger.info("-----mobile---onMessage---title = "
					+ kdMsg.getTitle() + "\n content = " + kdMsg.getContent()
					+ "--end--\n");
			// A sender with no matching user gets a notice reply instead of being processed.
			actionForUnPass(kdMsg, ctx);
			return;
		}

		MsgServiceAssistant.handleForSendOrReplyMsg(ctx, kdMsg, userId, theSendMoMsgInfo);
	}
	 /**
     * 发送者地址找不到对应用户时，回复提示消息
     * 
     * @param msg
     * @param context
     */
    protected  void actionForUnPass(KDMessage msg,Context context) {
        KDMessage response = new KDMessage();
        String deviceName = msg.getSender().getDeviceName();
        String detail = msg.getSender().getDetail();
        StringBuffer title = new StringBuffer();
        logger.info("-----mobile---actionForUnPass---addressDetail = "+deviceName+"\n addressId = "+detail+"--end--\n");
        // The title is a resource prefix, then the sender's detail, then the "hasnotlogin" suffix,
        // in the context locale. Example: an SMS sender gives the mobileNumber text, then the
        // phone number, then hasnotlogin. Unknown device names get only the messengerTypeError
        // text.
        if ("mp:sms".equals(deviceName)) {
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"mobileNumber",context.getLocale()));
            title.append(detail);
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"hasnotlogin",context.getLocale()));

        } else if ("mp:mail".equals(deviceName)) {
            
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"emailAddress",context.getLocale()));
            title.append(detail);
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"hasnotlogin",context.getLocale()));
        } else if ("mp:im".equals(deviceName)) {
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"rtxNumber",context.getLocale()));
            title.append(detail);
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"hasnotlogin",context.getLocale()));
        } else {
            title.append(ResourceBase.getString(
					"com.dornemex.eas.mobile.msg.MobileResource",
					"messengerTypeError",context.getLocale()));
        }

        logger.info("-----mobile---actionForUnPass---title = " + title);
        response.setTitle(title.toString());
        response.setContent(title.toString());
        // afterWork addresses the notice to the original sender. The result is dispatched through
        // sendMessage(KDMessage), which in this class only logs and returns true unless a subclass
        // overrides it.
        KDMessage[] msgs = afterWork(new KDMessage[] { response }, msg);
        sendMessage(msgs[0]);
    }
    
    protected static KDMessage[] afterWork(KDMessage[] responses, KDMessage msg) {
        // The null check inside the loop condition makes a null array come back as null untouched.
        // Each response is sent to the original sender, with its relative id set to the original
        // message id.
        for (int i = 0; (responses != null) && (i < responses.length); i++) {
            KDMessage response = responses[i];
            KDMessageAddress receiver = msg.getSender();
            response.setReceivers(new KDMessageAddress[] { receiver });
            response.setRelativeId(msg.getId());
        }
        return responses;
    }
    
    protected String getMsgIdInGateway(SendMobileMessageInfo sendMoMsgInfo,Context ctx) {
		if(sendMoMsgInfo != null) {
			logger.debug("MobileGatewayProvider-getMsgIdInGateway return FMsgID:"+sendMoMsgInfo.getMsgID());
			// Returns the record's MsgID unchanged, which may itself be null. Only a null record
			// yields the empty string.
			return sendMoMsgInfo.getMsgID();
		}
		
		logger.debug("MobileGatewayProvider-getMsgIdInGateway return empty string.");
		return "";
	}
    
    
	public boolean sendMessage(String content, String receiver,
			MobileConfigInfo mobileConfigInfo, Context ctx)
			throws BOSException, EASBizException {
		// Ad-hoc sends have no record, so getMsgIdInGateway(null) gives the empty string as the
		// gateway id, and the sender number is null.
		MobileMsgInfo	mobileMsgInfo = new MobileMsgInfo(receiver, content, getMsgIdInGateway(null,ctx),null);
		return _sendMessage(mobileMsgInfo, mobileConfigInfo, ctx);
	}

	public boolean sendMail(Context ctx, String title, String content,
			MimeTypeEnum contentMimeType, String receiver,
			String secretReceiver, String copyReceiver, KDMessageAttachment[] attachment) throws BOSException,
			EASBizException {
		return MailUtil.sendMail(ctx, title, content, contentMimeType, receiver, secretReceiver, copyReceiver,attachment);
	}
	
	
	//=======Nouse here =========================//
	public void addConnectMonitor(ConnectMonitor connectMonitor) {
		logger.info("MobileGatewayProvider--addConnectMonitor did nothing.");
	}



	public void addMsgListener(KDMsgListener msgListener) {
		logger.info("MobileGatewayProvider--addMsgListener did nothing.");
	}



	public boolean connect(String hostname, int port, String loginName,
			String password) {
		logger.info("MobileGatewayProvider--connect did nothing.");
		return true;
	}



	public void disConnect() {
		logger.info("MobileGatewayProvider--disConnect did nothing.");
		
	}



	public boolean isConnected() {
		logger.info("MobileGatewayProvider--isConnected did nothing.");
		return true;
	}



	public boolean sendMessage(KDMessage kdMsg) {
		logger.info("MobileGatewayProvider--sendMessage did nothing.");
		return true;
	}

	public void initAttachmentBrige(){
		try {
			
			// Returns early once a bridge exists or a load was attempted. Catching Throwable means
			// that class-not-found or cast errors only get logged.
			if (attachmentBrige != null || attachBrigeDoInited) {
				return ;
			}
			
			logger.info("AbastractMobileGatewayProvider init attachmentBrige");
			attachBrigeDoInited = true;
				final String brigeClz = "com.dornemex.bos.workflow.handler.EmailApproveAttachmentBrige";
				 Class<?> clz = Class.forName(brigeClz);
				 attachmentBrige = (IAttachmentBrige)clz.newInstance();
			
		
		} catch (Throwable etr) {
			logger.error("AbastractMobileGatewayProvider init attachmentBrige ERROR", etr);
		}
	}
}
