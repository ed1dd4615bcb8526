/*
 * Helpers for the mobile messaging module. They map cell numbers and e-mail addresses to user IDs,
 * pick a receiver's language code from database settings, and turn a BOS message into queued SMS
 * and e-mail records. The main path is sendBOSMessage: it reads the first mobile channel
 * configuration, narrows it by the message's workflow headers, resolves each receiver ID to a
 * person through getPersonByUserId, and lets generateSendUserMsgs fill two collections that go to
 * the SMS and e-mail DAOs. The SMS text may gain reply hints built by constructMessage, while the
 * e-mail text may gain a portal notice from appendOtherNotice. The other static methods are
 * standalone lookups and conversions, and nothing keeps state between calls.
 */
package com.dornemex.eas.mobile.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.service.EnactmentServiceProxy;
import com.dornemex.bos.workflow.service.ormrpc.IEnactmentService;
import com.dornemex.eas.base.param.util.ParamManager;
import com.dornemex.eas.base.permission.IUser;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;
import com.dornemex.eas.basedata.org.FullOrgUnitFactory;
import com.dornemex.eas.basedata.org.FullOrgUnitInfo;
import com.dornemex.eas.basedata.person.IPerson;
import com.dornemex.eas.basedata.person.PersonFactory;
import com.dornemex.eas.basedata.person.PersonInfo;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.CellphoneNumberTypeEnum;
import com.dornemex.eas.mobile.EmailAddressInfo;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.IMobileConfig;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.eas.mobile.MobileConfigCollection;
import com.dornemex.eas.mobile.MobileConfigFactory;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.MobileMessageAddressInfo;
import com.dornemex.eas.mobile.PriorityEnum;
import com.dornemex.eas.mobile.ReceiveMobileMessageInfo;
import com.dornemex.eas.mobile.SendMobileMessageCollection;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.eas.mobile.UserMessageConfigInfo;
import com.dornemex.eas.mobile.dao.DefaultEmailMessageDAO;
import com.dornemex.eas.mobile.dao.DefaultMsgDAO;
import com.dornemex.eas.mobile.dao.DefaultSendMoMsgDao;
import com.dornemex.eas.util.ResourceBase;
import com.dornemex.eas.util.StringUtil;
import com.dornemex.eas.util.app.ContextUtil;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;
import com.dornemex.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds only static members; the logger and RESOURCE are the only fields, and both are final.
 */
public class AppMsgUtil {
    private static final Logger logger = Logger.getLogger(AppMsgUtil.class);

    /**
     * A private constructor, so the class is used only through its static methods.
     */
    private AppMsgUtil() {
    }

    /**
     * get userid by email or mobile number
     *
     * @param ctx
     * @param address
     * @return
     * @throws BOSException
     */
    public static String getUserIdByAddress(Context ctx, KDMessageAddress address) throws BOSException {
        // A null address, or one with an empty detail, yields null without any query.
        if (address == null
                || StringUtils.isEmpty(address.getDetail())) {
            return null;
        }
        String userId = null;

        final String deviceName = address.getDeviceName();
        final String detail = address.getDetail();
        // The device name picks the lookup: mp:sms treats the detail as a cell number and mp:mail
        // as an e-mail address, while mp:im and any other device leave the result null.
        if ("mp:sms".equals(deviceName)) {
            //短信
            userId = getUserIdByMobileNumber(ctx, detail);
        } else if ("mp:mail".equals(deviceName)) {
            //邮件
            userId = getUserIdByEmail(ctx, detail);
        } else if ("mp:im".equals(deviceName)) {
            //RTX
        }
        return userId;
    }

    /**
     * Base name of the resource bundle from which appendOtherNotice reads its localized notice
     * texts.
     */
    private static final String RESOURCE = "com.dornemex.eas.mobile.msg.ProcessQueryResource";

    /**
     * 根据邮件地址查找接收用户ID，先查接收用户表，再查用户表
     *
     * @param ctx
     * @param email
     * @return
     * @throws BOSException
     */
    public static String getUserIdByEmail(Context ctx, String email)
            throws BOSException {
        if (StringUtils.isEmpty(email)) {
            return null;
        }
        String userId = null;

        final String personSql = "SELECT FID FROM T_BD_Person WHERE LCASE(TRIM(FEMail)) = LCASE(TRIM(?))";
        IRowSet personRows = DbUtil.executeQuery(ctx, personSql, new Object[]{email});
        try {
            if (!personRows.next()) {
                return userId;
            }
            final String personId = personRows.getString(1);
            // A mapping in T_MO_ReceiveUser takes precedence, and its first row's user ID is
            // returned with no check of that user's state.
            final String receiveUserSql = "SELECT FUserID FROM T_MO_ReceiveUser WHERE FPersonID = ?";
            IRowSet receiveUserRows = DbUtil.executeQuery(ctx, receiveUserSql, new Object[]{personId});
            if (receiveUserRows.next()) {
                return receiveUserRows.getString(1);
            }
            // Otherwise the person's oldest user account by FCreateTime is chosen; a person with
            // no account gives null.
            final String userSql = "SELECT FID FROM T_PM_User WHERE FPersonID = ? ORDER BY FCreateTime";
            IRowSet userRows = DbUtil.executeQuery(ctx, userSql, new Object[]{personId});
            if (!userRows.next()) {
                return userId;
            }
            return userRows.getString(1);
        } catch (SQLException e) {
            throw new BOSException(e);
        }
    }

