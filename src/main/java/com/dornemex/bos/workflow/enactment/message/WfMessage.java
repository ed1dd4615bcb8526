/*
 * Assembles one workflow notification around a wrapped Message and sends it. Header values are
 * first collected in fields, from the engine context, the process instance and the activity
 * definition, or through the setters. Localized title, body and initiator-name headers are written
 * straight onto the Message instead. fillMessage then copies the non-empty fields into message
 * headers, so it must run after every field is set. send and sendNoTransaction set the receiver,
 * call fillMessage, dispatch, and add the recipient count to a per data-center/solution counter.
 */
package com.dornemex.bos.workflow.enactment.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.agent.MessageFactory;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.AssignmentMessage;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.enhanced.EMessage;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.message.IWfMessage;
import com.dornemex.bos.workflow.util.ApplicationUtil;
import com.dornemex.bos.workflow.wfdesigner.WfBizType;
import com.dornemex.util.StringUtils;

import java.util.Locale;

import org.apache.log4j.Logger;

public class WfMessage implements IWfMessage{
	/**   
	 * 序列化标识   
	 */ 
	private static final long serialVersionUID = 7710264092980016512L;

	/**
	 *  流程日志
	 */
	private static final Logger logger = Logger.getLogger(WfMessage.class);
	
	/**
	 * The Message that every header is written to. It is created in the constructor and returned
	 * by getMessage, so callers can see headers added both directly and by fillMessage.
	 */
	private Message message = null;
	
	/**
	 * 消息头部分
	 * domain: 消息模块
	 * sender: 发件人
	 * receiver: 收件人,多个的话以分号分割
	 * solution: 帐套号
	 * function:功能
	 * operation:业务对象,为功能.操作方式
	 * bizPackage:业务对象
	 * initiatorId: 流程发起者id
	 * processDefId: 流程定义id
	 * processInstId: 流程实例id
	 * 
	 */
	
	private String domain = "kingdee.workflow";
	
	/**
	 * Default sender header value, sent unless setSender replaces it with an empty value or null.
	 */
	private String sender = "WfAdmin";
	
	private String sourceId = null;
	
	private String function = null;
	
	private String receiver = null;
	
	private String solution = null;
	
	private String operation = null;
	
	private String bizPackage = null;
	
	private String initiatorId = null;
	
	private String processDefId = null;
	
	private String processInstId = null;
	
	private String activityDefId = null;
	
	private String activityInstId = null;
	
	private String databaseCenter = null;
	
	private String processDefHashValue = null;
	
	private WfBizType actBizType = null;
	
	/**
	 * 消息类型
	 */
	private int type = 0;
	
	/**
	 * 业务类型
	 */
	private int bizType = 0;

	/**
	 * 消息优先级
	 * 数值越大优先级越高 
	 * 0 最慢
	 */
	private int priority = 10; //一般消息
	
	//状态，初始值为0
	private int sourceStatus = 0;
	//我能处理的活动节点的组织ID
	private String orgId = null;
	//我能处理的活动节点的组织类型
	private String orgType = null;
	//消息发送渠道位标志：1 普通消息，2 邮件，4 手机；默认为普通消息
	private int contentType = 1;
	
	/**
	 * Pipe-prefixed list built by setContent when the workflow image is shown, e.g. "|P1" or
	 * "|P1|B9|AUDITED", or set wholesale through setSourceIds.
	 */
	private String sourceIDs;
	
	/**
	 * Sent as the string "true" or "false"; a null here becomes the text "null", which is not
	 * empty and so is still written as a header.
	 */
	private Boolean isParamSuspend = false; //参数配置暂停通知总开关

	/**
	 * 构造器 构造空消息
	 */
	public WfMessage(){
		// Every other method writes into this instance, so the factory call must happen before any
		// setter that touches message headers.
		message = MessageFactory.newMessage();
		
	}
	
