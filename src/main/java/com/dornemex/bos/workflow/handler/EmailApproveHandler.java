/*
 * Turns a new-task event into an approval email for the task's receiver and records the attempt.
 * The email follows a page design stored for the process definition, activity and page id. execute
 * reads the mail settings and the design, and parses the design's JSON into a DTO. It fills the
 * title and text areas from message templates and drops fields whose display variable is false. It
 * reads bill data through a selector-limited fetch and a dotted-path walk over the bill's JSON,
 * adds approval history and an approve link, then sends. The agent record is saved after both a
 * successful and a failed build, and its state tells which.
 */
package com.dornemex.bos.workflow.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.json.JSONUtils;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SelectorItemInfo;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.jms.TextMessage;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfAssignment;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.enactment.message.WfMessageUtil;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailApproveHtmlDTO;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailDigestField;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailEntriesArea;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailEntriesField;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailHisApprove;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailTextArea;
import com.dornemex.bos.workflow.extscheme.mailApprove.mailConfig.MailConfigInfo;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.bos.workflow.metas.MailApproveAgentFactory;
import com.dornemex.bos.workflow.metas.MailApproveAgentInfo;
import com.dornemex.bos.workflow.metas.MailApprovePageFactory;
import com.dornemex.bos.workflow.metas.MailApprovePageInfo;
import com.dornemex.bos.workflow.metas.MailApproveState;
import com.dornemex.bos.workflow.monitor.WfUtil;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.thirdInvoke.ApprovalRecordInfo;
import com.dornemex.bos.workflow.thirdInvoke.WfInvokeTool;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.eas.base.message.app.ITaskHandler;
import com.dornemex.eas.basedata.person.PersonInfo;
import com.dornemex.eas.mobile.util.AppMsgUtil;
import com.dornemex.eas.mobile.util.MessageConstant;
import com.dornemex.util.StringUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The only field is the static logger, so each event is handled entirely through locals and method
 * arguments.
 */
