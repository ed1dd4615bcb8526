/*
 * Implements the gateway interface by delegating almost everything to a BizInterface obtained from
 * BizInterfaceFactory, with a KDMsgCreator building outbound KDMessage objects. Mail takes one of
 * two paths. When MailServerConfigPropUtil forces the old gateway, MailUtil sends it directly.
 * Otherwise it is converted to a KDMessage and handed to bizInterface. Polling is a logged no-op,
 * and balance queries return a fixed not-supported resource string.
 */
package com.dornemex.eas.mobile.framework;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.message.client.BizInterface;
import com.dornemex.bos.message.client.BizInterfaceFactory;
import com.dornemex.bos.message.client.ConnectMonitor;
import com.dornemex.bos.message.client.KDMsgListener;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.message.common.KDMessageAttachment;
import com.dornemex.bos.message.common.KDMsgCreator;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.EmailAddressInfo;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.eas.mobile.msg.MobileConnectException;
import com.dornemex.eas.mobile.util.MailServerConfigPropUtil;
import com.dornemex.eas.mobile.util.MailUtil;
import com.dornemex.eas.util.client.EASResource;

import org.apache.log4j.Logger;

public class KingdeeMobileGatewayProvider implements IMobileGatewayProvider {
	private static final Logger logger = Logger.getLogger(KingdeeMobileGatewayProvider.class);
	/**
	 * Builds SMS and mail KDMessages; created once per provider in the constructor.
	 */
	private KDMsgCreator helper;
	private BizInterface bizInterface;

	public KingdeeMobileGatewayProvider() {
		helper = KDMsgCreator.create();
		bizInterface = BizInterfaceFactory.getInstance();
	}

	public boolean sendMessage(SendMobileMessageInfo sendMoMsgInfo,
			MobileConfigInfo mobileConfigInfo, Context ctx)
			throws EASBizException, BOSException {
		KDMessage kdMsg = sendMoMsgInfo.transform2KDMsg(ctx);
		return bizInterface.sendMessage(kdMsg);
	}

	public boolean sendMail(EmailSendMessageInfo emailSendMessageInfo, Context ctx)
			throws EASBizException, BOSException {
		// The forced old-gateway path passes a null attachment array to MailUtil, so attachments
		// are not looked up here.
		if (MailServerConfigPropUtil.isForceEnable4OldGateway()) {
			EmailAddressInfo address = emailSendMessageInfo.getAddress();
			if(address == null) {
				logger.error("sendMail error: address is null");
				return false;
			}
			
			// set content
			String content = "";
			if(emailSendMessageInfo.getContent() != null && emailSendMessageInfo.getContent().length() > 0) {
				content = emailSendMessageInfo.getContent();
			} else {
				content = emailSendMessageInfo.getLongContent();
			}
			
			// use mail util to send
			return MailUtil.sendMail(ctx, emailSendMessageInfo.getTitle(), content,
					emailSendMessageInfo.getMimeType(), address.getTo(), address.getBcc(), address.getCc(), null);	
			
		} else {
			KDMessage kdMsg = emailSendMessageInfo.transform2KDMsg(ctx);
			return bizInterface.sendMessage(kdMsg);
		}
		
		
	}

	public boolean testConnection(MobileConfigInfo mobileConfigInfo) {
		// The configured port is a string, so a non-numeric or null port makes Integer.parseInt
		// throw before any connection is tried.
		return bizInterface.connect(mobileConfigInfo.getHost(), Integer
				.parseInt(mobileConfigInfo.getPort()), mobileConfigInfo
				.getLoginName(), mobileConfigInfo.getPassword());
	}

	public String displayBalance(MobileConfigInfo mobileConfigInfo)
			throws EASBizException, BOSException {
		return EASResource.getString("com.dornemex.eas.mobile.msg.MobileResource",
						"balanceTipNotSupport");
	}

	public void receiveMessage(MobileConfigInfo mobileConfigInfo, Context ctx) 
		throws BOSException {
		logger.info("KingdeeMobileGatewayProvider-receiveMessage...doing nothing");
	}
	
	public void addConnectMonitor(ConnectMonitor connectMonitor) {
		bizInterface.addConnectMonitor(connectMonitor);
	}

	public void addMsgListener(KDMsgListener kDMsgListener) {
		bizInterface.addMsgListener(kDMsgListener);
	}

	public boolean connect(String hostname, int port, String loginName,
			String password) {
		return bizInterface.connect(hostname, port, loginName, password);
	}

	public void disConnect() {
		bizInterface.disConnect();
		
	}

	public boolean isConnected() {
		return bizInterface.isConnected();
	}

	public boolean sendMessage(KDMessage kdMsg) {
		return bizInterface.sendMessage(kdMsg);
	}

	public boolean sendMail(Context ctx, String title, String content,
			MimeTypeEnum contentMimeType, String receiver,
			String secretReceiver, String copyReceiver, KDMessageAttachment[] attachment) throws BOSException, EASBizException {
		if (MailServerConfigPropUtil.isForceEnable4OldGateway()) {
			return MailUtil.sendMail(ctx, title, content, contentMimeType, receiver, secretReceiver, copyReceiver,attachment);	
		} else {
			// Whitespace-only content is passed on as null, for example "  " becomes null, while
			// null content stays null.
			if (content != null && content.trim().length() < 1)
				content = null;
			// Only the to-address is required. A null bcc or cc is passed to the helper unchanged.
			if (receiver == null) {
				throw new MobileConnectException(
						MobileConnectException.USER_NOT_LOIGN_EMAIL);
			}

	        logger.info("----mobile----title="+title+" content="+content+" receiver="+receiver);
			KDMessage message = helper.createMsgForMail(receiver, title,
					content,attachment);
			helper.addMailBcc(message, secretReceiver);
			helper.addMailCc(message, copyReceiver);
			return bizInterface.sendMessage(message);
		}
	
	}

	public boolean sendMessage(String content, String receiver,
			MobileConfigInfo mobileConfigInfo, Context ctx) throws BOSException,
			EASBizException {
		if (receiver == null) {
			logger.debug("receiver is null");
			throw new MobileConnectException(
					MobileConnectException.USER_NOT_LOIGN);
		}
		KDMessage message = helper.createMsgForSMS(receiver, content);
		// The sender is addressed by the context's AIS as both device and detail, and the single
		// receiver uses the "mp:sms" device with the given number.
		KDMessageAddress sendAddress = new KDMessageAddress(ctx.getAIS(), ctx
				.getAIS());
		message.setSender(sendAddress);
		KDMessageAddress receiveAddress = new KDMessageAddress("mp:sms",
				receiver);
		message.setReceivers(new KDMessageAddress[] { receiveAddress });
		return bizInterface.sendMessage(message);
	}
}
