/*
 * Declares the operations a gateway implementation provides. The settings-based calls take a
 * MobileConfigInfo, and the queue-based sends take a Context. A separate group covers the
 * connection, with connect, disConnect and isConnected, plus the monitors and listeners that can
 * be attached to it.
 */
package com.dornemex.eas.mobile.framework;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.message.client.ConnectMonitor;
import com.dornemex.bos.message.client.KDMsgListener;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAttachment;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.SendMobileMessageInfo;

/**
 * A message gateway: sends queued SMS and e-mail, receives replies, and reports on its
 * connection and balance.
 */
public interface IMobileGatewayProvider {
	/**
	 * Testing the connection and showing the balance take the settings as an argument rather than
	 * relying on an open connection.
	 */
	boolean testConnection(MobileConfigInfo mobileConfigInfo) throws EASBizException, BOSException;

	String displayBalance(MobileConfigInfo mobileConfigInfo) throws EASBizException, BOSException;

	boolean sendMessage(SendMobileMessageInfo sendMoMsgInfo, MobileConfigInfo mobileConfigInfo, Context ctx)
			throws EASBizException, BOSException;

	boolean sendMessage(String content, String receiver, MobileConfigInfo mobileConfigInfo, Context ctx)
			throws BOSException, EASBizException;

	/**
	 * The only send that takes neither settings nor a context; it reports its outcome only through
	 * the boolean.
	 */
	boolean sendMessage(KDMessage kdMsg);

	boolean sendMail(EmailSendMessageInfo emailSendMessageInfo, Context ctx) throws EASBizException, BOSException;

	/**
	 * Receivers, secret receivers and copy receivers are each a single String; the MimeTypeEnum
	 * chooses the type of the content.
	 */
	boolean sendMail(Context ctx, String title, String content, MimeTypeEnum contentMimeType, String receiver,
			String secretReceiver, String copyReceiver, KDMessageAttachment[] attachment)
			throws BOSException, EASBizException;

	void receiveMessage(MobileConfigInfo mobileConfigInfo, Context ctx) throws BOSException;

	void addConnectMonitor(ConnectMonitor connectMonitor);

	void addMsgListener(KDMsgListener msgListener);

	/**
	 * Failure is reported by the boolean result, not by an exception.
	 */
	boolean connect(String hostname, int port, String loginName, String password);

	void disConnect();

	boolean isConnected();
}