public class EmailApproveHandler implements ITaskHandler {
	protected static final Logger logger = Logger.getLogger(EmailApproveHandler.class);
	@Override
	public void execute(AssignmentCreationEvent ed) {
		Context ctx = getContext(ed.solution, ed.databaseCenter);
		if(!ed.isMailApprove){//不需要推送邮件审批
			return ;
		}
		// mailConfig gives an empty list when the query fails, so a missing or unreadable
		// configuration ends the handler quietly here; only the first row is read.
		List list = mailConfig(ctx); 
		if(list.size()==0){
			return ;
		}
		Map config = (Map) list.get(0);
		try{
			// The design must match the process definition, activity definition and page id
			// together, or nothing is sent and no agent is saved.
			MailApprovePageInfo page = MailApprovePageFactory.getLocalInstance(ctx).getValue(" where procdefId ='"+ed.processDefId+"' and actdefId ='"+ed.activityDefId+"' "+"and id ='"+ed.mailApprovePageId+"'");
			if(page==null){//未进行页面设计
				return;
			}
			MailApproveAgentInfo agent = this.initAgent(ctx, ed);//待办审批代理	
			try{
				MailApproveHtmlDTO dto = JSON.parseObject(page.getJsonInfo(), MailApproveHtmlDTO.class);				
				// Five values joined by '&' in this fixed order: data center, agent id, assignment
				// id, bill id, receiver.
				String preNidInfo =	ed.databaseCenter+"&"+agent.getId().toString()+"&"+ed.assignmentId+"&"+ed.bizObjId+"&"+ed.receiver;
				dto.setPreNidInfo(preNidInfo);					
				// The sender address is kept encrypted in column fmailaddr and is decrypted only
				// here.
				dto.setAddressInfo(MailConfigInfo.decrypt((String)config.get("fmailaddr")));				
				//构建邮件标题
				String title = dto.getMailTitleArea().getTitleName();
				WfActivity act = WfEngine.getEngine(ctx).getActivityInst(ed.actvityInstId);
				Locale l = new Locale(page.getLanguage());
				// Setting the page language on the context makes the later getLocale calls
				// (creator name, prior performer, dealWithLocale) use that language.
				ctx.setLocale(l);
				title = WfMessageUtil.parseMessage(title, act, l);
				dto.getMailTitleArea().setTitleName(title);	
				//构建自定义文本域
				List<MailTextArea> textAreas =  dto.getMailTextAreas();
				if(textAreas!=null){
					for(MailTextArea area:textAreas){
						String content = area.getTextAreaContent();
						if(content!=null &&content.length()>0)
							area.setTextAreaContent(WfMessageUtil.parseMessage(content, act, l));
					}
				}	
				WfProcess process = WfEngine.getEngine(ctx).getProcessInst(ed.processInstId);
				//判断字段组及其分录组是否显示		
				List<MailDigestField> designedDigestFields = new ArrayList<MailDigestField>();
				// With no digest area the designed list stays empty, so no digest fields are
				// filtered or loaded.
				if(dto.getMailDigestArea()!=null)
					designedDigestFields = dto.getMailDigestArea().getBillDigestFields();
				List<MailDigestField> digestFields = new ArrayList<MailDigestField>();
				for(int i=0;i<designedDigestFields.size();i++){	
					MailDigestField field = designedDigestFields.get(i);
					if(this.checkIfDisplay(field.getDisplayVar(), process)){//进行字段组显示设置的判断
						digestFields.add(field);
					}
				}	
				// The DTO keeps only the visible digest fields, so hidden ones never reach the
				// HTML.
				if(dto.getMailDigestArea()!=null)
					dto.getMailDigestArea().setBillDigestFields(digestFields);				
				List<MailEntriesField> allEntryFields = new ArrayList<MailEntriesField>();				
				List<MailEntriesArea> entriesArea = dto.getMailEntriesAreas();
				// A null entries list is replaced only locally, so the loops below run zero times
				// and the DTO itself is left unchanged.
				if(entriesArea==null){
					entriesArea = new ArrayList<MailEntriesArea>();
				}
				for(int i=0;i<entriesArea.size();i++){
					MailEntriesArea area = entriesArea.get(i);
					List<MailEntriesField> designedFields = area.getEntriesFieldList();
					List<MailEntriesField> fields = new ArrayList<MailEntriesField>();
					for(MailEntriesField field:designedFields){						
						if(this.checkIfDisplay(field.getDisplayVar(), process)){
							fields.add(field);
						}
					}
					area.setEntriesFieldList(fields);
					allEntryFields.addAll(fields);
				}
				//有数据字段或分录才取数据
				if(digestFields.size()>0||allEntryFields.size()>0){
					IObjectValue bill = this.getBizObj(ctx, digestFields,allEntryFields, ed.bizObjId);
					// The bill is converted to JSON so that val can walk it by key path.
					JSONObject jsonObj = JSON.parseObject(JSONUtils.convertObjectToJson(ctx, bill));
					WfAssignment assign = WfEngine.getEngine(ctx).getAssignment(ed.assignmentId);
					//取数据字段组正文数据
					for(MailDigestField df:digestFields){
						// Two pseudo-codes are filled from workflow data instead of the bill: the
						// process initiator's name and the prior performer's name.
						if("procField.creater".equals(df.getDigestFieldCode())){
							Person person = WfEngine.getEngine(ctx).getPariticipantProvider().getPersonByUserId(ctx, process.getProcessMeta().getInitiatorId()); 
							df.setDigestFieldValue(person.getEmployeeName(ctx.getLocale()));	
							continue;
						}
						if("procField.priorPerformer".equals(df.getDigestFieldCode())){
							df.setDigestFieldValue(assign.getAssignmentInfo().getAssignInfo().getPriorPerformName(ctx.getLocale()));
							continue;
						}
						String val = null;
						// A maxSize of 1 asks for the first row only; a path that crosses an entry
						// collection comes back as a list, and a path through plain objects comes
						// back as a string.
						Object obj = val(jsonObj, cutBillName(df.getDigestFieldCode()), 1,page.getLanguage());
						if(obj instanceof List){//可能取出为父，需要进行数据转换
							List coll = (List) obj;
							if(coll.size()>0)
								val = (String) coll.get(0);
						}else{
							val = (String) obj; 
						}	
						val = this.prepareVal(df.getDigestFieldType(), val,df.getEnumPk(),page.getLanguage());
						df.setDigestFieldValue(val);
					}
					//取分录数据			
					int maxSize = 500;//允许取多少条分录数据
					for(int i=0;i<entriesArea.size();i++){
						MailEntriesArea area =entriesArea.get(i);
						List<MailEntriesField> fields = area.getEntriesFieldList();	
						List<Object[]> fieldValues = new ArrayList<Object[]>();	
						boolean dataListInited = false;
						for(int j=0;j<fields.size();j++){
							MailEntriesField entryField = fields.get(j);
							// Each column is read on its own, so the k-th value of every column is
							// taken to belong to the same row k.
							List<String> data = (List<String>) val(jsonObj, cutBillName(entryField.getThCode()), maxSize,page.getLanguage());	
							// The row count is set by the first field that returns data; each row
							// array has one cell per field, and column j is written at index j.
							if(!dataListInited&&data.size()>0){//初始化数据容器
								for(int m=0;m<data.size();m++){
									fieldValues.add(new Object[fields.size()]);
								}
								dataListInited = true;
							}		
							for(int k=0;k<data.size();k++){
								String val = data.get(k);									
								val = this.prepareVal(entryField.getDigestFieldType(), val,entryField.getEnumPK(),page.getLanguage());
								fieldValues.get(k)[j] = val;
							}
						}
						area.setDataList(fieldValues);
					}
				}
				//付入历史审批信息
				if(dto.getMailHisApproveArea()!=null)
					dto.getMailHisApproveArea().setApproveList(approveRecord(ctx, ed.bizObjId));
				//设置审批URL
				if(config.get("fsysapproveurl")!=null){
					String pcApproveURL = "/easweb/webviews/workflow/transferApprove.jsp?AssignmentId="+ed.assignmentId;
					String base = (String) config.get("fsysapproveurl");
					dto.getMailApproveUrlArea().setSysApproveUrl(base+pcApproveURL);
				}											
				sendMail(ctx, ed, dto);
				// Reached only when sendMail returns without throwing.
				agent.setState(MailApproveState.Add_MO_MAIL);
			}catch(Throwable t){
				logger.error("send EmailApprove Error",t);
				agent.setErrorInfo(StringUtils.stackToString(t));
				agent.setState(MailApproveState.BUILD_HTML_ERROR);
			}	
			// Saved in both outcomes, after the state has been set above.
			MailApproveAgentFactory.getLocalInstance(ctx).addnew(agent);		
		}catch(Exception e){
			logger.error("EmailApproveHandler execute Error",e);
		}
	}
	