    /**
     * 根据手机号码查找可用的接收用户ID，先查接收用户表，再查用户表
     *
     * @param ctx
     * @param mobileNumber
     * @return
     * @throws BOSException
     */
    public static String getUserIdByMobileNumber(Context ctx, String mobileNumber) throws BOSException {
        if (StringUtils.isEmpty(mobileNumber)) {
            return null;
        }
        String userId = null;

        // The number must equal FCell exactly; unlike the e-mail lookup, no trimming or case
        // folding is applied.
        final String personSql = "SELECT FID FROM T_BD_Person WHERE FCell = ?";
        IRowSet personRows = DbUtil.executeQuery(ctx, personSql, new Object[]{mobileNumber});
        try {
            if (!personRows.next()) {
                return userId;
            }
            final String personId = personRows.getString(1);

            StringBuffer receiveUserSql = new StringBuffer();
            // The receive-user mapping counts only when the mapped user is not deleted, locked or
            // forbidden; a mapping to a locked user falls through to the user-table query below.
            receiveUserSql.append("SELECT r.FUserID FROM T_MO_ReceiveUser r, t_pm_user u WHERE r.FPersonID = ?");
            receiveUserSql.append(" and r.fuserid = u.fid and u.fIsdelete = 0 and u.fIsLocked = 0 and u.fForbidden = 0");

            IRowSet receiveUserRows = DbUtil.executeQuery(ctx, receiveUserSql.toString(), new Object[]{personId});
            if (receiveUserRows.next()) {
                return receiveUserRows.getString(1);
            }
            // The fallback applies the same three state filters and again takes the oldest account
            // by FCreateTime.
            final String userSql = "SELECT FID FROM T_PM_User WHERE FPersonID = ? " +
                    "and fIsdelete = 0 and fIsLocked = 0 and fForbidden = 0 ORDER BY FCreateTime";
            IRowSet userRows = DbUtil.executeQuery(ctx, userSql, new Object[]{personId});
            if (!userRows.next()) {
                return userId;
            }
            return userRows.getString(1);
        } catch (SQLException e) {
            throw new BOSException(e);
        }
    }


    /**
     * 从回复短信的原消息自定义串中取出流程分配ID
     *
     * @param receiveMsg
     */
    public static String getAssignID(ReceiveMobileMessageInfo receiveMsg) {
        String customStr = null;
        String assignID = null;
        // The marker is read from the parent message, the one this SMS replies to; a null message,
        // a missing parent or an empty custom string all yield null.
        if (receiveMsg != null
                && receiveMsg.getParentMsg() != null
                && !StringUtils.isEmpty(receiveMsg.getParentMsg()
                .getCustomStr())) {
            customStr = receiveMsg.getParentMsg().getCustomStr();
            //自定义的返回需要以for.process.开始定义的
            if (customStr.indexOf("for.process.") > -1) {
                // Each occurrence of the marker is removed and the remainder is the assignment ID:
                // "for.process.ABC" gives "ABC", while a string that is only the marker gives
                // null.
                customStr = customStr.replaceAll("for.process.", "");
                if (!StringUtils.isEmpty(customStr)) {
                    assignID = customStr;
                }
            }
        }
        return assignID;
    }

    /**
     * 根据userid取用户的语言，取不到时默认L2
     *
     * @param userid
     * @param ctx
     * @return
     */
    public static Locale getLocalByUserID(String userid, Context ctx) {
        if (userid == null || userid.trim().length() < 0) {
            logger.info("KDMessageAddress IS Null!");
            return new Locale("L2");
        }
        // Each failure path falls back to the locale L2: a null context, no T_Mobile_User row, or
        // any exception during the query, which is logged at info level.
        Locale local = new Locale("L2");
        try {

            if (ctx == null) {
                return new Locale("L2");
            }
            StringBuffer sql = new StringBuffer("select FLocale from T_Mobile_User");
            sql.append(" where FUserID  = ?");

            // FLocale is stored zero-based, and the locale name is L followed by the stored value
            // plus one, so FLocale 0 gives L1 and FLocale 2 gives L3.
            IRowSet rows = DbUtil.executeQuery(ctx, sql.toString(), new Object[]{userid});
            int localInt = 0;
            if (rows.next()) {
                localInt = rows.getInt("FLocale");
                localInt++;
                local = new Locale("L" + localInt);
                return local;
            } else {
                logger.info("当用户没有设置多语言默认取简体中文");
                return new Locale("L2");
            }
        } catch (Exception e) {
            logger.info("Exception:" + e.getMessage());
            return new Locale("L2");
        }
    }

    /**
     * 根据KDMessageAddress取接收人的语言，取不到时默认L2
     *
     * @param kdAddress
     * @return
     */
    public static Locale getLocalByAddress(KDMessageAddress kdAddress, Context ctx) {
        // A null address falls back to L2. Otherwise the device name selects the lookup by e-mail
        // or by cell number, and any other device also gets L2.
        if (kdAddress == null) {
            logger.info("KDMessageAddress IS Null!");
            return new Locale("L2");
        }
        Locale local = new Locale("L2");

        String address = kdAddress.getDetail();
        if (kdAddress.getDeviceName().equals("mp:mail")) {
            //邮件
            local = getLocalByEMail(address, ctx);
        } else if (kdAddress.getDeviceName().equals("mp:sms")) {
            //短信
            local = getLocalByMobile(address, ctx);
        } else {
            return new Locale("L2");
        }
        return local;
    }


    /**
     * 根据邮件地址取用户的语言，取不到时默认L2
     *
     * @param email
     * @param ctx
     * @return
     */
    public static Locale getLocalByEMail(String email, Context ctx) {
        try {
            if (ctx == null) {
                return new Locale("L2");
            }
            // The person is joined through T_PM_User to T_Mobile_User. The e-mail match is exact
            // here, without the trimming and lowercasing that getUserIdByEmail uses.
            StringBuffer sql = new StringBuffer("select FLocale from T_Mobile_User,T_PM_User,T_BD_Person");
            sql.append(" where T_BD_Person.FID = T_PM_User.FPersonId and");
            sql.append(" T_PM_User.FID = T_Mobile_User.FUserID and");
            sql.append(" T_BD_Person.FEmail = ?");

            IRowSet rows = DbUtil.executeQuery(ctx, sql.toString(), new Object[]{email});
            int localInt = 0;
            // If several users share the person, only the first row returned is used; its FLocale
            // is shifted by one, as in getLocalByUserID.
            if (rows.next()) {
                localInt = rows.getInt("FLocale");
                localInt++;
                return new Locale("L" + localInt);
            } else {
                logger.info("当用户没有设置多语言默认取简体中文");
                return new Locale("L2");
            }
        } catch (Exception e) {
            logger.info("Exception:" + e.getMessage());
            return new Locale("L2");
        }

    }

