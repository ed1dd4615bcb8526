package com.dornemex.eas.mobile.framework;

import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessageAttachment;

/**
 * 从工作流取邮件的附件
 * 
 *
 */
public interface IAttachmentBrige {

	/**
	 * 返回所有经发送邮件时的附件
	 * @param ctx   上下文
	 * @param assignID   待办的ID
	 * @return  返回所有经发送邮件时的附件,即经发送消息发送的邮件附件
	 */
	public abstract KDMessageAttachment[] KDMessageAttachments(Context ctx,String assignID);
	
	
}