	/**
	 * Turns raw JSON text into display text. Null, empty and "{}" become "". Enum values are JSON
	 * objects read by their alias. A language map with no entry for the language gives null, which
	 * is returned as null.
	 */
	private String prepareVal(String dataType,String val,String enumPk,String language){
		if(val==null||val.length()==0||val.equals("{}")){
			return "";
		}else{
			if(dataType!=null&&dataType.toLowerCase().equals("enum")){
				Map map = JSON.parseObject(val, Map.class);
				val = (String) map.get("alias");
			}else{					
				// A JSON object containing the substring l1, l2 or l3 is parsed as a map keyed by
				// language; a plain text is kept as it is.
				if(val.startsWith("{")&&(val.contains("l1")||val.contains("l2")||val.contains("l3"))){//多语言问题
					Map map = JSON.parseObject(val, Map.class);
					val = (String) map.get(language);
				}
			}
			if(val!=null){
				String[] varArray = val.split(" ");
				// The date part must contain a dash after its first character, and the time must
				// be exactly midnight; "2017-01-06 08:30:00" is kept whole.
				if(varArray.length==2&&varArray[0].indexOf("-")>0&&varArray[1].equals("00:00:00")){//处理时间问题 (2017-01-06 00:00:00==>2017-01-06)
					val = varArray[0];
				}
			}
			return val;
		}
	}
	