    /**
     * 根据手机号码取用户的语言，取不到时默认L2
     *
     * @param mobile
     * @param ctx
     * @return
     */
    public static Locale getLocalByMobile(String mobile, Context ctx) {
        try {
            if (ctx == null) {
                return new Locale("L2");
            }
            // Same join as the e-mail variant, but matched on the person's FCell with exact
            // equality.
            StringBuffer sql = new StringBuffer("select FLocale from T_Mobile_User,T_PM_User,T_BD_Person");
            sql.append(" where T_BD_Person.FID = T_PM_User.FPersonId and");
            sql.append(" T_PM_User.FID = T_Mobile_User.FUserID and");
            sql.append(" T_BD_Person.FCell = ?");

            IRowSet rows = DbUtil.executeQuery(ctx, sql.toString(), new Object[]{mobile});
            int localInt = 0;
            // Only the first row is read, and the stored value plus one names the locale, so
            // FLocale 1 gives L2.
            if (rows.next()) {
                localInt = rows.getInt("FLocale");
                localInt++;
                return new Locale("L" + localInt);
            } else {
                logger.info("当用户没有设置多语言默认取简体中文");
                return new Locale("L2");
            }
        } catch (Exception e) {
            logger.info("Exception:" + e.getMessage());
            return new Locale("L2");
        }
    }

    /**
     * Sorts the receivers into arrays keyed L1, L2 and L3 by their looked-up locale. All three
     * keys are always present, with empty arrays where no receiver matched. The message must carry
     * a non-null receiver array.
     */
    public static Map getReceiverLocaleFromMobileMessage(KDMessage msg, Context ctx) {
        KDMessageAddress[] address = msg.getReceivers();
        List addressL1List = new ArrayList();
        List addressL2List = new ArrayList();
        List addressL3List = new ArrayList();
        for (int i = 0; i < address.length; i++) {
            Locale l = getLocalByAddress(address[i], ctx);
            // A receiver whose locale is anything else, such as L4 from FLocale 3, goes into no
            // list and so is left out of the map.
            if (l.toString().equalsIgnoreCase("L1")) {
                addressL1List.add(address[i]);
            } else if (l.toString().equalsIgnoreCase("L2")) {
                addressL2List.add(address[i]);
            } else if (l.toString().equalsIgnoreCase("L3")) {
                addressL3List.add(address[i]);
            }
        }
        KDMessageAddress[] addressTemp = (KDMessageAddress[]) addressL1List.toArray(new KDMessageAddress[0]);
        Map map = new HashMap();
        map.put("L1", addressTemp);
        addressTemp = (KDMessageAddress[]) addressL2List.toArray(new KDMessageAddress[0]);
        map.put("L2", addressTemp);
        addressTemp = (KDMessageAddress[]) addressL3List.toArray(new KDMessageAddress[0]);
        map.put("L3", addressTemp);
        return map;
    }

    /**
     * Uses the same address lookup as for receivers, so a null sender gives L2.
     */
    public static Locale getSenderLocaleFromMobileMessage(KDMessage msg, Context ctx) {
        KDMessageAddress address = msg.getSender();
        return getLocalByAddress(address, ctx);
    }


    /**
     * Takes the ID of the context's current user and loads that user's full UserInfo through the
     * user factory.
     */
    public static UserInfo getCurrentUserInfo(Context ctx)
            throws EASBizException, BOSException {
        String userid = ContextUtil.getCurrentUserInfo(ctx).getId().toString();
        IUser iUser = UserFactory.getLocalInstance(ctx);
        return iUser.getUserInfo(new ObjectUuidPK(userid));
    }

    /**
     * Returns null for a null user or one without a linked person; otherwise loads the person
     * record by the linked person's ID.
     */
    public static PersonInfo getPersonByUser(Context ctx, UserInfo userInfo)
            throws EASBizException, BOSException {
        PersonInfo personInfo = null;
        //剔除AdminUser
        if (userInfo != null && userInfo.getPerson() != null) {
            IPerson iPerson = PersonFactory.getLocalInstance(ctx);
            personInfo = iPerson.getPersonInfo(new ObjectUuidPK(userInfo
                    .getPerson().getId().toString()));
        }
        return personInfo;
    }

    /**
     * Loads the user's ID, cell, email and all person fields in one query. A user without a linked
     * person gets a new, unsaved PersonInfo holding the user's own cell and email, so callers
     * still have contact data. A blank ID or an unknown user yields null.
     */
    public static PersonInfo getPersonByUserId(Context ctx, String userId)
            throws BOSException {
        PersonInfo personInfo = null;
        logger.info("---mobile---AppMsgUtil--getPersonByUserId().userId= " + userId);
        if (!StringUtils.isEmpty(userId)) {
            try {
                IUser iUser = UserFactory.getLocalInstance(ctx);
                UserInfo userInfo = iUser
                        .getUserInfo("select id,cell,email, person.* where id = '" + BOSUuid.read(userId).toString() + "'");
                logger.info("---mobile---AppMsgUtil--userInfo= " + userInfo);
                if (userInfo != null) {
                    if (userInfo.getPerson() != null) {
                        personInfo = userInfo.getPerson();
                        logger.info("---mobile---AppMsgUtil--personInfo.getCell= " + personInfo.getCell());
                    } else {//说明是管理员等用户
                        personInfo = new PersonInfo();
                        personInfo.setCell(userInfo.getCell());
                        personInfo.setEmail(userInfo.getEmail());
                    }
                }
            } catch (EASBizException err) {
                // Business exceptions are rethrown as BOSException carrying only the message text,
                // not the cause.
                throw new BOSException(err.getMessage());
            }
        }
        return personInfo;
    }