	/**
	 * 根据上下文设置数据中心和帐套
	 * 
	 * @param ctx
	 */
	public void setContext(Context ctx){
		// Fills the two values that fillMessage sends as headers and that send uses as the counter
		// key.
		databaseCenter = ctx.getAIS();
		solution = ctx.getSolution();
	}

	/**
	 * Copies process and activity identifiers onto this object and converts the activity priority.
	 * It writes a localized initiatorName for each context locale, using "" when a name is
	 * missing. For manpower activities it also takes function, operation and package from the
	 * related application.
	 */
	public void setActivity(WfActivity activity) throws WfException{
		this.setContext(activity.getWfEngine().context());
		ProcessInstInfo pii = activity.container().getData();
		actBizType = activity.getDefinition().getBizType();
		initiatorId = pii.getInitiatorId();
		processDefId = pii.getProcDefId();
		processInstId = pii.getProcInstId();
		activityDefId = activity.getDefinition().getID();
		activityInstId = activity.getId();
		processDefHashValue = pii.getProcDefHashValue();
		
		// Activity priorities fold into three message levels: -3 or -2 give 0, -1 to 1 give 10,
		// and 2 to 5 give 20. Any other value, for example 7 or -4, falls to the default of 10.
		int p = activity.getDefinition().getActivityHeader().getpriority();
		switch(p){  //将活动优先级转换成消息优先级
			case -2:
			case -3:
				p = 0;
				break;
			case -1:
			case 0:
			case 1:
				p = 10;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				p = 20;
				break;
			default:
				p = 10;
		}
		this.priority = p;
		// The same locale list is used in setContent, so title, body and initiatorName headers
		// exist for the same set of locales.
		Locale[] locales = ApplicationUtil.getContextLocales(activity.getWfEngine().context());
		//设置各语言的流程发起者姓名
		for(int i = 0;i<locales.length;i++){
			Locale locale = locales[i];
			String initiatorName = pii.getInitiatorName(locale);	
			message.setLocaleStringHeader("initiatorName", initiatorName==null?"":initiatorName,locale);
		}
		//人工活动时取关联应用的功能和操作
		if(activity.getDefinition() instanceof ManpowerActivityDef){
			ManpowerActivityDef actDef = (ManpowerActivityDef)activity.getDefinition();
			ApplicationDef app = actDef.getRelatedApplication();
			if(app != null && app.getFunction()!=null){
				String functionName = app.getFunction().getName();
				// Example: function name "Approve" with operation "edit" gives operation
				// "Approve.edit"; these fields stay null when there is no related application or
				// it has no function.
				operation = functionName + "." + app.getFunction().getOperation();
				bizPackage = app.getFunction().getPackageName();
				function = app.getFunction().getName();
			}
		}
		
	}
	
	public void setContent(WfActivity activity,AssignmentMessage amsg) throws WfException{
		setContent(activity,amsg,false);
	}
	