	/**
	 * Applies the same two checks that open execute: the event flag first, then a non-empty
	 * configuration.
	 */
	private boolean isSend(Context ctx,AssignmentCreationEvent ed){
		if(!ed.isMailApprove)//不需要推送邮件审批
			return false; 	
		List list = this.mailConfig(ctx);
		if(list.size()>0){//配置文件有配置信息，开始发送消息
			return true;
		}else
			return false;
	}
	
	/**
	 * Selects the configuration rows with key 'approve'; a BOSException leaves the empty list,
	 * which callers take as "not configured".
	 */
	private List mailConfig(Context ctx){
		String sql="select FRENTERID,FAPPID,FSECRET,FMAILADDR,FSYSAPPROVEURL,FMOBAPPROVEURL  from t_wfr_mailconf where fkey = 'approve'";
		List list = new ArrayList();
		try {
			list = SQL.executeQuery(ctx,sql);
		} catch (BOSException e) {
		}
		return list;
	}
	
	/**
	 * 待办审批代理初始化
	 * @param ctx
	 * @param ed
	 */
	private MailApproveAgentInfo initAgent(Context ctx,AssignmentCreationEvent ed)throws BOSException{
		// The agent's sendmail is the receiver's own address, and receivermail starts empty.
		PersonInfo person = AppMsgUtil.getPersonByUserId(ctx, ed.receiver);
		MailApproveAgentInfo info = new MailApproveAgentInfo();
		// The id is created now so that it can be embedded in preNidInfo before the agent is
		// saved.
		info.setId(BOSUuid.create(info.getBOSType()));
		info.setAssignid(ed.assignmentId);
		info.setUserId(ed.receiver);
		info.setSendmail(person.getEmail());
		info.setReceivermail("");
		info.setTime(new Timestamp(System.currentTimeMillis()));
		return info;
	}
	
	/**
	 * 构建邮件内容并发送审批消息
	 * @param ctx
	 * @param ed
	 * @param dto
	 **/
	private void sendMail(Context ctx,AssignmentCreationEvent ed,MailApproveHtmlDTO dto){	
		// The HTML is built once, and the same title and body are set for locales L1 to L3, so
		// every language gets the text produced in the page's language.
		Message message = this.getInitialMessage(ed);
		String html = MailApproveHtmlDTO.buildHtml(dto);
		String title = dto.getMailTitleArea().getTitleName();
		for(int i=1;i<4;i++){
			Locale locale = new Locale("L"+i);
			message.setLocaleStringHeader("title", title, locale);
			message.setLocaleStringHeader("body", html, locale);
		}		
		AppMsgUtil.sendBOSMessage(ctx, message);
	}
	
	/**
	 * Copies the routing headers from the event and marks the message as a middle-priority task
	 * for email delivery only; sourceID carries the assignment id.
	 */
	private Message getInitialMessage(AssignmentCreationEvent ed){
		Message message = new TextMessage();
		message.setStringHeader("databaseCenter", ed.databaseCenter);
		message.setStringHeader("solution", ed.solution);
		message.setStringHeader("ProcessInstId", ed.processInstId);
		message.setStringHeader("activityInstId", ed.actvityInstId);
		message.setStringHeader("processDefHashValue", ed.processDefHashValue);
		message.setStringHeader("operation", ed.operationName);// 标记接口名称
		message.setStringHeader("function", ed.functionName);
		message.setStringHeader("bizPackage", ed.bizPackage);
		message.setStringHeader("processDefHashValue", ed.processDefHashValue);
		message.setIntHeader("type", MessageConstant.TASK_INFO);
		message.setIntHeader("priority", MessageConstant.PRIORITY_MIDDLE);
		message.setStringHeader("receiver", ed.receiver);
		message.setStringHeader("sourceID", ed.assignmentId);
		message.setStringHeader("isSendEmail", "true");
		message.setStringHeader("isSendMobile", "false");
		return message;
	}
	
