/*
 * Builds and dispatches workflow notifications for activity instances: assignment mail, SMS,
 * common notices, carbon copies and mail-approval events. Templates are expanded by innerGet,
 * which replaces @@ data-field references, business object values and <% %> script results while a
 * chosen locale is set on the thread. sendAssignMessage is the main entry for new assignments; it
 * decides per channel whether to send, using one-shot per-activity process variables, template
 * flags, a system parameter and a reflective check against completed upstream approvals found by a
 * backward walk of the activity graph. Manpower-activity mail, SMS and creation notices become
 * AssignmentCreationEvents queued on the current transaction's assignment manager, while notice,
 * CC and other activities' messages go out directly as WfMessage objects. A lazily loaded notice
 * listener and an optional SMS receiver filter are static and shared by every caller.
 */
package com.dornemex.bos.workflow.enactment.message;

import com.alibaba.fastjson.JSON;
import com.dornemex.bos.BOSObjectFactory;
import com.dornemex.bos.Context;
import com.dornemex.bos.ContextUtils;
import com.dornemex.bos.IBOSObject;
import com.dornemex.bos.service.job.util.Config;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.MessageListener;
import com.dornemex.bos.service.message.jms.TextMessage;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.backport.Collections;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ActivityHeaderDef;
import com.dornemex.bos.workflow.define.AssignmentMessage;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.DataFieldCollection;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.ExecutionMode;
import com.dornemex.bos.workflow.define.ExtendedAttributeCollection;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.define.SubflowActivityDef;
import com.dornemex.bos.workflow.define.enhanced.EMessage;
import com.dornemex.bos.workflow.define.enhanced.IEMessageActivity;
import com.dornemex.bos.workflow.define.enhanced.IMessageActivity;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.enactment.ParticipantHelper;
import com.dornemex.bos.workflow.enactment.ProcessContext;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfAssignment;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.engine.core.Util;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.metas.WfState;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.transaction.WfTxContext;
import com.dornemex.bos.workflow.util.ApplicationUtil;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.bos.workflow.util.WfBizObjUtils;
import com.dornemex.cbos.process.vm.runtime.Execution;
import com.dornemex.cbos.process.vm.runtime.FlowContext;
import com.dornemex.eas.base.param.util.ParamManager;
import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;
import com.dornemex.util.LocaleUtils;
import com.dornemex.util.StringUtils;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public  abstract class WfMessageUtil
{
	private static Logger logger = Logger.getLogger(WfMessageUtil.class);
	
	/**
	 * Prefixes of the one-shot process variables read by isValid, isSendMailWhenSubmit and
	 * isSendMobileWhenSubmit; the full key is prefix plus activity definition id, so activity
	 * "act1" uses "Valid_act1", "Email_act1" and "Mobile_act1".
	 */
	public static final String Valid_PREFIX = "Valid_";
	public static final String EMAIL_PREFIX = "Email_";
	
	public static final String MOBILE_PREFIX = "Mobile_";
	
	/**
	 * Loaded on first use by sendNotifyMessage from the "MessageService/listeners" configuration
	 * and then kept for all later calls; it stays null, and loading is retried on the next notice,
	 * when no listener could be created.
	 */
	public static MessageListener messageListener = null;
	
	//消息发送时间格式（发邮件、发短信、发通用消息都要使用）
	private static String msgDateFormat = "yyyy-MM-dd HH:mm:ss"; 
	
	static{
		//初始化消息发送时间格式
		ConfigurationItem workflowConfig = Configuration.getInstance().getConfigItem("Workflow");
		// A non-empty "MsgDateFormat" property of the "Workflow" configuration item replaces the
		// default pattern for every date written into mail, SMS and common messages; a missing
		// item or empty value keeps the default.
		if (workflowConfig != null) {
			String dateFormat = workflowConfig.getProperty("MsgDateFormat");
			if (dateFormat != null && dateFormat.length() > 0) {
				msgDateFormat = dateFormat;
			}
		}
	}
	
	/**
	 * 生成流程变量的key
	 * 
	 * @param activityDefId
	 * 
	 * @return
	 */
	public static String createValidProcessVarKey(String activityDefId)
	{
		// Key creators shared by the submit-time flags: the UI side is expected to write "true"
		// under these keys, and the readers below clear the value after reading it.
		return Valid_PREFIX + activityDefId;
	}
	
	public static String createEmailProcessVarKey(String activityDefId)
	{
		return EMAIL_PREFIX + activityDefId;
	}
	
	public static String createMobileProcessVarKey(String activityDefId)
	{
		return MOBILE_PREFIX + activityDefId;
	}
	
	/**
	 * A null template yields "" rather than null, so callers can put the result straight into maps
	 * or headers; non-null templates are expanded by innerGet with the given locale.
	 */
	public static String parseMessage(String message, WfActivity activity, Locale locale) throws WfException
	{
		if (message == null) {
			return "";
		}
		
		// The locale is set on the thread for the duration of the expansion because script
		// evaluation and business object lookups read it from there.
		ContextUtils.setLocaleToThread(locale);
		try {
			return innerGet(message, activity, locale);
		}
		finally {
			// The thread locale is reset to LocaleUtils.locale_l2 afterwards, not to whatever was
			// set before the call, and this happens even when expansion throws.
			ContextUtils.setLocaleToThread(LocaleUtils.locale_l2);
		}
	}
	
	/**
	 * 解析消息并替换其中的邮件审批链接
	 * 
	 * @param message
	 * @param activity
	 * @param locale
	 * @param wfassignment
	 * @return
	 * @throws WfException
	 */
	public static String parseMessageForDeadlineJob(String message, WfActivity activity, Locale locale, WfAssignment wfassignment) throws WfException
	{
		if (message == null) {
			return "";
		}
		
		ContextUtils.setLocaleToThread(locale);
		try {
			// Expansion runs first, then the {# #} markers are turned into mail-approve links for
			// the given assignment, the same two steps sendMail applies to mail bodies.
			message= innerGet(message, activity, locale);
			message =parseEmailApproveMsg(activity.container().getProcessContext(), wfassignment.getAssignmentInfo(),message);
			return message;
		}
		finally {
			ContextUtils.setLocaleToThread(LocaleUtils.locale_l2);
		}
	}
	
	/**
	 * Expansion happens in three ordered passes: @@ data fields, then business object values, both
	 * only when "@@" occurs, then <% %> scripts. Because data fields go first, a script may
	 * contain substituted field values, but it must also appear verbatim in the original template
	 * to run.
	 */
	private static String innerGet(String message, WfActivity activity, Locale locale) throws WfException {
	    if (logger.isDebugEnabled()) {
            logger.debug("parseMessage begin:");
        }
		// A new formatter per call; SimpleDateFormat is not thread-safe, so it is not shared
		// through a static field.
		SimpleDateFormat sdf = new SimpleDateFormat(msgDateFormat);
		// Only the scripts of the message as given run; script markers in a substituted value stay
		// text.
		String template = message;
		
		// When the template has no "@@" at all, the data-field and business-object passes are
		// skipped entirely and no process context is read.
		if (message.indexOf("@@") >= 0) {
			DataFieldCollection dc = activity.container().getDefinition().getDataFields();
			ProcessContext context = activity.container().getProcessContext();
			String[] dataFieldNames = context.getDataFieldNames();
			
			//对数据项的顺序进行排序
			List dataFieldNameList = new ArrayList();
			// Blank or whitespace-only names would turn "@@" alone into a replacement target, so
			// they are dropped before sorting.
			for (int i=0; i<dataFieldNames.length; i++) {
				String name = dataFieldNames[i];
				//数据项名为空或者全部由空格组成时不参与替换
				if (name != null && name.trim().length() != 0) {
					dataFieldNameList.add(dataFieldNames[i]);
				}
			}

			// Names are ordered longest first so a name that is a prefix of another cannot eat
			// part of it. With fields "amount" and "amountTotal", "@@amountTotal" is replaced
			// first; in the other order "@@amount" would match inside "@@amountTotal" and leave a
			// stray "Total". Names of equal length keep no defined order relative to each other.
			Collections.sort(dataFieldNameList,new Comparator(){
				public int compare(Object o1, Object o2) {
					if (!(o1 instanceof String)) {
						return -1;
					}
					
					if (!(o2 instanceof String)) {
						return 1;
					}
					
					String str1 = (String)o1;
					String str2 = (String)o2;
					//后面按照长度降序，从而实现先replace长字符串
					return str2.length() - str1.length();
				}
			});
			dataFieldNames = (String[])dataFieldNameList.toArray(new String[0]);
			
			for (int i = 0; i < dataFieldNames.length; i++)
			{
				DataFieldDef dfd = dc.getByName(dataFieldNames[i]);
				// Business object and approve-result fields are not turned into text here;
				// business object references are resolved afterwards by
				// WfBizObjUtils.replaceBizObjValue.
				if (dfd != null && (dfd.getDataType().equals(BasicType.BIZOBJ) || dfd.getDataType().equals(BasicType.APPROVERESULT)))
					continue;
				Object dataFieldVal = context.getDataFieldValue(dataFieldNames[i]);
				// Dates are formatted with msgDateFormat, and a value at exactly midnight keeps
				// only its first 10 characters, so 2011-02-10 00:00:00 becomes 2011-02-10 under
				// the default pattern.
				if(dataFieldVal instanceof Date){
					String s = sdf.format((Date)dataFieldVal);
					if(s.endsWith("00:00:00")){
						s = s.substring(0, 10);
					}
					dataFieldVal = s;
				}
				// A null field value becomes an empty string, so "@@name" disappears from the text
				// instead of printing "null".
				String dataFieldText = dataFieldVal != null ? (dataFieldVal).toString() : "";
				message = StringUtils.replace(message, "@@" + dataFieldNames[i], StringUtils.cnulls(dataFieldText));
			}
			
			// 替换业务对象中的属性
			Context ctx = context.getWfEngine().getClonedContext();
			// The cloned engine context gets the message locale so business object values are
			// resolved in the same language as the rest of the message.
			ctx.setLocale(locale);
            message = WfBizObjUtils.replaceBizObjValue(context, activity.container().getDefinition(), dc, message,ctx);
		}
		
		// Scripts are found by splitting on "<%" and cutting each piece at its last "%>". For
		// "a<%x%>b<%y%>c" the pieces are "a", "x%>b" and "y%>c", giving scripts "x" and "y".
		if(message.indexOf("<%") != -1){
		    Map replaceMap = new HashMap();
		    String[] pieces = message.split("<%");
		    
		    for(int i = 0; i<pieces.length;i++){
		        String script = pieces[i];
		        if(script.indexOf("%>") != -1){

		            script = script.substring(0,script.lastIndexOf("%>"));
		            // Empty scripts are ignored, and a script is only evaluated when "<%script%>"
		            // occurs in the template as it was before data-field substitution.
		            if(!StringUtils.isEmpty(script) && template.indexOf("<%" + script + "%>") >= 0){
		                // 执行消息中的脚本
		                Object obj = ScriptUtil.evelScript(script, activity.getWfEngine().getProcessInst(activity.getMeta().getProcInstId()).getData(),locale,activity.getWfEngine());

		                
		    			// A null script result is not stored, so its "<%script%>" marker is left
		    			// in the output unchanged.
		    			if (obj != null) {
		    				/*
		    				 * 日期按格式化字符串格式化，时间为零点时只保留日期部分
		    				 * 
		    				 * 例：如果日期类型是 2011-02-10 00:00:00.000 则按格式化字符串格式化后返回会变为2011-02-10
		    				 */
		    				if(obj instanceof Date){
		    					String s = sdf.format((Date)obj);
		    					if(s.endsWith("00:00:00")){
		    						s = s.substring(0, 10);
		    					}
		    					obj = s;
		    				}
		                    // Results are keyed by script text, so a script appearing twice is
		                    // replaced everywhere by one value, and replacements are only applied
		                    // after all scripts have run.
		                    replaceMap.put(script,obj);
		    			}
		            }
		        }
		    }
		    
		    Iterator iter = replaceMap.entrySet().iterator();
		    while(iter.hasNext()){
		        Map.Entry entry = (Map.Entry) iter.next();
		        
		        Object key = entry.getKey();
		        Object value = entry.getValue();
		        // Each stored result replaces every occurrence of its marker; the order of
		        // replacement follows the HashMap's iteration order.
		        message = StringUtils.replace(message, "<%" + key + "%>", value.toString());
		    }
		}
		if (logger.isDebugEnabled()) {
            logger.debug(message);
            logger.debug("parseMessage end");
        }
		return message;
	}
	
	/**
	 * Returns the persons' user ids joined by ';' with repeats dropped, keeping first-seen order:
	 * users u1, u2, u1 give "u1;u2". Null or empty input gives null, which callers treat as "no
	 * receivers".
	 */
	public static String getDistinctRecievers(List persons)
	{
		if (persons == null || persons.isEmpty())
			return null;
		StringBuffer receivers = new StringBuffer();
		Set tempSet = new HashSet();
		boolean flag = false;
		for (Iterator i = persons.iterator(); i.hasNext();)
		{
			Person person = (Person) i.next();
			if (tempSet.contains(person.getUserId()))
			{
				continue;
			}
			else
			{
				tempSet.add(person.getUserId());
				if (flag)
				{
					receivers.append(';');
				}
				receivers.append(person.getUserId());
				flag = true;
			}
		}
		return receivers.toString();
	}

	/**
	 * 发送 通用提醒
	 * 
	 * @param activity
	 * @param assignment
	 * @throws WfException
	 */
	public static void sendAssignCreationEvent(WfActivity activity, AssignmentInfo assignment) throws WfException
	{
		/*------ 发送通知消息 ------*/
		ActivityDef actDef = activity.getDefinition();
		// Only manpower activities get a creation notice; any other activity type returns without
		// queuing anything.
		if (!(actDef instanceof ManpowerActivityDef)){
			return;
		}
		//流程标签
		String tag = (String)activity.container().getProcessContext().getDataFieldValue("$ProcessTag$");
		
		// Titles and bodies are rendered once per locale of the engine context, so receivers with
		// different languages each find their own text in the event maps.
		Locale[] locales = ApplicationUtil.getContextLocales(activity.getWfEngine().context());
		
		// Nothing is queued when the activity has no message definition.
		if( actDef instanceof IMessageActivity && ((IMessageActivity) actDef).getMessage() != null ){
			AssignmentMessage msg = ((IMessageActivity) actDef).getMessage();
			AssignmentCreationEvent event = new AssignmentCreationEvent();
			event.titles = new HashMap();
			event.bodies = new HashMap();
			// Event fields are filled before titles and bodies are added;
			// fillAssignmentCreationEvent does not touch the title and body maps.
			fillAssignmentCreationEvent(activity, assignment, event);
			
			for(int i=0; i<locales.length; i++){
				Locale locale = locales[i];
				
				event.titles.put(locale, WfMessageUtil.parseMessage(msg.getTitle(locale), activity, locale));
				event.bodies.put(locale, WfMessageUtil.parseMessage(msg.getBody(locale), activity, locale));			
			}
			
			// Only the common channel is set; mail and SMS for the same assignment are decided
			// separately by sendAssignMessage.
			event.isSendCommon = true;
			event.isSendEmail = false;
			event.isSendMobile = false;
			event.tags = tag;
			// Whether the process assistant is supported is taken from the assignment's
			// mobile-support setting.
			event.isSupportProcessAssist = assignment.getAssignInfo().isIsSupportMobile();
			// The event is queued on the current transaction's assignment manager rather than sent
			// here, so delivery follows that manager's handling of the transaction.
			WfTxContext.current().getTxAssignmentMgr().addAssignmentCreationEvent(event);
			
			
			Locale l2 = new Locale("L2");
			if (logger.isDebugEnabled()) {
			    logger.debug("工作流发送消息 --[任务普通事件]主题:" + event.titles.get(l2) + "; 内容:" + event.bodies.get(l2));
			}
		}
	}
	
	/**
	 * 是否有上级节点被跳过
	 * 
	 * @param preApproveList
	 * @param wfEngine
	 * @return 
	 * @throws WfException
	 */
	private static boolean isPreActivitySkipped(List preApproveList, WfEngine wfEngine) throws WfException
	{
	    // Returns true as soon as one listed activity instance reports itself skipped; a null or
	    // empty list gives false.
	    boolean flag = false;
		if (preApproveList != null && !preApproveList.isEmpty()) {
			for (int i = 0; i < preApproveList.size(); i++) { // 当前节点的上级审批结节点
				String actInstId = (String) preApproveList.get(i);
				if( wfEngine.getActivityInst(actInstId).isSkiped() ){
					flag = true;
					break;
				}
			}
		}		
		return flag;
	}
	
	/**
	 * 是否已经提交
	 * 
	 * @param context
	 * @param activity
	 * @return
	 */
	private static boolean isValid(ProcessContext context, WfActivity activity)
	{
		// Reads the one-shot "Valid_" flag for this activity; only the exact string "true" counts,
		// and a true flag is cleared to "" so a second call within the same process returns false.
		boolean flag = false;
		String key = createValidProcessVarKey(activity.getDefinition().getID());
		String valid = context.getDataFieldValue(key) == null ? null : (String)context.getDataFieldValue(key);
		if (!StringUtils.isEmpty(valid) && "true".equals(valid))
		{
			flag = true;
			//重置标识
			context.setDataFieldValue(key, "");
		}
		return flag;
	}
	
	/**
	 * 提交时是否发送邮件
	 * 
	 * @param context
	 * @param activity
	 * @return
	 */
	private static boolean isSendMailWhenSubmit(ProcessContext context, WfActivity activity)
	{
		// Same one-shot pattern as isValid, using the "Email_" key; only consulted when isValid
		// returned true.
		boolean flag = false;
		String key = createEmailProcessVarKey(activity.getDefinition().getID());
		String sendEmail = context.getDataFieldValue(key) == null ? null : (String)context.getDataFieldValue(key);
		if (!StringUtils.isEmpty(sendEmail) && "true".equals(sendEmail))
		{
			flag = true;
			//重置标识
			context.setDataFieldValue(key, "");
		}
		return flag;
	}
	
	/**
	 * 提交时是否发送手机短信
	 * 
	 * @param context
	 * @param activity
	 * @return
	 */
	private static boolean isSendMobileWhenSubmit(ProcessContext context, WfActivity activity){
		// Same one-shot pattern using the "Mobile_" key for SMS.
		boolean flag = false;
		String key = createMobileProcessVarKey(activity.getDefinition().getID());
		String sendMobile = context.getDataFieldValue(key) == null ? null : (String)context.getDataFieldValue(key);
		if (!StringUtils.isEmpty(sendMobile) && "true".equals(sendMobile))
		{
			flag = true;
			//重置标识
			context.setDataFieldValue(key, "");
		}
		return flag;
	}
	
	public static void sendAssignMessage(WfActivity activity, AssignmentInfo assignment, String receivers) {
		// Always throws; callers must use the overload that takes a collection of assignments.
		throw new UnsupportedOperationException("请改为调用方法：sendAssignMessage(WfActivity activity, Collection assignments)");
	}
	
	/**
	 * 发送发送审批待办消息
	 * 
	 * @param activity
	 * @param assignments
	 * @throws WfException
	 */
	public static void sendAssignMessage(WfActivity activity, Collection assignments)
			throws WfException {
		
		// Returning on an empty collection happens before isValid, so the one-shot "Valid_" flag
		// survives until a call that actually has assignments.
		if( assignments.size() == 0 ){
			return;
		}
		
		Context ctx = activity.getContext();
		ActivityDef actDef = activity.getDefinition();
		WfEngine wfEngine = activity.getWfEngine();
		ProcessContext context = activity.container().getProcessContext();
		
		// The "Valid_" flag is read and cleared for every activity type, although only the
		// manpower branch below uses it.
		boolean isValid = WfMessageUtil.isValid(context, activity);
		
		// Manpower activities run the full decision logic per channel; all other activity types
		// simply follow their template switches and send directly.
		if (actDef instanceof ManpowerActivityDef) {
		    if (logger.isDebugEnabled()) {
                logger.debug("************工作流审批消息***********begin");
            }
			ManpowerActivityDef manpowerActDef = (ManpowerActivityDef) actDef;			
			// #region 审批信息
			// 审批上级节点
			List preApproveList = getPreApproveList(wfEngine, activity.getId());
			//获取所有上下文语言
			Locale[] locales = ApplicationUtil.getContextLocales(wfEngine.context());
			
			AssignmentMessage msg = manpowerActDef.getMessage();
			
			//只有没有父活动实例时才检查上级节点是否被跳过，否则视为已跳过
			String parent = activity.getMeta().getActInstInfo().getParentActInstId();
			// An activity with a parent activity instance is always treated as if a predecessor
			// was skipped, which makes the mail and SMS decision fall back to the template
			// configuration.
			boolean isSkipped = true;
			if( parent == null ){
				//判断是否有上级节点被跳过
			    isSkipped = isPreActivitySkipped(preApproveList,wfEngine);
			}

			
			// The mail decision needs the full context because, when the UI parameter is on and
			// nothing was skipped, it asks the upstream approvals whether their approver wanted
			// the next step notified.
			boolean isSendMail = isSendMail( activity,  wfEngine,  context,  isValid,  preApproveList,  false,  msg,  isSkipped);
			// Without a message definition there is no mail text, so no mail goes out.
			if (isSendMail && msg != null) 
			{
				sendMail(activity, assignments, locales, msg);
			}
			
			// Approve activities with a non-empty "mailApprovePage" extended attribute also get
			// mail-approve events, independent of the mail decision above.
			if( actDef instanceof ApproveActivityDef){
			    ApproveActivityDef approve = (ApproveActivityDef)activity.getDefinition();
			    ExtendedAttributeDef mailApprovePage = approve.getActivityHeader().getExtendedAttributes().get("mailApprovePage");
			    if(mailApprovePage!=null && !StringUtils.isEmpty(mailApprovePage.getValue())){
			        sendNewMailApprove(activity, assignments, mailApprovePage.getValue());
			    }
			}
			EMessage emsg = manpowerActDef.getEMessage();
			//判断是否发送手机短信
			boolean isSendSMS = isSendSMS( activity,  wfEngine,  context,  isValid,  preApproveList,  isSkipped,  emsg);
			// SMS uses the EMessage definition but falls back to the mail message title per
			// locale, so both definitions are passed.
			if (isSendSMS) {
				sendSMS(activity, assignments,  ctx,  locales,  emsg,  msg);
			}
			// #endregion
		} else {
			/*------ 发送其他通知消息 ------*/
			if (actDef instanceof IMessageActivity) {
				// Non-manpower activities send mail only when their message definition exists and
				// has mail enabled.
				AssignmentMessage msg = ((IMessageActivity) actDef).getMessage();
				if (msg != null && msg.isSendMail()) {
					otherSendMail(activity, assignments, msg);
				}
			}
			
			// Non-manpower activities send SMS only when an enabled EMessage definition exists.
			if (actDef instanceof IEMessageActivity) {
				EMessage emsg = ((IEMessageActivity) actDef).getEMessage();
				if (emsg != null && emsg.isEnable()) {
					otherSendSMS(activity, assignments, ctx, emsg);
				}
			}
		}
	}

	/**
	 * 发送其他节点的短信
	 * 
	 * @param activity
	 * @param assignments
	 * @param ctx
	 * @param emsg
	 * @throws WfException
	 */
	private static void otherSendSMS(WfActivity activity, Collection assignments, Context ctx, EMessage emsg)
			throws WfException {
		// Sends one SMS WfMessage per assignment directly, skipping any user the SMS filter
		// removes entirely.
		for(Iterator it = assignments.iterator(); it.hasNext(); ){
			AssignmentInfo assignment = (AssignmentInfo) it.next();
			// A null result means the filter left no receiver, so this assignment gets no SMS.
			if (WfMessageUtil.filterSmsReceivers(ctx,assignment.getUserId()) == null) {
				continue; //TODO 发送隔离, 受限消息怎么处理？
			}
			
			WfMessage message = new WfMessage();
			message.setActivity(activity);
			message.setContent(activity, emsg);
			// Content type 4 is the one used with EMessage text throughout this class.
			message.setContentType(4);
			setOrgVariable(message, activity, assignment);
			// The assignment id is the message source, tying each SMS to the assignment it
			// announces.
			message.setSourceId(assignment.getAssignmentId());
			message.send(assignment.getUserId());
			if (logger.isDebugEnabled()) {
			    logger.debug("工作流发送消息 --[任务短信消息]主题:" + message.getSubject() + "; 内容:" + message.getContent());
			}
		}
	}

	/**
	 * 发送除人力节点外其他节点的邮件
	 * 
	 * @param activity
	 * @param assignments
	 * @param msg
	 * @throws WfException
	 */
	private static void otherSendMail(WfActivity activity, Collection assignments, AssignmentMessage msg) throws WfException {
		// Sends one mail WfMessage per assignment directly, with no filtering; the third argument
		// to setContent asks for the mail form of the message.
		for(Iterator it = assignments.iterator(); it.hasNext(); ){
			AssignmentInfo assignment = (AssignmentInfo) it.next();
			WfMessage message = new WfMessage();
			message.setActivity(activity);
			message.setContent(activity, msg, true);
			message.setContentType(2);
			setOrgVariable(message, activity, assignment);
			message.setSourceId(assignment.getAssignmentId());
			message.send(assignment.getUserId());
			if (logger.isDebugEnabled()) {
			    logger.debug("工作流发送消息 --[任务邮件消息] 主题:" + message.getSubject() + "; 内容:" + message.getContent());
			}
		}
	}

	/**
	 * 人力节点发送手机短信
	 * 
	 * @param activity
	 * @param assignments
	 * @param ctx
	 * @param locales
	 * @param emsg
	 * @param msg
	 * @throws WfException
	 */
	private static void sendSMS(WfActivity activity, Collection assignments, Context ctx, Locale[] locales,
			EMessage emsg, AssignmentMessage msg) throws WfException {
		// Queues one SMS event per assignment that survives the SMS filter; each body is rendered
		// per locale and the receiver is the assignment's user id.
		for (Iterator it = assignments.iterator(); it.hasNext();) {
			AssignmentInfo assignment = (AssignmentInfo) it.next();
			if (WfMessageUtil.filterSmsReceivers(ctx, assignment.getUserId()) == null) {
				continue; // TODO 发送隔离, 受限消息怎么处理？
			}
			
			// A fresh event per assignment, since receiver and assignment fields differ for each.
			AssignmentCreationEvent event = new AssignmentCreationEvent();
			event.titles = new HashMap();
			event.bodies = new HashMap();
			
			for (int i = 0; i < locales.length; i++) {
				Locale locale = locales[i];
				String msgStr = emsg != null ? emsg.getContent(locale) : null;
				// When no SMS text is configured for a locale, or no SMS definition at all, the
				// message title for that locale is used instead.
				if( StringUtils.isEmpty(msgStr) && msg != null ){
					msgStr = msg.getTitle(locale);
				}
				
				// parseMessage turns a null text, left when neither SMS content nor a message
				// title exists, into an empty body.
				event.bodies.put(locale, WfMessageUtil.parseMessage(msgStr, activity, locale));
			}
			
			// 填充短信事件内容
			fillAssignmentCreationEvent(activity, assignment, event);
			// Only the mobile flag is set, so this event does not also trigger mail or a common
			// message.
			event.isSendCommon = false;
			event.isSendMobile = true;
			event.isSendEmail = false;
			
			if (logger.isDebugEnabled()) {
                logger.debug("************工作流审批消息***********短信接收人(过滤前):" + assignment.getUserId());
            }
			// Set after fillAssignmentCreationEvent so the assignment's user id wins over the
			// performer id chosen there.
			event.receiver = assignment.getUserId();
			
			if (logger.isDebugEnabled()) {
                logger.debug("************工作流审批消息***********短信接收人(过滤后):" + event.receiver);
            }
			
			WfTxContext.current().getTxAssignmentMgr().addAssignmentCreationEvent(event);
			
			Locale l2 = new Locale("L2");
			if (logger.isDebugEnabled()) {
			    logger.debug("工作流发送消息 --[任务短信事件] 主题:" + event.titles.get(l2) + "; 内容" + event.bodies.get(l2));
			}
		}
	}

	/**
	 * 是否发送手机短信
	 * 
	 * @param activity
	 * @param wfEngine
	 * @param context
	 * @param isValid
	 * @param preApproveList
	 * @param isSkipped
	 * @param emsg
	 * @return
	 * @throws WfException 
	 */
	private static boolean isSendSMS(WfActivity activity, WfEngine wfEngine, ProcessContext context, boolean isValid,
			List preApproveList,boolean isSkipped, EMessage emsg) throws WfException {
		// The decision has three sources in priority order: a one-shot "Mobile_" flag when the
		// activity was submitted with options, the template switch when the UI parameter is off or
		// there is nothing upstream to ask, otherwise upstream approvers' choices. A failure
		// reading the parameter is printed and treated as "off".
		boolean isOpenMessageSendOnUI = false;//是否支持在单据界面发送短信/邮件
		try {
			String paramValue = ParamManager.getParamValue(wfEngine.context(),null,"isOpenMessageSendOnUI");
			if (!StringUtils.isEmpty(paramValue) && "true".equals(paramValue)) {
				isOpenMessageSendOnUI = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//判断是否发送手机短信
		boolean isSendSMS = false;
		// When the "Valid_" flag was set, the "Mobile_" flag alone decides and is cleared in the
		// process.
		if (isValid) {
			isSendSMS = isSendMobileWhenSubmit(context, activity);
		} else if (isSkipped || preApproveList == null || preApproveList.isEmpty() || !isOpenMessageSendOnUI){
			// 按模板配置决定是否发送短信
			isSendSMS = ((emsg != null) && emsg.isEnable());
		}else{	
			// Reflection and BOS failures from the upstream check become a WfException, stopping
			// the whole assignment message send.
			try {
				isSendSMS = invokeSendMethod(preApproveList, wfEngine, "isMobelNotifyNext");
			} catch (Exception ex) {
				throw new WfException(ex, true);
			}
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("************工作流审批消息***********发送短信:" + isSendSMS);
		}
		
		
		/* 加签功能需求 */
		if(!isSendSMS && activity.getMeta().getParentActInstId() != null){
		    // When still false, an activity that has a parent activity instance can be switched on
		    // by the "sendSMS" property of its execution in the flow context; only the string
		    // "true" enables it.
		    FlowContext runtime = activity.container().getProcessContext().getFlowContext();
		    
		    Execution e = runtime.getExecution(activity.getId());
		    isSendSMS = "true".equals(e.getProperty("sendSMS"));
		}
		return isSendSMS;
	}

	/**
	 * Replaces each "{#...#}" span with a link to the transfer-approve page for the assignment,
	 * built from the "EMAIL_APPROVE_URL_PREFIX" process variable. Without both markers, or with an
	 * empty prefix, the text is returned as is. For "Click {#here#} now" the result is "Click "
	 * plus an anchor showing the URL, then " now".
	 */
	private static String parseEmailApproveMsg(ProcessContext context, AssignmentInfo assignment,
			String raw) {
		// {#~#}
		if(raw.contains("{#") && raw.contains("#}")){
			// The prefix is a process variable, so different processes can point links at
			// different servers.
			String prefix = (String)context.getDataFieldValue("EMAIL_APPROVE_URL_PREFIX");
			if( StringUtils.isEmpty(prefix) ){
				return raw;
			}
			String url = prefix + "/easweb/webviews/workflow/transferApprove.jsp?AssignmentId=" + assignment.getAssignmentId();
			int i =0;
			int j =0;
			StringBuilder sb = new StringBuilder();
			// Each round copies the text before "{#", appends the link, drops everything up to and
			// including the following "#}", then searches the remainder again; the loop ends once
			// either marker is gone.
			while((i = raw.indexOf("{#")) >=0 && (j=raw.indexOf("#}")) > 0){
				sb.append(raw.substring(0,i));
				sb.append("<a href='");
				sb.append(url);
				sb.append("'>"+url);
				sb.append("</a>");
				raw = raw.substring(j+2, raw.length());
			}
			// Text after the last processed marker is kept unchanged.
			sb.append(raw);
			return sb.toString();
		}
		
		return raw;
	}

	/**
	 * 人力节点发送邮件
	 * @param activity
	 * @param assignments
	 * @param locales
	 * @param msg
	 * @throws WfException
	 */
	private static void sendMail(WfActivity activity,  Collection assignments, Locale[] locales, AssignmentMessage msg) throws WfException
	{
		// Queues one mail event per assignment; msg must be non-null, which sendAssignMessage
		// ensures before calling.
		for(Iterator it = assignments.iterator();it.hasNext(); ){
			AssignmentInfo assignment = (AssignmentInfo) it.next();
			AssignmentCreationEvent event = new AssignmentCreationEvent();
			event.titles = new HashMap();
			event.bodies = new HashMap();
			
			// When the mail is configured to match the message, the message title and body are
			// used; otherwise the separate mail title and body are used.
			boolean isMailSameAsMessage = msg.isMailSameAsMessage();
			
			for (int i = 0; i < locales.length; i++)
			{
				Locale locale = locales[i];
				String title = "", body = "";
				if (isMailSameAsMessage) { 
					title = msg.getTitle(locale);
					body = msg.getBody(locale);
				} else {
					title = msg.getMailTitle(locale);
					body = msg.getMailBody(locale);
				}
				event.titles.put(locale, WfMessageUtil.parseMessage(title, activity, locale));
				String bodyMsg = WfMessageUtil.parseMessage(body, activity, locale);
				// Only bodies get mail-approve links, and the link carries this assignment's id,
				// so bodies are rendered per assignment rather than shared.
				bodyMsg = parseEmailApproveMsg(activity.container().getProcessContext(), assignment, bodyMsg);
				event.bodies.put(locale, bodyMsg);
			}
			// 填充邮件事件内容
			fillAssignmentCreationEvent(activity, assignment, event);
			event.isSendCommon = false;
			event.isSendMobile = false;
			event.isSendEmail = true;
			// Receiver is forced to the assignment's user id after fillAssignmentCreationEvent,
			// which may have set the performer id.
			event.receiver = assignment.getUserId();


			if (logger.isDebugEnabled()) {
                logger.debug("************工作流审批消息***********邮件接收人:" + assignment.getUserId());
            }

			WfTxContext.current().getTxAssignmentMgr().addAssignmentCreationEvent(event);
			Locale l2 = new Locale("L2");
			
			if (logger.isDebugEnabled()) {
			    logger.debug("工作流发送消息 --[任务邮件事件]主题:" + event.titles.get(l2) + "; 内容:" + event.bodies.get(l2));
			}
		}
	}
	
	/**
	 * Queues one mail-approve event per assignment carrying the page id; all three ordinary send
	 * flags are false so only the mail-approve handling acts on it.
	 */
	private static void sendNewMailApprove(WfActivity activity,  Collection assignments, String pageId) throws WfException
    {
	    Iterator it = assignments.iterator();
	    // 页面配置为JSON时取其中的ids
	    if (pageId.contains("ids")) {
	        // When the configured value mentions "ids" it is parsed as JSON and its "ids" entry
	        // becomes the page id; otherwise the value is used as the page id directly.
	        pageId = (String) JSON.parseObject(pageId, Map.class).get("ids");
	    }
	    while (it.hasNext()) {
            AssignmentInfo assignment = (AssignmentInfo) it.next();
            AssignmentCreationEvent event = new AssignmentCreationEvent();
            fillAssignmentCreationEvent(activity, assignment, event);
            event.isSendCommon = false;
            event.isSendMobile = false;
            event.isSendEmail = false;
            // This event carries no title or body maps; only the page id and the fields from
            // fillAssignmentCreationEvent describe it.
            event.isMailApprove = true;
            event.receiver = assignment.getUserId();
            event.mailApprovePageId = pageId;
            WfTxContext.current().getTxAssignmentMgr().addAssignmentCreationEvent(event);
        }
    }
	
	
	/**
	 * 判断人力节点是否需要发送邮件
	 * 
	 * @param activity
	 * @param wfEngine
	 * @param context
	 * @param isValid
	 * @param preApproveList
	 * @param isSendMail
	 * @param msg
	 * @param isSkipped
	 * @return
	 * @throws WfException 
	 */
	private static boolean isSendMail(WfActivity activity, WfEngine wfEngine, ProcessContext context, boolean isValid,
			List preApproveList,boolean isSendMail, AssignmentMessage msg,boolean isSkipped) throws WfException {
		// Mirrors isSendSMS for mail: a one-shot "Email_" flag first, then the template's mail
		// switch, then the upstream "isMailNotifyNext" check, and finally the "sendMail" execution
		// property for activities with a parent instance. The incoming isSendMail value is
		// replaced in each branch.
		boolean isOpenMessageSendOnUI = false;//是否支持在单据界面发送短信/邮件
		try {
			String paramValue = ParamManager.getParamValue(wfEngine.context(),null,"isOpenMessageSendOnUI");
			if (!StringUtils.isEmpty(paramValue) && "true".equals(paramValue)) {
				isOpenMessageSendOnUI = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//判断是否发送邮件
		if (isValid) {
			// When the "Valid_" flag was set, the "Email_" flag alone decides and is cleared.
			isSendMail = isSendMailWhenSubmit(context, activity);
		} else if (isSkipped || preApproveList == null || preApproveList.isEmpty() || !isOpenMessageSendOnUI){
			// 按模板配置决定是否发送邮件
			isSendMail = ((msg != null) && msg.isSendMail());			
		}else{
			try {
				isSendMail = invokeSendMethod(preApproveList, wfEngine, "isMailNotifyNext");
			} catch (Exception ex) {
				throw new WfException(ex, true);
			}	
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("************工作流审批消息***********发送邮件:" + isSendMail);
		}
		
		
		/* 加签功能需求 */
		if(!isSendMail && activity.getMeta().getParentActInstId() != null){
		    // Same override as for SMS: the execution's "sendMail" property equal to "true"
		    // enables mail that the earlier checks declined.
		    FlowContext runtime = activity.container().getProcessContext().getFlowContext();
		    Execution e = runtime.getExecution(activity.getId());
		    isSendMail = "true".equals(e.getProperty("sendMail"));
		}
		return isSendMail;
	}

	/**
	 * 发送通知消息
	 * 
	 * @param activity 当前流程任务
	 * @throws WfException
	 */
	public static void sendNotifyMessage(WfActivity activity) throws WfException {
		/*------ 发送通知消息 ------*/
		ActivityDef def = activity.getDefinition();
		//得到指定参与者对应的人员
		List persons = ParticipantHelper.getPersonsByParticipants(activity, activity.getDefinition(), activity.getProcInstId());
		//没有接收人，不发消息
		String receivers = getDistinctRecievers(persons);
		// Participants are resolved from the activity definition, and with no distinct receiver
		// nothing is sent on any channel.
		if (receivers == null || receivers.trim().length() == 0) {
			return;
		}
		
		//-普通消息
		if (def instanceof IMessageActivity) {
			// The common notice, its optional mail copy and the push step all need a message
			// definition; the SMS notice below depends only on the EMessage definition.
			IMessageActivity msgAct = (IMessageActivity) def;
			AssignmentMessage amsg = msgAct.getMessage();
			if (amsg != null) {
				WfMessage message = new WfMessage();
				message.setActivity(activity);
				message.setContent(activity, amsg);
				//普通消息类型
				message.setContentType(1);
				
				// With a source key, the named data field's value is the source id, and a null
				// value leaves it unset; without a key the activity instance id is used. The
				// common notice is sent to all persons' ids joined without removing duplicates,
				// unlike the mail and SMS notices.
				String sourceKey = amsg.getSourceKey();
				
				if(!StringUtils.isEmpty(sourceKey)){
					//获得源数据项值作为消息源ID
					Object billId = activity.container().getProcessContext().getDataFieldValue(sourceKey);
					if( billId != null )
						message.setSourceId(billId.toString());
				} else {
					//使用当前活动实例ID作为消息源ID
					message.setSourceId(activity.getMeta().getActInstId());
				}
				// 获得接收对象ID（编号）字符串，多个ID之间以分号“;”分隔。
				message.send(getRecievers(persons));
				if (logger.isDebugEnabled()) {
				    logger.debug("工作流发送消息 --[普通通知消息]主题:" + message.getSubject() + "; 内容:" + message.getContent());
				}
				//邮件通知
				if (amsg.isSendMail()) {
					// A new WfMessage so the mail copy does not carry the source id set on the
					// common notice.
					message =new WfMessage();//需要重新设置一个, 上面已设置消息源id
					message.setActivity(activity);
					message.setContent(activity, amsg, true);
					message.setContentType(2);
					// The mail copy goes to the de-duplicated receivers.
					message.send(receivers);
					if (logger.isDebugEnabled()) {
					    logger.debug("工作流发送消息 --[邮件通知消息]主题:" + message.getSubject() + "; 内容:" + message.getContent());
					}
				}
				//#region 通知消息推送
				logger.error("push notify message start");
				Context ctx = activity.getContext();
				// A text message is built with database center, solution, receivers and per-locale
				// headers for the three locales L1, L2 and L3.
				Message msg = new TextMessage();
				
				msg.setStringHeader("databaseCenter", ctx.getAIS());
				msg.setStringHeader("solution", ctx.getSolution());
				msg.setStringHeader("receiver", receivers);
				msg.setIntHeader("ContentType", 1);
				
				// The locales are fixed to these three names here, unlike other methods that use
				// the engine context's locales.
				for( int i=1; i<4; i++ ){
					String localString = "L" + i;				
					Locale locale = new Locale(localString);
					
					String initiatorName = activity.container().getProcessMeta().getInitiatorName(locale);
					String title = "", body = "";
					title = amsg.getTitle(locale);
					body = amsg.getBody(locale);
					
					msg.setLocaleStringHeader("predetails", initiatorName, locale);
					msg.setLocaleStringHeader("title", WfMessageUtil.parseMessage(title, activity, locale), locale);
					msg.setLocaleStringHeader("body", WfMessageUtil.parseMessage(body, activity, locale), locale);
				}
				
				// Listener loading happens at most until it succeeds once, since the result is
				// kept in the static field.
				if( messageListener == null ){
					ConfigurationItem config = Configuration.getInstance().getConfigItemByPath("MessageService/listeners");
					if (config == null) {
						logger.error("MessageService Listeners Configuration error!");
					}
					
					// Without the configuration no listener is loaded; the SMS notice below still goes.
					List listenerConfigs = config == null ? java.util.Collections.EMPTY_LIST : config.getAllChildren();
					for (int i = 0; i < listenerConfigs.size(); i++) {
						ConfigurationItem item = (ConfigurationItem) listenerConfigs.get(i);
						// Only the configuration child whose "name" is "WFNoticeListener" is used;
						// its "class" property names the class to instantiate.
						if ("WFNoticeListener".equals(item.getProperty("name"))) {
							try{
								Class listenerClass = Class.forName(item.getProperty("class"));
								messageListener = (MessageListener) listenerClass.newInstance();
								// The search stops after the first matching entry whether creation
								// succeeded or not; every failure is logged and leaves the field
								// null.
								break;
							}catch(IllegalAccessException ex){
								logger.error("cannot laod listener class!",ex);
								break;
							}catch(InstantiationException ex){
								logger.error("cannot laod listener class!",ex);
								break;
							}catch(ClassNotFoundException ex){
								logger.error("cannot laod listener class!",ex);
								break;
							}catch(Throwable ex){
								logger.error("cannot laod listener class!",ex);
								break;
							}
						}
					}
				}
				if( messageListener != null ){
					logger.error("user pushutil push message");
				}
				logger.error("notify WFMessage is send XT success !");
			    //推送结束
				
			}

		}
		//-短信通知
		if (def instanceof IEMessageActivity) {
			IEMessageActivity emsgAct = (IEMessageActivity) def;
			EMessage emsg = emsgAct.getEMessage();
			if (emsg != null && emsg.isEnable()) {
				WfMessage message = new WfMessage();
				message.setContentType(4);
				message.setActivity(activity);
				message.setContent(activity, emsg);
				// The SMS notice goes to all distinct receivers without passing through the SMS
				// receiver filter.
				message.send(receivers);
				if (logger.isDebugEnabled()) {
				    logger.debug("工作流发送消息 --[短信通知消息], 消息主题:" + message.getSubject() + "; 消息内容:" + message.getContent());
				}
			}
		}
		
	}
	
	/**
	 * 根据加抄配置，发送工作流抄送(普通通知)消息/邮件
	 * 
	 * @param activity 当前流程任务
	 * @param sourceId 消息源ID，其取值一般为AssignmentId
	 * @param senderId 抄送者ID
	 * @param receivers 抄送接收者（可有多个接收者）："id1;id2;id3"
	 * @throws WfException
	 */
	public static void sendCCMessage(WfActivity activity, String sourceId, String senderId, String receivers) throws WfException
	{
		/*------ 发送通知消息 ------*/
		ActivityDef actDef  = activity.getDefinition();
		// CC messages are only sent for manpower activities that carry a message definition.
		if (!( actDef instanceof ManpowerActivityDef )){
			return;
		}
		
		// -普通消息
		if( actDef instanceof IMessageActivity ){
			Context ctx = activity.getWfEngine().context();
			Locale [] locales = ApplicationUtil.getContextLocales(ctx); 
			WfMessage wfMessage = new WfMessage();
			wfMessage.setActivity(activity);
			// The underlying message is edited directly so the explicit sender id header sits
			// alongside the headers WfMessage sets itself.
			Message message = wfMessage.getMessage();
			message.setStringHeader("senderId", senderId); // 显式的抄送发起人ID
				
			// Titles go through getMessageTitle, so an appended-signature title replaces the
			// template title and titles are cut to 999 characters when longer than 1000.
			Map subjects = getMessageTitles(activity, locales);
			Map bodies = getMessageContents(activity, locales);
			for( int i=0; i<locales.length; i++ ){
				Locale locale = locales[i];
				message.setLocaleStringHeader("title", (String) subjects.get(locale), locale);
				message.setLocaleStringHeader("body", (String) bodies.get(locale), locale);
			}
			
			// 设置普通消息类型
			wfMessage.setContentType(1);
			// The business type marks this as a CC message, distinguishing it from ordinary
			// notices that also use content type 1.
			wfMessage.setBizType(80); // 设置消息业务类型，当前是发送抄送消息类型
			wfMessage.setSourceId(sourceId); // 设置消息源ID，如：WfAssignment ID
				
			// 获得接收对象ID（编号）字符串，多个ID之间以分号“;”分隔。
			wfMessage.send(receivers);
			logger.info("sendCCMessage successfully,actInstId:" + activity.getId());
		}
	}
	
	/**
	 * 将persons集合中的所有ID连接为由分号("；")分隔的用户/组ID集合字符串
	 */
	public static String getRecievers(List persons)
	{  
		// Joins every person's user id with ';' and keeps duplicates: u1, u2, u1 give "u1;u2;u1";
		// an empty list gives "". A null list is not accepted.
		StringBuffer rs = new StringBuffer();
		boolean flag = false;

		for (int i=0; i<persons.size(); i++){
			Person p = (Person) persons.get(i);

			if (flag){
				rs.append(';');
			}

			rs.append(p.getUserId());
			flag = true;
		}

		return rs.toString();
	}
	
	/**
	 * 获取工作流消息标题
	 * 
	 * @param activity
	 * @param locale
	 * @return
	 * @throws WfException
	 */
	public static String getMessageTitle(WfActivity activity, Locale locale) throws WfException
	{
		// Falls back to the activity's display name only when the definition has no message; a
		// message with a null title yields "" through parseMessage.
		ActivityDef actDef  = activity.getDefinition();
		if (actDef instanceof IMessageActivity)
		{
			IMessageActivity mAct = (IMessageActivity ) actDef;
			AssignmentMessage messageDef= mAct.getMessage();
			if (messageDef != null)
			{
				// The raw template is swapped for an appended-signature title before parsing, so
				// that title is also subject to @@ and script expansion.
				String subjectFormatString = messageDef.getTitle(locale);
				
				//处理增签
				subjectFormatString = getMessageTitle4Appended(activity, subjectFormatString);
				
				//解析标题，获得实际的标题字符串
				return WfMessageUtil.parseMessage(subjectFormatString, activity, locale);
			}
		}
		
		//获得活动显示名称,如消息标题格式为空，就采用显示名称为消息标题
		return actDef.getName(locale);		
	}

	/**
	 * Returns the appended title stored on the activity's execution when the process runs in PVM
	 * mode and the execution is marked as appended; otherwise, or when that title is null, the
	 * given template comes back unchanged.
	 */
	private static String getMessageTitle4Appended(WfActivity activity, String subjectFormatString) throws WfException {
		ProcessContext ctx = activity.container().getProcessContext();
		
		if(ctx.isPvmMode()){
			Execution e = ctx.getFlowContext().getExecution(activity.getId());
			
			if(e!=null && Util.isAppended(e)){
				String appendedTitle = Util.getMessageTitle(e);
				
				if(appendedTitle!=null)
					subjectFormatString = appendedTitle;
			}	
		}
		return subjectFormatString;
	}
	
	/**
	 * 获取工作流消息标题
	 * 
	 * @param activity
	 * @param locales
	 * @return
	 * @throws WfException
	 */
	public static Map getMessageTitles(WfActivity activity, Locale[] locales) throws WfException
	{
		// Returns null for null locales; otherwise a Hashtable, which rejects null values, hence
		// the empty-string fallback.
		Map titles = null;
		if( locales != null ){
			titles = new Hashtable();
			for( int i=0; i<locales.length; i++ ){
				String msgTitle = getMessageTitle(activity, locales[i]);
				// Titles over 1000 characters are cut to 999: a 1200-character title keeps 999,
				// while one of exactly 1000 is kept whole.
				msgTitle = msgTitle == null ? "" : msgTitle;
				//标题超过1000个字符时截断为999个字符
				if(msgTitle.length()>1000){
					msgTitle = msgTitle.substring(0, 999);
				}
				titles.put(locales[i], msgTitle);
			}
			return titles;
		}
		
		return titles;

	}
	/**
	 * 获取工作流消息内容
	 * 
	 * @param activity
	 * @param locale
	 * @return
	 * @throws WfException
	 */
	public static String getMessageContent(WfActivity activity, Locale locale) throws WfException
	{
		// Same shape as getMessageTitle but without appended-title handling or truncation.
		ActivityDef actDef  = activity.getDefinition();
		if (actDef instanceof IMessageActivity)
		{
			IMessageActivity mAct = (IMessageActivity ) actDef;
			AssignmentMessage messageDef= mAct.getMessage();
			if (messageDef != null)
			{
				String bodyFormatString = messageDef.getBody(locale);
				//解析内容，获得实际的内容字符串
				return WfMessageUtil.parseMessage(bodyFormatString, activity, locale);
			}
		}
		//获得活动显示名称,如消息内容格式为空，就采用显示名称为消息内容
		return actDef.getName(locale);		
	}
	
	/**
	 * Returns null for null locales; null bodies are stored as "" because the Hashtable cannot
	 * hold null.
	 */
	public static Map getMessageContents(WfActivity activity, Locale[] locales) throws WfException
	{
		Map contents = null;
		if( locales != null ){
			contents = new Hashtable();
			for( int i=0; i<locales.length; i++ ){
				String content = getMessageContent(activity, locales[i]);
				contents.put(locales[i], content == null ? "" : content);
			}
			return contents;
		}
		
		return contents;
	}
	
	/**
	 * Sets the organisation on a directly sent message with the same rules
	 * fillAssignmentCreationEvent applies to events.
	 */
	private static void setOrgVariable(WfMessage message, WfActivity activity,AssignmentInfo assignment) throws WfException
	{
		ActivityDef actDef  = activity.getDefinition();
		WfProcess process = activity.container();
		// Without org isolation the organisation comes from the business objects held by the
		// assignment.
		if (!isOrgIsolationMessage(actDef))
		{
			message.setOrgId(process.getOrgIdByHoldedBizObjId(assignment.getBizObjectIds()));
		}else{
			// With isolation, the org id is read from the configured variable and the org type
			// only when its variable name is also configured; with isolation but no id variable
			// name, no org is set.
			if ((getAssignOrgIdVariableName(actDef) !=  null))
			{
				message.setOrgId(process.getOrgIdByVariable(getAssignOrgIdVariableName(actDef)));
				if ((getAssignOrgTypeVariableName(actDef) !=  null))
				{
					message.setOrgType(process.getOrgTypeByVariable(getAssignOrgTypeVariableName(actDef)).toString());
				}
			}
		}
	}
	
	/**
	 * Reflectively calls methodName(String) on a BOS object with each completed upstream
	 * assignment id and returns true at the first true answer; false when none answers true or
	 * there are no completed assignments.
	 */
	private static boolean invokeSendMethod(List preApproveIdList,
			WfEngine wfEngine, String methodName) throws Exception {
		IBOSObject obj = BOSObjectFactory.createBOSObject(wfEngine.context(),BOSObjectType.create("63D30103"));
		Class[] paramTypes = new Class[1];
		paramTypes[0] = String.class;
		Object[] args = new Object[1];
		// getMethod looks up a public method with a single String parameter by name.
		Method method = obj.getClass().getMethod(methodName, paramTypes);
		if (method == null) {
			throw new WfException(
					"fatal error: can't find method, method name is "
							+ methodName);
		}
		for (Iterator i = preApproveIdList.iterator(); i.hasNext();) {
			String actInstId = (String) i.next();
			AssignmentInfo[] assigns = wfEngine.getAssignmentByActInstId(actInstId); // 若需要会签，则有多个assign
			for( int assignIdx = 0; assignIdx<assigns.length; assignIdx++ ){
				AssignmentInfo assign = assigns[assignIdx];
				// Assignments still listed as processing are re-read from the engine so their
				// current state decides whether they count as completed.
				if (WfAssignmentState.PROCESSING.equals(assign.getState())) {
					assign = wfEngine.getAssignment(assign.getAssignmentId()).getAssignmentInfo();
				}
				// Only completed assignments are asked; several assignments per activity instance
				// are all checked.
				if (WfAssignmentState.COMPLETED.equals(assign.getState())) {
					args[0] = assign.getAssignmentId();
					boolean isSend = ((Boolean) method.invoke(obj, args))
							.booleanValue();
					if (isSend) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
    	* <p>Title:获取审批上级节点ID 集合</p>
    	* @param wfEngine
    	* @param actInstId当前审批节点ID
    	* @return
    	* @throws WfException
    	*/
    	private static List getPreApproveList(WfEngine wfEngine, String actInstId)
        		throws WfException {
        	// Walks backwards from the given activity instance, breadth first, and collects the
        	// nearest approve activity instances on every path; other activity types decide
        	// whether the walk passes through them. Example: approve A, then route B, then current
        	// C: B is queued, it is passed through so A is queued, and A is collected, giving [A].
        	List list = new ArrayList();

        	
    		List queue = new LinkedList();
    		// Ids already queued are recorded so joins and loops do not queue an instance twice.
    		Set checkedSet = new HashSet();
    		
    		try {
    			addPreActInstToQueue(wfEngine, queue, checkedSet, actInstId);
    			
    			// The queue holds predecessor ids still to examine; collected approve activities
    			// are not walked past.
    			while(!queue.isEmpty()) {
    				String preInstId = (String)queue.remove(0);
    				
    				WfActivity preActInst = wfEngine.getActivityInst(preInstId);
    				ActivityDef actDef = preActInst.getDefinition();

    				if (actDef instanceof ApproveActivityDef) {
    					list.add(preInstId);
    					continue;
    				}
    				
        			// A synchronous subflow is crossed by continuing from the predecessors of the
        			// last completed activity of its subprocess; an asynchronous subflow, or one
        			// without a subprocess instance, ends that path.
        			if (actDef instanceof SubflowActivityDef) {
        				if( ((SubflowActivityDef) actDef).getExecution() == ExecutionMode.SYNCHR ){
        					ActivityInstInfo preActInstInfo = preActInst.getMeta();
        					String subProcInstId = preActInstInfo.getSubProcInstId();
        					if( !StringUtils.isEmpty(subProcInstId) ){
        						//根据subProcInstId找到完成时间最后的活动
        						String endActivityId = getEndActivityId(wfEngine, subProcInstId);
        						addPreActInstToQueue(wfEngine, queue, checkedSet, endActivityId);
        					}
        				}
        				continue;
        			}
        			
    				// Manpower activities other than approve activities end the path without being
    				// collected.
    				if (actDef instanceof ManpowerActivityDef) {
    					continue;
    				}
    				
            		//子流程的开始活动，继续查找父流程中对应活动的前驱
                	if (actDef instanceof StartActivityDef) {
                		
                		// Reaching a subprocess start continues in the parent process from the
                		// predecessors of the subflow activity that launched it; a top-level start
                		// ends the path.
                		String parentActInstId = preActInst.getProcess().getInstanceInfo().getParentActInstId();
                		
                		if( parentActInstId != null ){
                			addPreActInstToQueue(wfEngine, queue, checkedSet, parentActInstId);
                		}
                		
                		continue;
                	}
    					
    				// Any other activity type, such as routing, is passed through to its own
    				// predecessors.
    				addPreActInstToQueue(wfEngine, queue, checkedSet, preInstId);
    			}
    		} finally {
    			checkedSet.clear();
    		}

           	return list;
        }

    	/**
    	 * Queues the not-yet-seen predecessors of the given activity instance; a null id or an
    	 * instance without predecessor list adds nothing.
    	 */
    	private static void addPreActInstToQueue(WfEngine wfEngine, List queue, Set checkedSet, String actInstId) throws WfException {	
    		if( actInstId == null ){
    			return;
    		}
    		
    		ActivityInstInfo actInstInfo = wfEngine.getActivityInst(actInstId).getMeta();
    		String [] preActInstIds = actInstInfo.getPreActInstList();
    		if( preActInstIds == null ){
    			return;
    		}
    		
    		for (int i = 0; i < preActInstIds.length; i++) {

    			// Marking on enqueue rather than on visit keeps a predecessor shared by two paths
    			// from entering the queue twice.
    			if( !checkedSet.contains(preActInstIds[i]) ){
    				queue.add(preActInstIds[i]);
    				checkedSet.add(preActInstIds[i]);
    			}
    		}
    	}
    	
    	/**
    	 * Picks the completed activity with the latest completion time; a null time on either side
    	 * makes the current candidate win. Returns null when nothing completed, which
    	 * addPreActInstToQueue ignores.
    	 */
    	private static String getEndActivityId( WfEngine wfEngine, String procInstId ) throws WfException {
    		WfProcess procInst = wfEngine.getProcessInst(procInstId);
    		List actInsts = procInst.getActivitiesInState(WfState.COMPLETED);
    		WfActivity last = null;
    		for(Iterator i=actInsts.iterator();i.hasNext();){
    			WfActivity actInst = (WfActivity)i.next();
    			if( last == null ){
    				last = actInst;
    				continue;
    			}
    			Timestamp t1 = last.getMeta().getCompleteTime();
    			Timestamp t2 = actInst.getMeta().getCompleteTime();
    			// With completion times 10:00 and 10:05, the 10:05 activity replaces the 10:00
    			// one; with equal times the earlier one in the list stays.
    			if( t1 == null || t2 == null ||  t1.compareTo(t2) < 0 ){
    				last = actInst;
    			}
    		}
    		return last == null ? null : last.getId();
    	}

	/**
	 * Copies process, activity, assignment and business data into the event; titles and bodies are
	 * left to the caller. A null assignment returns with the event untouched.
	 */
	public static void fillAssignmentCreationEvent(WfActivity activity, AssignmentInfo assignment, AssignmentCreationEvent event) throws WfException{
		if( assignment == null ){
			return;
		}
		
		WfEngine wfEngine = activity.getWfEngine();
		ActivityDef def = activity.getDefinition();
		Context context = activity.getWfEngine().context();
		WfProcess process = activity.container();
		ProcessInstInfo procInstInfo = process.getProcessMeta();
		Locale [] locales = ApplicationUtil.getContextLocales(context);
		
		 //根节点流程ID
		 String grandParentDefId = "";
		 // Failure to find the root process definition is logged and leaves the id as "", so the
		 // event is still filled.
		 try{
			 grandParentDefId = getGrandParentProcessDefId(wfEngine, activity.getId());
		 }
		 catch(Exception e){
			 logger.warn(e.getMessage(), e);
		 }
		 
		 event.activityDefId    = def.getID() ;    // 活动节点定义ID
		 event.actvityInstId    = activity.getId();   // 活动节点实例ID
		 event.assignmentId     = assignment.getAssignmentId();   // 指派ID
		 event.bizObjId         = assignment.getBizObjectIds();   // BIZ对象ID
		 event.bizPackage       = assignment.getBizPackage();    // BIZ包名
		 event.databaseCenter   = context.getAIS();      // 数据库中心
		 event.functionName     = assignment.getBizFunction();      // BIZ函数名称
		 event.grandProcessDefId= grandParentDefId;    // 根流程定义ID
		 event.initiatorId      = procInstInfo.getInitiatorId();    // 发起人ID
		 // Operation name is the business function and operation joined by ".", for example
		 // "submit" under "Bill" gives "Bill.submit".
		 event.operationName    = assignment.getBizFunction() + "." + assignment.getBizOperation(); // 业务操作名称
		 event.actBizType       = def.getBizType();    // 活动的业务类型
		 event.processDefHashValue = process.getData().getProcDefHashValue();      // 流程定义哈希值
		 event.processDefId     = process.getData().getProcDefId();    // 流程定义ID
		 event.processInstId    = process.getId();  // 流程实例ID
		 event.receiver         = assignment.getPerformerUserId();    // 接收人ID
		 event.solution         = context.getSolution();   // 解决方案类型
		 
		 // Activity priority is mapped to three levels: -3 and -2 give 0; -1, 0 and 1 give 10; 2
		 // to 5 give 20; any other value gives 10. A priority of 3 therefore becomes 20.
		 int p = activity.getDefinition().getActivityHeader().getpriority();      // 指派优先级
		   switch (p){
		     case -2:
		    	 p = 0;
		    	 break;
		     case -3:
		    	 p = 0;
		    	 break;
		     case -1:
		    	 p = 10;
		    	 break;
		     case 0:
		    	 p = 10;
		    	 break;
		     case 1:
		    	 p = 10;
		    	 break;
		     case 2:
		    	 p = 20;
		    	 break;
		     case 3:
		    	 p = 20;
		    	 break;
		     case 4:
		    	 p = 20;
		    	 break;
		     case 5:
		    	 p = 20;
		    	 break;
		     default:
		    	 p = 10;
		   }
		  
		 event.priority         =p;     // 指派优先级
		 
		  // 流程发起人名字，支持多语言类型
		  event.initiatorName = new HashMap();
		  for( int i=0; i<locales.length; i++ ){
			String initiatorName = procInstInfo.getInitiatorName(locales[i]);
			event.initiatorName.put(locales[i], initiatorName);
		  }
		  
		  // Org assignment follows the isolation rules of setOrgVariable, except that the org type
		  // object is stored as it is rather than as a string.
		  if (!isOrgIsolationMessage(def)) {
			  event.orgId = process.getOrgIdByHoldedBizObjId(assignment.getBizObjectIds());
		  }
		  else if (getAssignOrgIdVariableName(def) !=  null) {
			  event.orgId = process.getOrgIdByVariable(getAssignOrgIdVariableName(def));
			  if (getAssignOrgTypeVariableName(def) !=  null) {
				  event.orgType = process.getOrgTypeByVariable(getAssignOrgTypeVariableName(def));
			  }
		  }
		  
		  // The performer id is preferred as receiver; the assignment's user id is used only when
		  // no performer is set.
		  if( event.receiver == null ){
			  event.receiver	=	assignment.getUserId();
		  }
	}
	
	/**
	 * Follows parent activity instances upwards through nested subprocesses and returns the
	 * process definition id of the outermost process.
	 */
	private static String getGrandParentProcessDefId( WfEngine wfEngine, String actInstId ) throws WfException{
		String curProcInstId = wfEngine.getActivityInst(actInstId).getProcInstId();
		ProcessInstInfo procInstInfo = wfEngine.getProcessInst(curProcInstId).getProcessMeta();
		String parentActInstId = procInstInfo.getParentActInstId();
		
		// Each level moves to the process that owns the parent activity instance; recursion ends
		// at a process with no parent activity.
		if( !StringUtils.isEmpty(parentActInstId) ){
			return getGrandParentProcessDefId( wfEngine, parentActInstId );
		}
		
		return procInstInfo.getProcDefId();
	}
	
	
	/**
	 * activity节点是否是发送隔离消息
	 * @param actDefine
	 * @return
	 */
	private static boolean isOrgIsolationMessage(ActivityDef actDefine)
	{
		// Isolation is on only when the "orgIsolation" extended attribute equals "true" in any
		// letter case; a missing attribute means off.
		ActivityHeaderDef activityHeaderDef = actDefine.getActivityHeader();
		ExtendedAttributeCollection extendedAttributeCollection = activityHeaderDef.getExtendedAttributes();
		ExtendedAttributeDef extendedAttributeDef = extendedAttributeCollection.get("orgIsolation");
		if (extendedAttributeDef != null)
		{
			return "true".equalsIgnoreCase(extendedAttributeDef.getValue());
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * activity节点配置的发送隔离消息的orgId变量名称
	 * @param actDefine
	 * @return
	 */
	private static String getAssignOrgIdVariableName(ActivityDef actDefine)
	{
		// Returns the raw "assignOrgIdVariableName" attribute value, or null when the attribute is
		// absent.
		ActivityHeaderDef activityHeaderDef = actDefine.getActivityHeader();
		ExtendedAttributeCollection extendedAttributeCollection = activityHeaderDef.getExtendedAttributes();
		ExtendedAttributeDef extendedAttributeDef = extendedAttributeCollection.get("assignOrgIdVariableName");
		if (extendedAttributeDef != null)
		{
			return extendedAttributeDef.getValue();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * activity节点配置的发送隔离消息的orgType变量名称
	 * @param actDefine
	 * @return
	 */
	private static String getAssignOrgTypeVariableName(ActivityDef actDefine)
	{
		// Returns the raw "assignOrgTypeVariableName" attribute value, or null when the attribute
		// is absent.
		ActivityHeaderDef activityHeaderDef = actDefine.getActivityHeader();
		ExtendedAttributeCollection extendedAttributeCollection = activityHeaderDef.getExtendedAttributes();
		ExtendedAttributeDef extendedAttributeDef = extendedAttributeCollection.get("assignOrgTypeVariableName");
		if (extendedAttributeDef != null)
		{
			return extendedAttributeDef.getValue();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Optional filter applied before SMS events and SMS messages for assignments; it stays null
	 * when not configured or when creation fails.
	 */
	private static ISmsReceiverFilter smsFilter = null; //短信过滤器
	
	static {
		// The filter class is named by the "Workflow"/"SmsReceiverFilter" setting and created once
		// when the class is initialised; any failure is only logged, so SMS then goes out
		// unfiltered.
		String filterClassName = Config.getString("Workflow", "SmsReceiverFilter");
		if (filterClassName != null) {
			try {
				Class cls = Class.forName(filterClassName);
				smsFilter = (ISmsReceiverFilter) cls.newInstance();
			} catch (Throwable t) {
				logger.warn("init SmsReceiverFilter failed;", t);
			}
		}
	}
	
	/**
	 * 过滤短信接收者, 具体过滤规则由实现类决定
	 * @param ctx 登陆上下文
	 * @param userIds 用户ID列表, 以分号相连
	 * @return 过滤后的用户ID列表, 为空时返回null
	 */
	public static String filterSmsReceivers(Context ctx, String userIds) {
		// Without a filter the ids come back unchanged, including null.
		if (smsFilter == null) {
			return userIds;
		}
		String filtered = smsFilter.filter(ctx, userIds);
		// An empty filter result is turned into null so callers need only one check to skip an
		// SMS.
		if (filtered != null && filtered.length() == 0) {
			filtered = null; //空串转换为null
		}
		return filtered;
	}
}