    /**
     * 把PriorityEnum转换成消息优先级数值
     *
     * @param priority
     * @return
     */
    public static int getPriority(PriorityEnum priority) {
        // The switch runs on the enum's numeric value: 0, 10 and 20 map to low, middle and high,
        // and any other value is treated as middle.
        switch (priority.getValue()) {
            case 0:
                return MessageConstant.PRIORITY_LOW;
            case 10:
                return MessageConstant.PRIORITY_MIDDLE;
            case 20:
                return MessageConstant.PRIORITY_HIGH;
            default:
                return MessageConstant.PRIORITY_MIDDLE;
        }
    }

    /**
     * 把消息优先级数值转换成PriorityEnum，未知值按普通处理
     *
     * @param priority
     * @return
     */
    public static PriorityEnum getPriorityEnum(int priority) {
        switch (priority) {
            case MessageConstant.PRIORITY_LOW:
                return PriorityEnum.LOW;
            case MessageConstant.PRIORITY_MIDDLE:
                return PriorityEnum.COMMON;
            case MessageConstant.PRIORITY_HIGH:
                return PriorityEnum.HIGHT;
            default:
                return PriorityEnum.COMMON;
        }
    }

    /**
     * 给协同客户端返回格式化的参数数组对象
     *
     * @param content
     * @return
     */
    public static String[] getCommandParams(String content) {
        // The content must be non-null. Full-width spaces are first turned into ASCII spaces so
        // that both separate tokens; empty pieces left by repeated spaces are then dropped, so "A
        // B C" gives [A, B, C].
        content = content.replaceAll("　", " ");
        String[] contentStr = content.split(" ");
        ArrayList contentsList = new ArrayList(contentStr.length);
        for (int i = 0; i < contentStr.length; i++) {
            if (!StringUtils.isEmpty(contentStr[i])) {
                contentsList.add(contentStr[i]);
            }
        }
        // Input made only of spaces yields null rather than an empty array.
        if (contentsList.size() < 1) {
            return null;
        }
        String[] contents = new String[contentsList.size()];
        for (int i = 0; i < contentsList.size(); i++) {
            contents[i] = contentsList.get(i).toString();
        }
        return contents;
    }