	/**
	 * 构造审批记录,如果存在父子流程，则取全部的审批记录
	 * @throws Exception 
	 **/
	private List<MailHisApprove> approveRecord(Context ctx,String billId) throws Exception{
		// Finds the bill's process instance, widens it to its parent and child instances, and maps
		// every approval record of that set in the order returned; resultType is 1 for a pass and
		// 0 otherwise.
		String curProcInstId = new WfUtil(ctx).getProcInstId(billId);	
		HashSet<String> curProcInstIdSet=WfInvokeTool.findParentAndChild(ctx, curProcInstId);	
		List<ApprovalRecordInfo> curList = WfInvokeTool.getApprovalRecord(ctx, curProcInstIdSet);
		List<MailHisApprove> mailHisApproves = new ArrayList<MailHisApprove>();
		for(ApprovalRecordInfo info : curList){
			// The record is localized in place before its fields are copied.
			this.dealWithLocale(ctx, info);
			MailHisApprove approve = new MailHisApprove();
			approve.setApproveDefName(info.getActivityNode());
			approve.setApproveResult(info.getApproveDecisionItem());
			approve.setApproveTime(info.getApproveTime());
			approve.setApproveUser(info.getApprover());
			approve.setApproveOpinion(info.getApproveOpinion());
			approve.setResultType(info.isPass()?1:0);
			mailHisApproves.add(approve);
		}
		return  mailHisApproves;
	}
	
	/**
	 * 多语言处理
	 * @param ctx
	 */
	private void dealWithLocale(Context ctx,ApprovalRecordInfo info){
		if(StringUtils.isEmpty(info.getApproveOpinion())){
			return;
		}
		if(ctx.getLocale().getLanguage().equalsIgnoreCase("l1")){
			if(info.getApproveOpinion().equals("同意（自动审批）")){
				info.setApproveOpinion("Approve(auto approve)");
				info.setApproveResult("Approve");
			}
		}
	}
	
	/**
	 * Lowercases the first character to match the bill's JSON keys, e.g. "Amount" becomes
	 * "amount"; an empty key throws StringIndexOutOfBoundsException.
	 */
	public String prepareKey(String key){
		return key.substring(0,1).toLowerCase()+key.substring(1);
	}	
	
	/**
	 * 给定一个json表达式，取出对应的值 billCode.entriesCode.field1.field2
	 * 
	 * @param jsonObj
	 * @param keyExpression
	 * @param maxSize
	 * @param language
	 */
	public Object val(Object jsonObj,String keyExpression,int maxSize,String language){
		// Each call resolves only the first key and recurses on the rest. Trace "entries.amount"
		// over {entries:[{amount:1},{amount:2}]} with maxSize 500: the object step recurses on the
		// array with "amount", giving ["1","2"]; with maxSize 1 it gives ["1"]. A node that is
		// neither object nor array, such as null from a missing key, matches no branch and ends in
		// null.
		String[] keys = keyExpression.split("\\.");
		for(int i=0;i<keys.length;i++){
			if(i==keys.length-1){			
				if(jsonObj instanceof JSONArray){
					JSONArray array = (JSONArray) jsonObj;
					List<String> values = new ArrayList<String>();
					if(array.size()==0){
						return values;
					}
					// Only this single-row branch resolves a value that is a language map; the
					// multi-row branch below takes the field's string form.
					if(maxSize==1){
						JSONObject obj = (JSONObject) array.get(0);
						if(obj==null){
							values.add("");
						}else{
							Object v = obj.get(prepareKey(keys[i]));
							if(v instanceof Map){//处理如果是多语言的问题
								Object localized = ((Map)v).get(language);
								values.add(localized==null?"":String.valueOf(localized));
							}else
								values.add(v==null?"":String.valueOf(v));
						}
						return values;
					}
					// Reads min(rows, maxSize) rows; e.g. 3 rows with maxSize 500 reads 3.
					if(array.size()<maxSize){
						maxSize = array.size();
					}
					for(int r=0;r<maxSize;r++){
						JSONObject jo = (JSONObject) array.get(r);
						// A null row (a missing object on the way) keeps its cell, so the rows of
						// the fields stay aligned.
						if(jo==null){
							values.add("");
							continue;
						}
						String v = jo.getString(prepareKey(keys[i]));
						if(v!=null)
							values.add(jo.getString(prepareKey(keys[i])));
						else
							values.add("");
					}
					return values;
				}else if(jsonObj instanceof JSONObject){
					return ((JSONObject) jsonObj).getString(prepareKey(keys[i]));
				}
			}else{
				if(jsonObj instanceof JSONObject){
					Object obj = ((JSONObject) jsonObj).get(prepareKey(keys[i]));
					return val(obj, rebuildExp(i, keys),maxSize,language);
				}else if(jsonObj instanceof JSONArray){
					// Flattens one level: if two rows each hold 3 child rows, the next call sees
					// 6. A row that is itself an array is appended whole, and a single child
					// object is appended as one row.
					JSONArray nextLevelRows = new JSONArray();
					JSONArray array = (JSONArray) jsonObj;
					// The rows of all rows are gathered; maxSize itself is passed down, so the
					// rows of each row are read up to it.
					int rows = maxSize;
					if(array.size()<rows){
						rows = array.size();
					}
					for(int r=0;r<rows;r++){
						if(array.get(r) instanceof JSONArray){
							nextLevelRows.addAll((JSONArray) array.get(r));
						}else{
							JSONObject jo = (JSONObject) array.get(r);
							if(jo==null)
								continue;
							Object obj = jo.get(prepareKey(keys[i]));
							if(obj instanceof JSONArray)
								nextLevelRows.addAll((JSONArray) obj);
							else
								nextLevelRows.add((JSONObject)obj);
						}
					}
					return val(nextLevelRows,rebuildExp(i, keys),maxSize,language);
				}
			}
		}
		return null;
	}
		