	public void setContent(WfActivity activity,AssignmentMessage amsg,boolean isMail) throws WfException{

		// Runs setActivity first, so every identifier header and the priority are refreshed from
		// the activity before any content is set.
		setActivity(activity);
		Locale[] locales = ApplicationUtil.getContextLocales(activity.getWfEngine().context());
		String title = null;
		String body = null;
		// The mail-specific title and body are used only when sending as mail and the assignment
		// says mail differs from the plain message; otherwise the message title and body are
		// reused.
		boolean isMailSameAsMessage = true;  //邮件标题和内容是否同消息一致
		if(isMail && amsg.isMailSameAsMessage()==false)
			isMailSameAsMessage = false;
		
		//取扩展参数
		Locale l2 = new Locale("l2");
		// The extend parameter is resolved once for the "l2" locale, not once per locale, and its
		// result is a single non-localized header.
		String extendParam = amsg.getExtendParam(l2);
		extendParam = WfMessageUtil.parseMessage(extendParam, activity, l2);
		message.setStringHeader("category", amsg.getCategory());
		message.setStringHeader("extendParam", extendParam);
		
		for(int i = 0;i<locales.length;i++){
			Locale locale = locales[i];
			if(isMailSameAsMessage){
				title = amsg.getTitle(locale);
				body = amsg.getBody(locale);
			}else{
				title = amsg.getMailTitle(locale);
				body = amsg.getMailBody(locale);
			}
			title = WfMessageUtil.parseMessage(title, activity, locale);
			
			// Bodies carrying this marker are replaced by a generated approval mail page, built
			// from the activity and the already-parsed title.
			if(isMail && body != null && body.contains("{USE_NEW_MAIL_APPROVE}")){
				try {
					body = EmailApproveCC.buildCCMail(activity.getWfEngine().context(), activity, title);
				} catch (Exception e) {
					// If building the page throws, the error is logged and the template body is
					// parsed as usual, so the send still goes ahead.
					logger.error("parse approve mail page error", e);
					body = WfMessageUtil.parseMessage(body, activity, locale);
				}
			}else{
				body = WfMessageUtil.parseMessage(body, activity, locale);
			}
			
			message.setLocaleStringHeader("title", title,locale);
			message.setLocaleStringHeader("body", body,locale);
		}
		if(amsg.isShowWfImg()){
        	// The container id always comes first. The bill id is added only if the data field
        	// named by getBillIdKey has a value, and the bill state only if that id is present and
        	// the state is non-empty.
        	this.sourceIDs = "|"+activity.container().getId();
        	String billKey=amsg.getBillIdKey();
        	if(billKey!=null){
        		Object billId=activity.container().getProcessContext().getDataFieldValue(billKey);
        		if(billId!=null){
	        		sourceIDs +="|"+billId;
	        		if(!StringUtils.isEmpty(amsg.getBillState())){
	        			sourceIDs +="|"+amsg.getBillState();
	        		}
        		}
        	}
        }
	}
	
	public void setSourceIds(String sourceIds){
		this.sourceIDs = sourceIds;
	}
	
	public void setContent(WfActivity activity,EMessage emsg) throws WfException{
		Locale[] locales = ApplicationUtil.getContextLocales(activity.getWfEngine().context());
		for(int i = 0;i<locales.length;i++){
			Locale locale = locales[i];
			// Only the body header is set here; the title and identifier headers are left as they
			// are unless setActivity or the add methods are also called.
			String body = WfMessageUtil.parseMessage(emsg.getContent(locale),activity,locale);
			message.setLocaleStringHeader("body", body,locale);
		}
		
		int type = emsg.getType();
		if(0 != 0){
			this.contentType |= 1;
		}
		// The channel bits are ORed onto the current contentType (1 by default), so earlier bits
		// are kept: bit 4 of the message type adds email (2), and an enabled message adds mobile
		// (4).
		if((type & 4) != 0){
			this.contentType |= 2; //邮件
		}
		if(emsg.isEnable()){
			this.contentType |= 4; //手机
		}
	}
	
	private void setStringHeader(String name, String value){
		// Empty or null values are skipped, so an unset field produces no header rather than an
		// empty one.
		if(!StringUtils.isEmpty(value))
			message.setStringHeader(name, value);
	}
	
	public void sendNoTransaction(Context ctx,String receiver){
		//发送后按收件人数累加计数
		this.receiver = receiver;
		// The receiver is assigned before fillMessage so that the receiver header reflects this
		// call's argument.
		this.fillMessage();
		WfMessageSender.sendMessageWithoutTransaction(ctx, message);
		// The count is one plus the number of ';' separators, e.g. "u1;u2;u3" adds 3 to the
		// counter for this data center and solution.
		WfMessageCounter.increase(databaseCenter, solution, 1 + WfMessageCounter.charCount(receiver,';'));
	}
	