    /**
     * 发送短信,Email到人员
     */
    public static void sendBOSMessage(Context ctx, Message msg) {
        try {
            // Only the first mobile configuration row is read. With no row, nothing is built or
            // stored at all.
            IMobileConfig iMobileConfig = MobileConfigFactory.getLocalInstance(ctx);
            MobileConfigCollection mobileConfigs = iMobileConfig.getMobileConfigCollection();
            MobileConfigInfo mobileConfigInfo = null;
            //从参数表中取是否发送Email,短信还是RTX
            boolean isEmailEnable = false;
            boolean isRTXEnable = false;
            boolean isSMSEnable = false;
            logger.info("---mobile---AppMsgUtil--" + mobileConfigs.size());
            if (mobileConfigs.size() > 0) {

                mobileConfigInfo = mobileConfigs.get(0);
                // The channel value acts as a bit set, traced case by case: 1 turns on e-mail, 2
                // RTX and 4 SMS, and sums combine them, so 5 enables e-mail and SMS. Zero,
                // negatives and values above 7 disable all three.
                switch (mobileConfigInfo.getChannels()) {
                    case 1:
                        isEmailEnable = true;
                        isRTXEnable = false;
                        isSMSEnable = false;
                        break;
                    case 2:
                        isEmailEnable = false;
                        isRTXEnable = true;
                        isSMSEnable = false;
                        break;
                    case 3:
                        isEmailEnable = true;
                        isRTXEnable = true;
                        isSMSEnable = false;
                        break;
                    case 4:
                        isEmailEnable = false;
                        isRTXEnable = false;
                        isSMSEnable = true;
                        break;
                    case 5:
                        isEmailEnable = true;
                        isRTXEnable = false;
                        isSMSEnable = true;
                        break;
                    case 6:
                        isEmailEnable = false;
                        isRTXEnable = true;
                        isSMSEnable = true;
                        break;
                    case 7:
                        isEmailEnable = true;
                        isRTXEnable = true;
                        isSMSEnable = true;
                        break;
                    default:
                        isEmailEnable = false;
                        isRTXEnable = false;
                        isSMSEnable = false;
                }

                logger.info("---mobile---AppMsgUtil--Channels-" + mobileConfigInfo.getChannels());

                //从工作流中过来
                String sendEmail = msg.getStringHeader("isSendEmail");
                String sendMobile = msg.getStringHeader("isSendMobile");
                // The workflow headers can only narrow the configured channels. Boolean.valueOf is
                // true only for the text "true" in any case, so a missing header turns that
                // channel off.
                boolean isSendEmailByWF = Boolean.valueOf(sendEmail).booleanValue();
                boolean isSendMobileByWF = Boolean.valueOf(sendMobile).booleanValue();
                isEmailEnable = isEmailEnable && isSendEmailByWF;
                isSMSEnable = isSMSEnable && isSendMobileByWF;
                logger.info("---mobile---AppMsgUtil--sendEmail=" + sendEmail + "\n");
                logger.info("---mobile---AppMsgUtil--sendMobile=" + sendMobile + "\n");
                logger.info("---mobile---AppMsgUtil--isSendEmailByWF=" + isSendEmailByWF + "\n");
                logger.info("---mobile---AppMsgUtil--isSendMobileByWF=" + isSendMobileByWF + "\n");
                String receiver = msg.getStringHeader("receiver");
                // The receiver header is a semicolon-separated list of user IDs. Each ID is
                // resolved to a person, and receivers that resolve to no person are skipped.
                String[] receivers = StringUtil.split(receiver, ";");

                logger.info("---mobile---AppMsgUtil--receivers=" + receivers + " receivers.length=" + receivers.length);
                SendMobileMessageCollection sendMoMsgs = new SendMobileMessageCollection();
                EmailSendMessageCollection sendEmailMsgs = new EmailSendMessageCollection();
                PersonInfo personInfo = null;
                String userId = null;
                for (int i = 0; receivers != null && i < receivers.length; i++) {
                    userId = receivers[i];
                    //转成人员
                    personInfo = getPersonByUserId(ctx, userId);
                    logger.info("---mobile---AppMsgUtil--userId= " + userId + "personInfo=" + personInfo + " i=" + i);
                    if (personInfo != null) {
                        generateSendUserMsgs(ctx, sendMoMsgs, sendEmailMsgs, msg, userId, personInfo, isEmailEnable, isRTXEnable, isSMSEnable);
                    }
                }
                // Each collection is stored in one DAO call, and only when it is non-empty and its
                // workflow header said true.
                logger.info("---mobile---AppMsgUtil--sendMoMsgsSize=" + sendMoMsgs.size());
                //由工作流触发是否发送
                if (isSendMobileByWF && sendMoMsgs.size() > 0) {
                    DefaultSendMoMsgDao.addNew(ctx, sendMoMsgs);
                }
                logger.info("---mobile---AppMsgUtil--sendEmailMsgsSize=" + sendEmailMsgs.size());
                if (isSendEmailByWF && sendEmailMsgs.size() > 0) {
                    DefaultEmailMessageDAO.addNew(ctx, sendEmailMsgs);
                }
            }

        } catch (Exception err) {
            // Exceptions are logged and printed, not rethrown. A failure while building the
            // entries, or in a DAO call, loses every entry not yet stored, and the caller is never
            // told.
            logger.info("保存mobile消息列表异常" + err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Builds at most one SMS entry and one e-mail entry for a single receiver and appends them to
     * the caller's collections. A channel is used only when the global flag, the receiver's own
     * setting and a contact value all allow it, and there is a title or body text.
     */
    private static void generateSendUserMsgs(
            Context ctx,
            SendMobileMessageCollection sendMoMsgs,
            EmailSendMessageCollection sendEmailMsgs,
            Message msg,
            String userId,
            PersonInfo personInfo,
            boolean isEmailEnable,
            boolean isRTXEnable,
            boolean isSMSEnable) throws BOSException, EASBizException {
        logger.info("---mobile---AppMsgUtil--psCell()=" + personInfo.getCell() + "\n");
        logger.info("---mobile---AppMsgUtil--psEmail=" + personInfo.getEmail() + "\n");
        logger.info("---mobile---AppMsgUtil--psRtx=" + personInfo.getRtx() + "\n");
        // Returns early when the person has no cell, e-mail or RTX value at all; each branch below
        // still checks the contact value it needs.
        if (StringUtils.isEmpty(personInfo.getCell()) &&
                StringUtils.isEmpty(personInfo.getEmail()) &&
                StringUtils.isEmpty(personInfo.getRtx())) {
            logger.info("---mobile---AppMsgUtil--the person's msgAdress is null!-return--- \n");
            return;
        }
        // Title and body are read in the context's locale, not the receiver's. The body is a
        // StringBuffer because the e-mail branch later appends the portal notice to it in place.
        String title = msg.getLocaleStringHeader("title", ctx.getLocale());
        logger.info("---mobile---AppMsgUtil--title= " + title + "\n");
        StringBuffer content = new StringBuffer(msg.getLocaleStringHeader("body", ctx.getLocale()));
        logger.info("---mobile---AppMsgUtil--content= " + content + "\n");
        String assignmentId = MessageConstant.getAssignmentId(msg);
        logger.info("---mobile---AppMsgUtil--assignmentId= " + assignmentId + "\n");

        // With neither a title nor a body there is nothing to send, so no entry is built.
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(content.toString())) {
            return;
        }
        // The type header decides the revertible flag and the reply hints; the priority header
        // decides which receiver setting applies and the priority stored on each entry.
        int msgType = msg.getIntHeader("type");
        boolean isRevertible = msgType == MessageConstant.TASK_INFO;
        int priority = msg.getIntHeader("priority");
        logger.info("---mobile---AppMsgUtil--msgType= " + msgType + " isRevertible=" + isRevertible + " priority" + priority + "\n");
        UserMessageConfigInfo userMsgConfigInfo = DefaultMsgDAO.getUserMessageConfigInfoByUserId(ctx, userId);
        //用户没有配置过属性,则默认都开启
        logger.info("---mobile---AppMsgUtil--userMsgConfigInfo= " + userMsgConfigInfo + "\n");
        // A user with no stored setting gets value 7 for both settings, which the switches below
        // decode as all three channels.
        if (userMsgConfigInfo == null) {
            userMsgConfigInfo = new UserMessageConfigInfo();
            userMsgConfigInfo.setReceiveCommon(7);
            userMsgConfigInfo.setReceiveImportant(7);
        }
        // Messages at or above PRIORITY_HIGH are checked against the receiver's setting for
        // important messages, and all others against the setting for common ones. Both switches
        // use the same bit layout as the channel configuration: 1 e-mail, 2 RTX, 4 SMS, with any
        // value outside 1 to 7 blocking all channels.
        boolean canUserReceiveEmailMsg = true;
        boolean canUserReceiveRTXMsg = true;
        boolean canUserReceiveMoMsg = true;
        //普通人员接收个人的Email,短信设置
        if (priority >= MessageConstant.PRIORITY_HIGH) {
            logger.info("---mobile---AppMsgUtil--getReceiveImportant--" + userMsgConfigInfo.getReceiveImportant());
            //重要
            switch (userMsgConfigInfo.getReceiveImportant()) {

                case 1:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = false;
                    break;
                case 2:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = false;
                    break;
                case 3:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = false;
                    break;
                case 4:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = true;
                    break;
                case 5:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = true;
                    break;
                case 6:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = true;
                    break;
                case 7:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = true;
                    break;
                default:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = false;
            }
        } else {
            //一般和普通
            logger.info("---mobile---AppMsgUtil--getReceiveCommon--" + userMsgConfigInfo.getReceiveCommon());
            switch (userMsgConfigInfo.getReceiveCommon()) {
                case 1:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = false;
                    break;
                case 2:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = false;
                    break;
                case 3:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = false;
                    break;
                case 4:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = true;
                    break;
                case 5:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = true;
                    break;
                case 6:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = true;
                    break;
                case 7:
                    canUserReceiveEmailMsg = true;
                    canUserReceiveRTXMsg = true;
                    canUserReceiveMoMsg = true;
                    break;
                default:
                    canUserReceiveEmailMsg = false;
                    canUserReceiveRTXMsg = false;
                    canUserReceiveMoMsg = false;
            }
        }
        // Only the ID is set on this UserInfo; it serves as the receiver reference on both address
        // records.
        UserInfo userInfo = new UserInfo();
        userInfo.setId(BOSUuid.read(userId));
        // When an orgId header is present, its organization is loaded to get the control unit,
        // which is then set on the address and on the message entry. Without the header, or
        // without a found organization, no control unit is set.
        String orgId = msg.getStringHeader("orgId") != null ? msg.getStringHeader("orgId") : "";
        logger.info("---mobile---AppMsgUtil--orgId= " + orgId + "\n");
        FullOrgUnitInfo fullOrgUnitInfo = null;
        CtrlUnitInfo ctrlUnitInfo = null;
        if (!StringUtils.isEmpty(orgId)) {
            fullOrgUnitInfo = FullOrgUnitFactory.getLocalInstance(ctx).getFullOrgUnitInfo(new ObjectUuidPK(BOSUuid.read(orgId)));
            logger.info("---mobile---AppMsgUtil--fullOrgUnitInfo= " + fullOrgUnitInfo + "\n");
            if (fullOrgUnitInfo != null) {
                ctrlUnitInfo = fullOrgUnitInfo.getCU();
                logger.info("---mobile---AppMsgUtil--ctrlUnitInfo= " + ctrlUnitInfo + "\n");

            }
        }

        logger.info("---mobile---AppMsgUtil--isSMSEnable= " + isSMSEnable + " canUserReceiveMoMsg= " + canUserReceiveMoMsg + " Cell= " + personInfo.getCell() + " title= " + title + "\n");
        // Each SMS entry is addressed to the business user and the person's cell number, with the
        // number type derived from that number; like the e-mail, it needs the number and a text.
        if (isSMSEnable && canUserReceiveMoMsg && !StringUtils.isEmpty(personInfo.getCell()) && (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(content.toString()))) {
            SendMobileMessageInfo sendMoMsgInfo = new SendMobileMessageInfo();
            MobileMessageAddressInfo addressInfo = new MobileMessageAddressInfo();
            addressInfo.setReceiveBizUser(userInfo);
            String cellNumber = personInfo.getCell();
            addressInfo.setReceiveMobileNumber(cellNumber);
            // The number type stored with the address is derived from the cell number itself
            // through MobileUtil.
            addressInfo.setReceiveCellNumberType(CellphoneNumberTypeEnum.getEnum(MobileUtil.getCellphoneNumberType(cellNumber)));
            //could null
            if (!StringUtils.isEmpty(orgId)) {
                addressInfo.setSendOrgId(orgId);
                if (ctrlUnitInfo != null) {
                    addressInfo.setCU(ctrlUnitInfo);
                    sendMoMsgInfo.setCU(ctrlUnitInfo);
                }
            }
            sendMoMsgInfo.setAddress(addressInfo);
            // The SMS entry keeps only two levels: HIGHT for priority at or above PRIORITY_HIGH
            // and COMMON otherwise, so low-priority messages are stored as COMMON.
            if (priority >= MessageConstant.PRIORITY_HIGH) {
                sendMoMsgInfo.setPriority(PriorityEnum.HIGHT);
            } else {
                sendMoMsgInfo.setPriority(PriorityEnum.COMMON);
            }
            logger.info("---mobile---AppMsgUtil--type= " + msg.getIntHeader("type") + "\n");
            // Title and body are copied for the SMS, so the reply hints appended below stay out of
            // content, from which the e-mail is built afterwards.
            String smsTitle = title;
            StringBuffer smsContent = new StringBuffer(content);
            // Reply hints are added only to TASK_INFO messages, and only when the
            // DisableSMSApprove parameter is not true.
            if (msg.getIntHeader("type") == MessageConstant.TASK_INFO) {
                if (!AppMsgUtil.disableSMSApprove(ctx)) {
                    logger.info("---mobile---AppMsgUtil--.....");
                    String decision = null;
                    // The workflow engine is asked for the assignment's decision list. A
                    // WfException is logged, and the code then carries on as if there were no
                    // list.
                    if (!StringUtils.isEmpty(assignmentId)) {

                        try {
                            IEnactmentService service = new EnactmentServiceProxy(ctx);
                            decision = service.getMultiApproveDecision(assignmentId);
                            logger.info("---mobile---decision--" + decision);
                        } catch (WfException e) {
                            logger.error("getMultiApproveDecision throws WfException!", e);
                        }
                    }
                    // With a decision list, the hint lists its numbered options as built by
                    // constructMessage; without one, a fixed hint offering 1 and 2 is appended to
                    // both title and body.
                    if (!StringUtils.isEmpty(decision)) {
                        String tips = constructMessage(decision);
                        smsTitle += "，直接回复数字：" + tips;
                        // The hint is added to the SMS title and content only; the email branch
                        // below keeps the message's own title and content.
                        smsContent.append("，直接回复数字：").append(tips);
                    } else {
                        String tip = "，直接回复数字：1:同意;2:不同意";
                        smsTitle += tip;
                        smsContent.append(tip);
                    }
                }
            }
            // The assignment ID and the revertible flag are stored on the SMS whatever the message
            // type.
            sendMoMsgInfo.setContent(smsContent.toString());
            sendMoMsgInfo.setTitle(smsTitle);
            sendMoMsgInfo.setAssignID(assignmentId);
            sendMoMsgInfo.setRevertible(isRevertible);
            sendMoMsgs.add(sendMoMsgInfo);
        }

        //Email

        if (isEmailEnable && canUserReceiveEmailMsg && !StringUtils.isEmpty(personInfo.getEmail()) && (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(content.toString()))) {
            // The e-mail entry passes the same gates as the SMS, using the person's e-mail address
            // and the receiver's e-mail setting.
            EmailSendMessageInfo emailSendMsgInfo = new EmailSendMessageInfo();
            EmailAddressInfo addressInfo = new EmailAddressInfo();
            addressInfo.setReceiveBizUser(userInfo);
            addressInfo.setTo(personInfo.getEmail());
            //could null
            if (!StringUtils.isEmpty(orgId)) {
                addressInfo.setSendOrgId(orgId);
                if (ctrlUnitInfo != null) {
                    addressInfo.setCU(ctrlUnitInfo);
                    emailSendMsgInfo.setCU(ctrlUnitInfo);
                }
            }

            emailSendMsgInfo.setAddress(addressInfo);
            // As with the SMS, only HIGHT or COMMON is stored.
            if (priority >= MessageConstant.PRIORITY_HIGH) {
                emailSendMsgInfo.setPriority(PriorityEnum.HIGHT);
            } else {
                emailSendMsgInfo.setPriority(PriorityEnum.COMMON);
            }
            boolean isRevertibleEmail = isRevertible;
            // For TASK_INFO messages, the PortalInfo configuration decides e-mail approval: the
            // e-mail stays revertible only when isAllowEMailAudit is "true", and appendOtherNotice
            // then writes into content itself. This runs after the SMS entry took its own copy, so
            // the SMS never carries the notice. Without a PortalInfo item, the message-type flag
            // is kept and no notice is appended.
            if (msg.getIntHeader("type") == MessageConstant.TASK_INFO) {
                //是否允许邮件审批
                Configuration bosConfig = Configuration.getInstance();
                ConfigurationItem portalInfo = bosConfig.getConfigItem("PortalInfo");
                if (portalInfo != null) {
                    String isAllowEMailAudit = portalInfo.getProperty("isAllowEMailAudit");
                    if (isAllowEMailAudit == null || !isAllowEMailAudit.trim().equalsIgnoreCase("true")) {
                        isRevertibleEmail = false;
                    }

                    // 增加EAS地址作为辅助
                    appendOtherNotice(ctx.getLocale(), content, portalInfo);
                }
            }
            // Bodies of up to 2000 characters go into the normal content field; a 2001-character
            // body, for example, is stored as long content instead.
            if (content.length() <= 2000) {
                emailSendMsgInfo.setContent(content.toString());
            } else {
                emailSendMsgInfo.setLongContent(content.toString());
            }

            emailSendMsgInfo.setTitle(title);
            emailSendMsgInfo.setRevertible(isRevertibleEmail);
            emailSendMsgInfo.setAssignID(assignmentId);
            // Each e-mail entry is marked HTML, which matters for the anchor markup that
            // appendOtherNotice may add.
            emailSendMsgInfo.setMimeType(MimeTypeEnum.HTML);
            sendEmailMsgs.add(emailSendMsgInfo);
        }
    }

    /**
     * True when the DisableSMSApprove parameter is true, in which case task SMS messages get no
     * reply hints.
     */
    public static boolean disableSMSApprove(Context ctx) throws BOSException {
        return paramValueIsTrue("DisableSMSApprove", ctx);
    }

    /**
     * Reads the parameter with a null organization argument. An empty name gives false without a
     * lookup, any lookup failure is wrapped in BOSException, and only the value "true" in any case
     * counts as true, so a missing parameter is false.
     */
    public static boolean paramValueIsTrue(String param, Context ctx) throws BOSException {
        if (StringUtils.isEmpty(param)) {
            return false;
        }
        String result = null;

        try {
            result = ParamManager.getParamValue(ctx, null, param);
        } catch (Exception e) {
            throw new BOSException(e);
        }
        if (result != null && result.equalsIgnoreCase("true"))
            return true;
        else
            return false;

    }

    /**
     * 把流程的多审批决策串（以":"分隔，每项以";"分隔为编号、说明、类型）组装成短信回复提示
     *
     * @param decisions
     * @return
     */
    public static String constructMessage(String decisions) {
        String[] items = StringUtils.split(decisions, ":");
        StringBuffer sb = new StringBuffer();
        // Each item yields up to two options, whose reply code is 1 or 2 followed by the item's
        // number. For example, "0;A;全部" gives "10：同意，A；20：不同意，A", and a following "1;B;不同意" adds
        // "；21：不同意，B". Items with fewer than three fields, or another type, add nothing.
        for (int i = 0; i < items.length; i++) {
            String[] item = StringUtils.split(items[i], ";");
            if (item.length >= 3) {
                if ("同意".equals(item[2]) || "全部".equals(item[2])) {
                    if (sb.length() > 0) {
                        sb.append("；");
                    }
                    sb.append("1");
                    sb.append(item[0]).append("：同意，").append(item[1]);
                }
                if ("不同意".equals(item[2]) || "全部".equals(item[2])) {
                    if (sb.length() > 0) {
                        sb.append("；");
                    }
                    sb.append("2");
                    sb.append(item[0]).append("：不同意，").append(item[1]);
                }

            }
        }
        return sb.toString();
    }

    /**
     * Appends to content in place. Only an explicit "false" in isAppendOtherNotice stops it, so a
     * missing property counts as enabled. Nothing is appended unless isAllowEMailAudit is "true".
     */
    public static void appendOtherNotice(Locale locale, StringBuffer content, ConfigurationItem portalInfo) {

        String isAppend = portalInfo.getProperty("isAppendOtherNotice");
        logger.info("-----AppMsgUtil----");
        if (isAppend != null
                && isAppend.trim().equalsIgnoreCase("false")) {
            logger.info("----return----");
            return;

        }
        logger.info("-----isAppendOtherNotice=" + isAppend + "-----");
        String host = portalInfo.getProperty("host");
        String port = portalInfo.getProperty("port");
        String contextRoot = portalInfo.getProperty("contextroot");
        String isAllowEMailAudit = portalInfo.getProperty("isAllowEMailAudit");
        String redirectTo = portalInfo.getProperty("rederectTo");

        if (isAllowEMailAudit != null
                && isAllowEMailAudit.trim().equalsIgnoreCase("true")) {
            content.append(ResourceBase.getString(RESOURCE
                    , "HIT_TO_EMAIL_AUDIT", locale));
            // The portal link is added only when host and port are non-blank, contextroot is
            // present and rederectTo is non-empty; otherwise only the first localized text is
            // appended.
            if (host != null
                    && port != null
                    && host.trim().length() > 0
                    && port.trim().length() > 0
                    && contextRoot != null
                    && redirectTo != null
                    && redirectTo.length() > 0) {

                String contentURI = "http://" + host + ":" + port + contextRoot + redirectTo;
                content.append(contentURI).append("'>").append(contentURI).append("</a>");
                content.append(ResourceBase.getString(RESOURCE, "TO_EAS_AUDIT", locale));
            }

        }
    }

    /**
     * 计算短信内容的拆分条数，每70个字一条
     *
     * @param content
     * @return
     */
    public static int countSplitNumber(String content) {
        // Empty or null content still counts as one message. Otherwise the length is divided by
        // SEND_MOMSG_CONTENT_MAXLENGTH and rounded up: with a limit of 70, 141 characters give 2
        // full parts plus a remainder of 1, so 3.
        int defaultSplitNumber = 1;
        if (StringUtils.isEmpty(content)) {
            return defaultSplitNumber;
        }
        int length = content.length();
        if (length <= MessageConstant.SEND_MOMSG_CONTENT_MAXLENGTH) {
            return defaultSplitNumber;
        }
        int splitNumber = length / MessageConstant.SEND_MOMSG_CONTENT_MAXLENGTH;
        if (length % MessageConstant.SEND_MOMSG_CONTENT_MAXLENGTH > 0) {
            splitNumber++;
        }
        return splitNumber;
    }


    /**
     * 取上行短信最大编号
     *
     * @param ctx
     * @return
     * @throws BOSException
     */
    public static String getMaxMsgIdInGateway(Context ctx) throws BOSException {
        // Takes the gateway ID of the most recently created SMS that was sent and is revertible,
        // ordered by creation time rather than by the ID value. Returns null when no such row
        // exists.
        final String sendIndexSql = "SELECT TOP 1 FMsgIdInGateway FROM T_MO_SendMoMsg " +
                "WHERE FRevertible=1 AND FSent=1 ORDER BY FCreateTime DESC";
        IRowSet sendIndexRows = DbUtil.executeQuery(ctx, sendIndexSql);
        try {
            if (sendIndexRows.next()) {
                String sendIndex = sendIndexRows.getString(1);
                logger.info("AppMsgUtil-getMaxMsgIdInGateway return:" + sendIndex);
                return sendIndex;
            }
        } catch (SQLException e) {
            logger.error("AppMsgUtil-getMaxMsgIdInGateway error:" + e.getMessage());
            throw new BOSException(e);
        }
        logger.info("AppMsgUtil-getMaxMsgIdInGateway return null");
        return null;
    }

    /**
     * 根据上行的MsgIdInGateway取发送消息的FMsgID
     *
     * @param msgIdInGateway
     * @return
     * @throws BOSException
     */
    public static String getMsgId4ReceiveMsg(Context ctx, String msgIdInGateway) throws BOSException {
        // When several sent rows share the gateway ID, the newest by FCreateTime wins; null when
        // none match.
        final String msgIdSql = "SELECT TOP 1 FMsgID FROM T_MO_SendMoMsg WHERE FMsgIdInGateway=? AND FSent=1 ORDER BY FCreateTime DESC";
        IRowSet msgIdSqlRows = DbUtil.executeQuery(ctx, msgIdSql, new Object[]{msgIdInGateway});
        try {
            if (msgIdSqlRows.next()) {
                String msgId = msgIdSqlRows.getString(1);
                logger.info("AppMsgUtil-getMsgId4ReceiveMsg return:" + msgId);
                return msgId;
            }
        } catch (SQLException e) {
            logger.error("getMsgId4ReceiveMsg error:" + e.getMessage());
            throw new BOSException(e);
        }
        logger.info("AppMsgUtil-getMsgId4ReceiveMsg return null");
        return null;
    }

    /**
     * Prints constructMessage's output for an empty decision string and for a four-item sample,
     * one line each.
     */
    public static void main(String[] args) {
        String decision = "";
        String msg = constructMessage(decision);
        System.out.println(msg);

        decision = "0;无;全部;:1;打回修改;不同意;:2;中止申请;不同意;:3;申请者决定;不同意;";
        msg = constructMessage(decision);
        System.out.println(msg);
    }

}