	/**
	 * Joins the keys after position i with dots, e.g. ["a","b","c"] with i=0 gives "b.c"; at the
	 * last key it gives "".
	 */
	private String rebuildExp(int i,String[] keys){
		String exp = "";
		for(int j=i+1;j<keys.length;j++){
			if(exp.length()>0)
				exp=exp+".";
			exp = exp+keys[j];
		}
		return exp;
	}		
	
	/**
	 * Selects only the properties named by the visible fields, with the bill name cut from each
	 * code; duplicate codes are added again.
	 */
	private IObjectValue getBizObj(Context ctx,List<MailDigestField> digestFields,List<MailEntriesField> entriesFields,String billId) throws WfException{
		SelectorItemCollection selectors = new SelectorItemCollection();
		for(MailDigestField f:digestFields){
			String code = cutBillName(f.getDigestFieldCode());
			selectors.add(new SelectorItemInfo(code));
		}
		for(MailEntriesField f:entriesFields){
			String code = cutBillName(f.getThCode());
			selectors.add(new SelectorItemInfo(code));
		}			
		return ScriptUtil.getBizObject(ctx, billId, selectors);		
	}
	
	/**
	 * 判断流程当前节点是否展示某个字段或某组字段
	 * @param displayVar
	 * @param process
	 * @return
	 * @throws WfException 
	 */
	private boolean checkIfDisplay(String displayVar,WfProcess process) throws WfException{
		// Shows the field when the variable name is blank or when its value is not a Boolean (null
		// included); only a Boolean value decides.
		if(displayVar==null||displayVar.trim().length()<=0){//判断控制开关是否存在
			return true;
		}
		Object obj =  process.getProcessContext().getDataFieldValue(displayVar);
		if(obj instanceof Boolean){
			return (Boolean) obj;
		}
		return true;
	}
	
	/**
	 * 去掉表达式开头的单据名
	 * @param fieldExpr
	 * @return
	 */
	private String cutBillName(String fieldExpr){
		// Drops everything up to and including the first dot, e.g. "bill.entries.amount" becomes
		// "entries.amount"; without a dot indexOf gives -1, so the whole text is kept.
		int i=fieldExpr.indexOf(".");
		return fieldExpr.substring(i+1);
	}	
	
	private Context getContext(String currentSolutionName, String currentDatabaseCenter){
		return new Context(new ObjectUuidPK(), currentSolutionName, currentDatabaseCenter, new Locale("l2"));
	}
}
