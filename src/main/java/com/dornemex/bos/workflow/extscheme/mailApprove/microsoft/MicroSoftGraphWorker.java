package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.util.encryptalgorithm.DesCrypto;
import com.dornemex.bos.workflow.extscheme.mailApprove.mailConfig.MailConfigInfo;
import com.dornemex.bos.workflow.metas.MailApproveAgentFactory;
import com.dornemex.bos.workflow.metas.MailApproveAgentInfo;
import com.dornemex.bos.workflow.metas.MailApproveState;
import com.dornemex.eas.base.multiapprove.ApproveResult;
import com.dornemex.eas.base.multiapprove.InputType;
import com.dornemex.eas.base.multiapprove.MultiApproveFactory;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.eas.base.multiapprove.MultiApproveStatusEnum;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.util.StringUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MicroSoftGraphWorker implements Runnable {

    protected final static Logger logger = Logger
            .getLogger(MicroSoftGraphWorker.class);

    private int interval = 1;// MINUTES
    private int count = 0;
    private DesCrypto des = new DesCrypto();
    private Context ctx;
    private EmailApproveConfig config = null;
    private MSToken msToken = new MSToken();
    private boolean stop = false;

    public MicroSoftGraphWorker(Context ctx) {
        this.ctx = new Context(ctx.getCaller(), ctx.getSolution(),
                ctx.getAIS(), ctx.getLocale());
    }

    public void initConfig() throws Exception {
        if (config == null) {
            String sql = "select FRENTERID,FAPPID,FSECRET,FMAILADDR,flastMailReceiveTime from t_wfr_mailconf where fkey = 'approve'";
            List list = null;
            try {
                list = SQL.executeQuery(this.ctx, sql);
            } catch (BOSException e) {
                this.logger.error("query t_wfr_mailconf error", e);
            }
            if (list != null && list.size() != 0) {
                // first record
                String tenantId = (String) ((Map) list.get(0)).get("frenterid");
                String clientId = (String) ((Map) list.get(0)).get("fappid");
                String secret = (String) ((Map) list.get(0)).get("fsecret");
                if (secret != null && !"".equals(secret)) {
                    secret = MailConfigInfo.decrypt(secret);
                }

                String mailAddr = (String) ((Map) list.get(0))
                        .get("fmailaddr");
                if (mailAddr != null && !"".equals(mailAddr)) {
                    mailAddr = MailConfigInfo.decrypt(mailAddr);
                }

                String ts = (String) ((Map) list.get(0))
                        .get("flastmailreceivetime");
                this.config = new EmailApproveConfig(tenantId, clientId,
                        secret, mailAddr);
                this.config.setLastMailReceiveTime(ts);
            }

            else {
                logger.info("MicroSoftGraphWorker load t_wfr_mailconf, no config");
                return;
            }
        }
    }

    public void initToken() throws IOException {
        if (this.msToken.isExpire()) {
            String url = new StringBuilder()
                    .append("https://login.microsoftonline.com/")
                    .append(this.config.getTenantId())
                    .append("/oauth2/v2.0/token").toString();
            JSONObject data = new JSONObject();
            data.put("client_id", this.config.getClientId());
            data.put("client_secret", this.config.getSecret());
            data.put("scope", "https://graph.microsoft.com/.default");
            data.put("grant_type", "client_credentials");
            String result = H.postJob(url, data);
            this.msToken = JSON.parseObject(result, MSToken.class);
        }
    }

    public void work() {
        try {
            initConfig();
            if (this.config == null) {
                if (this.count++ == 60) {
                    this.stop = true;
                    logger
                            .info("after 60min wait,MicroSoftGraphWorker stop cause mailconf is null");
                }
                return;
            }

            initToken();

            JSONArray mails = new JSONArray();
            listData(mails, null);

            if (mails.size() == 0) {
                return;
            }

            List<ApproveMail> approveMails = toApproveMails(mails);
            parseAndProcess(approveMails);
            updateLastReceiveTime(this.ctx);
        } catch (Throwable e) {
            logger.error("MicroSoftGraphWorker work error", e);
        }
    }

    private void count() {
        if (this.count < 100) {
            this.interval = (this.count % 5 + 1);
            this.count += 1;
        } else {
            this.count = 0;
        }
    }

    private void updateLastReceiveTime(Context ctx) throws BOSException {
        String sql = "update t_wfr_mailconf set flastMailReceiveTime = ? where fkey = 'approve'";
        SQL.executeUpdate(ctx, sql, new int[] { Types.VARCHAR },
                new Object[] { this.config.getLastMailReceiveTime() });
    }

    private List<ApproveMail> toApproveMails(JSONArray mails)
            throws IOException {
        List<ApproveMail> approveMails = new ArrayList();
        for (int i = 0; i < mails.size(); i++) {

            JSONObject jo = mails.getJSONObject(i);
            ApproveMail approveMail = new ApproveMail();
            approveMail.setSubject(jo.getString("subject"));
            approveMail.setContent(jo.getJSONObject("body").getString(
                    "content"));
            approveMail.setSender(jo.getJSONObject("from").getJSONObject(
                    "emailAddress").getString("address"));

            if (jo.getBoolean("hasAttachments")) {
                String id = jo.getString("id");
                String url = new StringBuilder()
                        .append("https://graph.microsoft.com/v1.0/users/")
                        .append(this.config.getMaillAddr()).append(
                                "/mailFolders/inbox/messages/").toString();
                url = new StringBuilder().append(url).append(id).append(
                        "/attachments").toString();

                Map<String, String> header = new HashMap();
                header.put("Authorization", this.msToken.getAccess_token());
                String result = H.GET(url, header);

                JSONArray attachments = JSON.parseObject(result).getJSONArray(
                        "value");
                approveMail.setAttachments(new ArrayList<MailAttachment>());
                for (int j = 0; j < attachments.size(); j++) {
                    JSONObject att = attachments.getJSONObject(j);
                    approveMail.getAttachments().add(
                            new MailAttachment(att.getString("name"), att
                                    .getString("contentType"), att
                                    .getBytes("contentBytes")));
                }
            }

            approveMails.add(approveMail);
            if (i == mails.size() - 1) {
                String nextQueryTime = getNextQueryTime(jo
                        .getString("receivedDateTime"));
                config.setLastMailReceiveTime(nextQueryTime);
            }
        }
        return approveMails;
    }

    public void parseAndProcess(List<ApproveMail> approveMails)
            throws Exception {
        for (ApproveMail approveMail : approveMails) {
            String html = approveMail.getContent();

            if ((!html.contains("Approve:[[NID]]"))
                    && (!html.contains("Reject:[[NID]]"))) {
                continue;
            }
            try {
                Document doc = Jsoup.parse(html);
                String text = doc.getElementsByTag("body").html();
                text = text.replaceAll("&nbsp;", "{{nbsp}}");
                doc = Jsoup.parse(text);
                text = doc.getElementsByTag("body").text();
                if (!text.contains("[[NID]]"))
                    continue;
                String warn = "CAUTION: External Message! Beware of scam or virus! \u5916\u90e8\u90ae\u4ef6\uff0c\u8c28\u9632\u8bc8\u9a97\u6216\u75c5\u6bd2";
                text = text.replaceFirst(warn, "");
                String[] textArray = text.split("------please type your comments above this line------");
                String[] texts = textArray[0].split(" ");
                String approveOpinion = "";
                for (String s : texts) {
                    if (approveOpinion.length() > 0) {
                        approveOpinion = new StringBuilder().append(
                                approveOpinion).append("\n").toString();
                    }
                    approveOpinion = new StringBuilder().append(approveOpinion)
                            .append(s.replaceAll("\\{\\{nbsp\\}\\}", " "))
                            .toString();
                }

                textArray = text.split("----Do not edit below this line----");
                String nidStr = textArray[textArray.length - 1];
                String[] nidStrArray = nidStr.split(":");
                int index = 0;
                for (int i = 0; i < nidStrArray.length; i++) {
                    if (nidStrArray[i].equals("[[NID]]")) {
                        index = i;
                        break;
                    }
                }
                ApproveNidInfo nid = new ApproveNidInfo(this.des.decrypt(null,
                        nidStrArray[(index + 1)]));

                if (!nid.getDc().equals(this.ctx.getAIS())) {
                    continue;
                }

                ObjectUuidPK pk = new ObjectUuidPK(nid.getFid());
                MailApproveAgentInfo agentInfo = MailApproveAgentFactory
                        .getLocalInstance(this.ctx).getValue(pk);

                if (agentInfo.getState() == MailApproveState.DO_MAIL_APPROVE) {
                    this.logger.warn(new StringBuilder().append(
                            "subject mail\uff1a[").append(approveMail.getSubject())
                            .append("] has been approved,return").toString());
                    continue;
                }

                String sql = "select 1 from t_wfr_assign where FASSIGNID =? and FSTATE = 1";
                List list = SQL.executeQuery(this.ctx, sql, new int[] { Types.VARCHAR },
                        new Object[] { agentInfo.getAssignid() });

                if (list.size() == 0) {
                    agentInfo.setState(MailApproveState.ASSIGN_CANCELD);
                }

                else {
                    agentInfo.setRawmail(html);
                    agentInfo.setReceivermail(approveMail.getSenderEmail());
                    agentInfo
                            .setState(MailApproveState.READ_APPROVE_MAIL);

                    if (!agentInfo.getSendmail().equalsIgnoreCase(
                            approveMail.getSenderEmail())) {
                        agentInfo
                                .setState(MailApproveState.SR_NOT_EQUAL);
                        MailApproveAgentFactory.getLocalInstance(this.ctx)
                                .update(pk, agentInfo);
                        continue;
                    }
                    MultiApproveInfo multiApproveInfo = generateApproveInfo(
                            nid, approveOpinion);

                    try {
                        Context submitCtx = new Context(new ObjectUuidPK(nid
                                .getUserId()), this.ctx.getSolution(), this.ctx
                                .getAIS(), this.ctx.getLocale());
                        MultiApproveFactory.getLocalInstance(submitCtx)
                                .submit(multiApproveInfo);

                        agentInfo
                                .setState(MailApproveState.DO_MAIL_APPROVE);

                        if (approveMail.getAttachments() != null)
                            new AttachmentWorker(submitCtx, nid, approveMail
                                    .getAttachments()).work();
                    } catch (Exception e) {
                        agentInfo
                                .setState(MailApproveState.MAIL_APPROVE_ERROR);
                        String errorInfo = new StringBuilder().append(
                                "ERROR_TIME:").append(
                                new Timestamp(System.currentTimeMillis()))
                                .append("\n\r").toString();
                        errorInfo = new StringBuilder().append(errorInfo)
                                .append(StringUtils.stackToString(e))
                                .toString();
                        agentInfo.setErrorInfo(errorInfo);
                    }
                }
                MailApproveAgentFactory.getLocalInstance(this.ctx).update(pk,
                        agentInfo);
            } catch (Throwable t) {
                this.logger.error(new StringBuilder().append(
                        "parse email error:").append(html).toString(), t);
            }
        }
    }

    private String getNextQueryTime(String receivedDateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(formatter.parse(receivedDateTime));
        } catch (Exception e) {
        }
        long timestampMillis = calendar.getTimeInMillis();
        timestampMillis += 1000L;

        Date date = new Date(timestampMillis);

        return formatter.format(date);
    }

    private MultiApproveInfo generateApproveInfo(ApproveNidInfo nid,
            String opinion) throws EASBizException, BOSException {
        MultiApproveInfo info = new MultiApproveInfo();
        info.setAssignment(nid.getAssignId());
        info.setBillId(BOSUuid.read(nid.getBillId()));
        info
                .setExtendedProperty("businuessObjectId", nid
                        .getBillId());
        info.setExtendedProperty("assignmentID", nid
                .getAssignId());
        info.setExtendedProperty("isAddNew", "isAddNew");

        info.setIsMailNotifyNext(false);
        info.setIsMobelNotifyNext(false);
        info.setOpinion(opinion, new Locale("L1"));
        info.setOpinion(opinion, new Locale("L2"));
        info.setOpinion(opinion, new Locale("L3"));

        info.setIsPass(ApproveResult
                .getEnum(nid.getApproveResult()));
        info.setHandlerOpinion(Integer
                .parseInt(nid.getHandlerOpinion()));
        info.setHandlerContent(nid.getHandlerContent());
        info.setStatus(MultiApproveStatusEnum.SUBMIT);

        ObjectUuidPK pk = new ObjectUuidPK(nid.getUserId());
        UserInfo user = UserFactory.getLocalInstance(this.ctx)
                .getUserInfo(pk);
        info.setCreator(user);
        info.setLastUpdateUser(user);
        info
                .setInputType(InputType.EMAIL);
        return info;
    }

    private String getUTCTime() {
        String utcTime = null;
        if (StringUtils.isEmpty(this.config.getLastMailReceiveTime())) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            utcTime = sdf.format(Calendar.getInstance().getTime());
            utcTime = new StringBuilder().append(utcTime)
                    .append("T00:00:00Z").toString();
        } else {
            utcTime = this.config.getLastMailReceiveTime();
        }

        if (!utcTime.endsWith("Z")) {
            utcTime = new StringBuilder().append(utcTime).append("Z").toString();
        }

        return utcTime;
    }

    private void listData(JSONArray values, String url) throws IOException {
        if (url == null) {
            url = new StringBuilder()
                    .append("https://graph.microsoft.com/v1.0/users/").append(
                            this.config.getMaillAddr()).append(
                            "/mailFolders/inbox/messages").toString();
            MSParamsBuilder builder = new MSParamsBuilder();
            String params = builder
                    .select(
                            "from,isRead,receivedDateTime,subject,body,attachments,hasAttachments")
                    .filter(new StringBuilder().append(
                            "receivedDateTime gt ").append(getUTCTime())
                            .toString()).orderBy(
                            "receivedDateTime ASC").build();
            url = new StringBuilder().append(url).append("?").append(params)
                    .toString();
        }
        Map<String, String> header = new HashMap();
        header.put("Authorization", this.msToken.getAccess_token());
        String result = H.GET(url, header);
        JSONObject jsonObject = JSON.parseObject(result);

        values.addAll(jsonObject.getJSONArray("value"));

        String nextLink = jsonObject.getString("@odata.nextLink");
        if ((nextLink != null) && (nextLink.length() > 0))
            listData(values, nextLink);
    }

    @Override
    public void run() {
        while (!this.stop) {
            work();
            try {
                Thread.sleep(this.interval * 60 * 1000L);
            } catch (Exception e) {
                this.logger.error("MicroSoftGraphWorker run error", e);
            }
        }
    }
}