	public void send(String receiver){
		//发送后按收件人数累加计数
		this.receiver = receiver;
		this.fillMessage();
		WfMessageSender.sendMessage(message);
		WfMessageCounter.increase(databaseCenter, solution, 1 + WfMessageCounter.charCount(receiver,';'));
	}
	
	public void fillMessage(){
		// Int headers are always written, even at their defaults of 0. String headers go through
		// setStringHeader and appear only when non-empty.
		if(!StringUtils.isEmpty(this.domain))
			message.setDomian(domain);
		
		message.setIntHeader("bizType", bizType);
		message.setIntHeader("priority", this.priority);
		
		message.setIntHeader("sourceStatus", this.sourceStatus);
		
		setStringHeader("sender",this.sender);
		
		setStringHeader("receiver",this.receiver);
		setStringHeader("solution",this.solution);
		setStringHeader("function",this.function);
		setStringHeader("operation",this.operation);
		setStringHeader("bizPackage",this.bizPackage);
		if(actBizType != null){
			setStringHeader("actBizTypeNumber", actBizType.getNumber());
			setStringHeader("actBizTypeName", actBizType.getName());
			setStringHeader("actBizTypeId", actBizType.getId());
		}
		
		setStringHeader("initiatorId", this.initiatorId);
		setStringHeader("ProcessDefId", this.processDefId);
		setStringHeader("ProcessInstId", this.processInstId);
		setStringHeader("activityDefId", this.activityDefId);
		setStringHeader("activityInstId", this.activityInstId);
		setStringHeader("databaseCenter", this.databaseCenter);
		setStringHeader("processDefHashValue",this.processDefHashValue);
		setStringHeader("orgId",this.orgId);
		setStringHeader("orgType",this.orgType);
		setStringHeader("sourceID",this.sourceId);
		setStringHeader("sourceIDs",this.sourceIDs);
		// The flag is written last among the string headers, as its text form.
		setStringHeader("isParamSuspend",String.valueOf(this.isParamSuspend));
		
		// A contentType of 0 only logs a warning; none of the three channel flags below is set,
		// and the message is not blocked here.
		if(contentType == 0){
			logger.warn("消息类型有误,被设置为不发送任何消息");
		}
		// Each channel bit maps to its own boolean header, so a value such as 3 sets both
		// isSendEmail and isSendCommon.
		if ((contentType & 2) != 0){
			this.message.setBooleanHeader("isSendEmail", true);
		}
		if ((contentType & 4) != 0){
			this.message.setBooleanHeader("isSendMobile", true);
		}
		if ((contentType & 1) != 0){
			this.message.setBooleanHeader("isSendCommon", true);
		}
		
	}
	
	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	/**
	 * @return activityInstId
	 */
	public String getActivityInstId() {
		return activityInstId;
	}
	/**
	 * @param activityInstId 要设置的 activityInstId
	 */
	public void setActivityInstId(String activityInstId) {
		this.activityInstId = activityInstId;
	}
	/**
	 * @return bizPackage
	 */
	public String getBizPackage() {
		return bizPackage;
	}
	/**
	 * @param bizPackage 要设置的 bizPackage
	 */
	public void setBizPackage(String bizPackage) {
		this.bizPackage = bizPackage;
	}
	//业务类型
	public int getBizType() {
		return bizType;
	}
	//业务类型
	public void setBizType(int bizType) {
		this.bizType = bizType;
	}
	/**
	 * @return databaseCenter
	 */
	public String getDatabaseCenter() {
		return databaseCenter;
	}
	
	/**
	 * @param databaseCenter 要设置的 databaseCenter
	 */
	public void setDatabaseCenter(String databaseCenter) {
		this.databaseCenter = databaseCenter;
	}
	/**
	 * @return domain
	 */
	public String getDomain() {
		return domain;
	}
	/**
	 * @param domain 要设置的 domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
	/**
	 * @return function
	 */
	public String getFunction() {
		return function;
	}
	/**
	 * @param function 要设置的 function
	 */
	public void setFunction(String function) {
		this.function = function;
	}

