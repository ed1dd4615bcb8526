/*
 * Returns the attachments of the business object behind a workflow assignment, but only when the
 * assignment has a mail-approval agent row. Two SQL lookups by assignment id run first, then the
 * object's attachment ids are loaded with one OQL query.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.eas.base.attachment.AttachmentCollection;
import com.dornemex.eas.base.attachment.AttachmentFactory;
import com.dornemex.eas.base.attachment.BoAttchAssoFactory;
import com.dornemex.eas.base.attachment.IAttachment;
import com.dornemex.eas.base.attachment.IBoAttchAsso;

import java.sql.Types;
import java.util.List;
import java.util.Map;

public class GetMailApproveAttach {

	/**
	 * 获取关联单据附件列表
	 * @param ctx
	 * @param assignId
	 * @return
	 * @throws BOSException
	 */
	public static AttachmentCollection doIt(Context ctx, String assignId)
			throws BOSException {
		String sql = "select top 1 fassignid from T_WFR_MAILAPPROVEAGENT where fassignid = ?";
		List result = SQL.executeQuery(ctx, sql,
				new int[] { Types.VARCHAR }, 
				new Object[] { assignId });
		// An empty result means this is not a mail approval, so the caller gets null rather than
		// an empty collection.
		if(result.size() == 0) 
			return null;	// 不是邮件审批
		
		sql = "select FBIZOBJID from T_WFR_ASSIGN where fassignid = ?";
		result = SQL.executeQuery(ctx, sql,
				new int[] { Types.VARCHAR }, 
				new Object[] { assignId });
		if(result.size() == 0) 
			return null;
		
		AttachmentCollection attachCollect = null;
		// Only the first row's object id is used.
		String billId = (String) ((Map)result.get(0)).get("fbizobjid");
		IBoAttchAsso iBoAttchAsso = BoAttchAssoFactory.getLocalInstance(ctx) ;
		String [] attchIDs = iBoAttchAsso.getAttchIDsByBoID(billId) ;

		// With no linked attachment ids, attachCollect stays null, so null is also returned.
		if(attchIDs != null&&attchIDs.length>0){
			IAttachment iAttachment = AttachmentFactory.getLocalInstance(ctx) ;
			String selectFields = "id,name,simpleName,FSIZEINBYTE,ffile";
			StringBuffer oql = new StringBuffer("select "+selectFields+" where id in (");
			// Builds a quoted, comma-separated list: ids a and b give ('a','b').
			for(int i=0; i<attchIDs.length; i++){
				oql.append("'"+attchIDs[i]+"'");
				if(i<attchIDs.length-1){
					oql.append(",");
				}
			}
			oql.append(")");
			// Oldest attachments come first.
			oql.append(" order by createtime asc");
			attachCollect = iAttachment.getAttachmentCollection(oql.toString());
		}
		return attachCollect;
	}
}