	/**
	 * @return initiatorId
	 */
	public String getInitiatorId() {
		return initiatorId;
	}
	/**
	 * @param initiatorId 要设置的 initiatorId
	 */
	public void setInitiatorId(String initiatorId) {
		this.initiatorId = initiatorId;
	}
	/**
	 * @return operation
	 */
	public String getOperation() {
		return operation;
	}
	/**
	 * @param operation 要设置的 operation
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	/**
	 * @return priority
	 */
	public int getPriority() {
		return priority;
	}
	/**
	 * @param priority 要设置的 priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	/**
	 * @return processDefHashValue
	 */
	public String getProcessDefHashValue() {
		return processDefHashValue;
	}
	/**
	 * @param processDefHashValue 要设置的 processDefHashValue
	 */
	public void setProcessDefHashValue(String processDefHashValue) {
		this.processDefHashValue = processDefHashValue;
	}
	/**
	 * @return processDefId
	 */
	public String getProcessDefId() {
		return processDefId;
	}
	/**
	 * @param processDefId 要设置的 processDefId
	 */
	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}
	/**
	 * @return processInstId
	 */
	public String getProcessInstId() {
		return processInstId;
	}
	/**
	 * @param processInstId 要设置的 processInstId
	 */
	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}
	/**
	 * @return receiver
	 */
	public String getReceiver() {
		return receiver;
	}
	/**
	 * @param receiver 要设置的 receiver
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	/**
	 * @return solution
	 */
	public String getSolution() {
		return solution;
	}
	/**
	 * @param solution 要设置的 solution
	 */
	public void setSolution(String solution) {
		this.solution = solution;
	}
	/**
	 * @return sourceStatus
	 */
	public int getSourceStatus() {
		return sourceStatus;
	}
	/**
	 * @param sourceStatus 要设置的 sourceStatus
	 */
	public void setSourceStatus(int sourceStatus) {
		this.sourceStatus = sourceStatus;
	}
	/**
	 * @return message
	 */
	public Message getMessage() {
		return message;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public String getSender() {
		return this.sender;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	/**
	 * @return sourceId
	 */
	public String getSourceId() {
		return sourceId;
	}
	/**
	 * @param sourceId 要设置的 sourceId
	 */
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	/**
	 * A null title is stored as "", so the header is always present for the given locale.
	 */
	public void addSubject(String title,Locale locale) {
		message.setLocaleStringHeader("title", title==null?"":title,locale);
	}
	
	public String getSubject(){
		// Locale lower-cases its language, so this is the same "l2" locale that setContent uses
		// for the extend parameter.
		Locale locale = new Locale("L2");
		return message.getLocaleStringHeader("title", locale);
	}
	
	public String getContent(){
		Locale locale = new Locale("L2");
		return message.getLocaleStringHeader("body", locale);
	}
	
	
	public void addContent(String body,Locale locale){
		message.setLocaleStringHeader("body", body==null?"":body,locale);
	}
	
	public void addInitiatorName(String name,Locale locale){
		message.setLocaleStringHeader("initiatorName", name==null?"":name,locale);
	}
	
	//设置消息发送渠道
	public void setContentType(int type) {
		// Replaces the whole bit mask of 1 (common), 2 (email) and 4 (mobile) that fillMessage
		// turns into send flags.
		this.contentType = type;
	}
	public int getContentType() {
		return contentType;
	}

	/**
	 * @return actBizType
	 */
	public WfBizType getActBizType() {
		return actBizType;
	}

	/**
	 * @param actBizType 要设置的 actBizType
	 */
	public void setActBizType(WfBizType actBizType) {
		this.actBizType = actBizType;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgType() {
		return orgType;
	}

	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	public Boolean getIsParamSuspend() {
		return isParamSuspend;
	}

	public void setIsParamSuspend(Boolean isParamSuspend) {
		this.isParamSuspend = isParamSuspend;
	}
	
}
