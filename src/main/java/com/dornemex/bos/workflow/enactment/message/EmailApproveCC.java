/*
 * Builds the HTML body of a copy-recipient mail for a workflow activity from a mail-page layout
 * stored as JSON for the activity's process definition. buildCCMail parses the first matching
 * layout into a MailApproveHtmlDTO and drops its button and URL areas. It resolves variables in
 * the text areas and keeps only the digest and entry fields that checkIfDisplay allows for the
 * process data. It then loads the first bill with just those fields and fills their values through
 * the recursive path reader val and the formatter prepareVal. Approval history for the process
 * instance and its parent and child instances is attached last, and the DTO is rendered; the
 * method returns null when the definition has no layout.
 */
package com.dornemex.bos.workflow.enactment.message;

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
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailApproveHtmlDTO;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailDigestField;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailEntriesArea;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailEntriesField;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailHisApprove;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailTextArea;
import com.dornemex.bos.workflow.metas.MailApprovePageCollection;
import com.dornemex.bos.workflow.metas.MailApprovePageFactory;
import com.dornemex.bos.workflow.metas.MailApprovePageInfo;
import com.dornemex.bos.workflow.monitor.WfUtil;
import com.dornemex.bos.workflow.thirdInvoke.ApprovalRecordInfo;
import com.dornemex.bos.workflow.thirdInvoke.WfInvokeTool;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *  审核邮件抄送人页面生成者
 *
 */
public class EmailApproveCC
{
    /*生成抄送人邮件页面*/
    public static String buildCCMail(Context ctx, WfActivity act, String titleVal) throws BOSException, Exception
    {
        // A fresh context with a new id and locale "l2" is used for the layout query. Its locale
        // is replaced further down by the layout's own language before the bill is loaded and
        // converted to JSON, so field values follow the layout's language.
        Context newCtx = new Context(new ObjectUuidPK(),ctx.getSolution(),ctx.getAIS(),new Locale("l2"));
        WfProcess p = act.container();
        MailApprovePageCollection mCollection =
                MailApprovePageFactory.getLocalInstance(newCtx).getCollection(" where procdefId ='" + p.getDefinition().getID() + "'");
        if (mCollection.size() == 0)
            return null;

        // Only the first matching layout is used when several exist for the definition.
        MailApprovePageInfo pageInfo = mCollection.get(0);

        // titleVal replaces the stored title; the stored JSON must contain a title area or this
        // chain throws NullPointerException.
        MailApproveHtmlDTO mailDto = JSON.parseObject(pageInfo.getJsonInfo(),MailApproveHtmlDTO.class);
        mailDto.getMailTitleArea().setTitleName(titleVal);
        Locale locale = new Locale(pageInfo.getLanguage());
        newCtx.setLocale(locale);
        
        mailDto.setMailBtnArea(null); //抄送人邮件不需要后面的停阅和更多
        mailDto.setMailApproveUrlArea(null);
        List<MailTextArea> textAreas = mailDto.getMailTextAreas();
        if (textAreas != null) {
            for (MailTextArea mTextArea : textAreas) {
                String content = mTextArea.getTextAreaContent();
                // Null or empty content is left untouched; any other content has workflow
                // variables resolved in the layout's locale.
                if (content != null && content.length() > 0)
                    mTextArea.setTextAreaContent(WfMessageUtil.parseMessage(content, act, locale));
            }
        }

        // With no digest area, digestTemp stays an empty list, so the filter loop runs zero times
        // and no digest values are fetched.
        List<MailDigestField> digestTemp = new ArrayList<MailDigestField>();
        if (mailDto.getMailDigestArea() != null) {
            digestTemp = mailDto.getMailDigestArea().getBillDigestFields();
        }
        //移除不显示的字段
        List<MailDigestField> digestField = new ArrayList<MailDigestField>();
        for (int i = 0; i < digestTemp.size(); i++) {
            MailDigestField mf = digestTemp.get(i);
            // A field is kept unless its display variable resolves to Boolean false in the process
            // data.
            if (checkIfDisplay(mf.getDisplayVar(), p)) {
                digestField.add(mf);
            }
        }
        if (mailDto.getMailDigestArea() != null) {
            mailDto.getMailDigestArea().setBillDigestFields(digestField);
        }

        List<MailEntriesField> allEntriesField = new ArrayList<MailEntriesField>();
        List<MailEntriesArea> entriesArea = mailDto.getMailEntriesAreas();
        if (entriesArea == null) {
            entriesArea = new ArrayList<MailEntriesArea>();
        }
        for (int i = 0; i < entriesArea.size(); i++) {
            MailEntriesArea eArea = entriesArea.get(i);
            // The entries list of each area must be non-null for the loop below.
            List<MailEntriesField> tempFields = eArea.getEntriesFieldList();
            List<MailEntriesField> newFields = new ArrayList<MailEntriesField>();
            for (MailEntriesField mailEntriesField : tempFields) {
                if (checkIfDisplay(mailEntriesField.getDisplayVar(), p)) {
                    newFields.add(mailEntriesField);
                }
            }
            eArea.setEntriesFieldList(newFields);
            // allEntriesField collects the kept fields of every area, so a single bill load can
            // select them all.
            allEntriesField.addAll(newFields);
        }

        // The bill is loaded only when at least one field survives filtering; otherwise digest
        // values and entry data lists stay as parsed from the layout.
        if (digestField.size() > 0 || allEntriesField.size() > 0) {
            //装载所有字段查询
            IObjectValue bizObj = getBizObj(newCtx, digestField, allEntriesField, p.getBizObjIds()[0]);
            String objectJson = JSONUtils.convertObjectToJson(newCtx, bizObj);
            JSONObject obj = JSON.parseObject(objectJson);
            //摘要赋值
            for (MailDigestField digest : digestField) {
                String vals = null;
                // A max_size of 1 makes val read just the first row when the path crosses a
                // collection; a path over plain objects yields a String instead of a list, and a
                // null result becomes "" in prepareVal.
                Object digestValue = val(obj, cutBillName(digest.getDigestFieldCode()), 1, pageInfo.getLanguage());
                if (digestValue instanceof List) {
                    List valueList = (List) digestValue;
                    if (valueList.size() > 0) {
                        vals = (String) valueList.get(0);
                    }
                }
                else {
                    vals = (String) digestValue;
                }
                vals = prepareVal(digest.getDigestFieldType(), vals, digest.getEnumPk(), pageInfo.getLanguage());
                digest.setDigestFieldValue(vals);
            }

            //处理分录
            final int MAX_SIZE = 500; // 最多处理500行分录
            for (int i = 0; i < entriesArea.size(); i++) {
                MailEntriesArea eArea = entriesArea.get(i);
                List<MailEntriesField> fields = eArea.getEntriesFieldList();
                List<Object[]> fieldValues = new ArrayList<Object[]>();
                boolean dataListInited = false;
                for (int j = 0; j < fields.size(); j++)
                {
                    MailEntriesField entryField = fields.get(j);                    
                    // Up to 500 rows are read per entry field. The cast and data.size() require
                    // the path to cross a collection, so that val returns a list.
                    List<String> data = (List) val(obj, cutBillName(entryField.getThCode()), MAX_SIZE, pageInfo.getLanguage());

                    // The row count is set by the first field that yields data, and each row holds
                    // one slot per field. Example: two fields each returning 3 values give 3 rows
                    // of 2 cells, with row k = {A[k], B[k]}. Later fields index these rows, so
                    // they must not return more values than that first field.
                    if (!dataListInited && data.size() > 0) {
                        for (int m = 0; m < data.size(); m++) {
                            fieldValues.add(new Object[fields.size()]); // 先初始化
                        }
                        dataListInited = true;
                    }
                    for (int k = 0; k < data.size(); k++) {
                        String val = data.get(k);
                        val = prepareVal(entryField.getDigestFieldType(), val, entryField.getEnumPK(), pageInfo.getLanguage());
                        // Cell [k][j] is row k, column j, where j is the field's position in the
                        // area.
                        fieldValues.get(k)[j] = val; // 赋值
                    }
                }
                eArea.setDataList(fieldValues);      
            } 
        }

        if (mailDto.getMailHisApproveArea() != null) {
            // History is read only when the layout has a history area.
            mailDto.getMailHisApproveArea().setApproveList(approveRecord(newCtx, p.getBizObjIds()[0]));
        }
        return MailApproveHtmlDTO.buildHtml(mailDto);
    }

    // 审批记录
    private static List<MailHisApprove> approveRecord(Context ctx, String billId) throws Exception
    {
        // The bill's process instance is widened to its parent and child instances so that their
        // approval records appear too.
        String curProcInstId = new WfUtil(ctx).getProcInstId(billId);
        HashSet<String> curProcInstIdSet = WfInvokeTool.findParentAndChild(ctx, curProcInstId);
        List<ApprovalRecordInfo> curList = WfInvokeTool.getApprovalRecord(ctx, curProcInstIdSet);
        List<MailHisApprove> mailHisApproves = new ArrayList<MailHisApprove>();
        for (ApprovalRecordInfo info : curList) {
            // The record is rewritten in place before its opinion and result are copied below.
            dealWithLocale(ctx, info);
            MailHisApprove approve = new MailHisApprove();
            approve.setApproveDefName(info.getActivityNode());
            approve.setApproveResult(info.getApproveDecisionItem());
            approve.setApproveTime(info.getApproveTime());
            approve.setApproveUser(info.getApprover());
            approve.setApproveOpinion(info.getApproveOpinion());
            // resultType is 1 for passed records and 0 otherwise.
            approve.setResultType(info.isPass() ? 1 : 0);
            mailHisApproves.add(approve);
        }
        return mailHisApproves;
    }

    /**
     * 审批意见简单多语言处理
     */
    private static void dealWithLocale(Context ctx, ApprovalRecordInfo info)
    {
        if (StringUtils.isEmpty(info.getApproveOpinion()))
            return;

        // Only when the context language is "l1" and the opinion equals this exact auto-approval
        // text are the opinion and result replaced; all other opinions pass unchanged.
        if (ctx.getLocale().getLanguage().equalsIgnoreCase("l1") && info.getApproveOpinion().equals("同意（自动审批）")) {

            info.setApproveOpinion("Approve(auto approve)");
            info.setApproveResult("Approve");
        }
    }
    
    
    //获取业务对象
    private static IObjectValue getBizObj(Context ctx, List<MailDigestField> digestFields, List<MailEntriesField> entriesFields, String billId) throws Exception
    {
        // Selectors use the field paths without their bill-name prefix, so the loaded object
        // carries only the fields the mail shows.
        SelectorItemCollection sic = new SelectorItemCollection();
        for (MailDigestField f : digestFields) {
            String code = cutBillName(f.getDigestFieldCode());
            sic.add(new SelectorItemInfo(code));
        }
        for (MailEntriesField f : entriesFields) {
            String code = cutBillName(f.getThCode());
            sic.add(new SelectorItemInfo(code));
        }
        return ScriptUtil.getBizObject(ctx, billId, sic);
    }
    
    
    /**
     * Walks a dotted path over parsed JSON, lowercasing the first letter of each segment. A
     * non-final segment on an object descends into that child; on an array it merges the children
     * of up to max_size rows into one array. The final segment gives a String for an object, a
     * list of strings for an array, and null when a step lands on anything else. Example:
     * "entrys.material.name" on {entrys:[{material:{name:"a"}},{material:{name:"b"}}]} yields
     * [{name:"a"},{name:"b"}] at the middle step and ["a","b"] at the end.
     */
    private static Object val(Object json,String keys, int max_size,String lang)
    {
        String[] keysArray = keys.split("\\.");
        for (int i = 0; i < keysArray.length; i++) {
            if (i == keysArray.length - 1) {
                if (json instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) json;
                    List<String> values = new ArrayList<String>();
                    int _max_size = max_size;
                    if (jsonArray.size() == 0)
                        return values;
                    // With max_size 1 only row 0 is read, and a Map value (localized text) is
                    // reduced to its entry for lang. Larger sizes use getString, which leaves
                    // localized text as JSON for prepareVal to resolve.
                    if (_max_size == 1) {
                        JSONObject jo = (JSONObject) jsonArray.get(0);
                            if (jo == null)
                                values.add("");
                            else {
                                Object v = jo.get(prepareKey(keysArray[i]));
                                if (v instanceof Map) {
                                    Object localized = ((Map) v).get(lang);
                                    //值必须按照locale获取
                                    values.add(localized == null ? "" : String.valueOf(localized));
                                } else {
                                    values.add(v == null ? "" : String.valueOf(v));
                                }
                            }
                        return values;
                    }
                    // Clamps the row count so that, for example, 3 rows with max_size 500 read
                    // exactly 3 rows.
                    if (jsonArray.size() < _max_size)
                        _max_size = jsonArray.size();
                    for (int r = 0; r < _max_size; r++) {
                        JSONObject jo = (JSONObject) jsonArray.get(r); //JSONArray中存JSONObject
                        if (jo != null) {
                            // A null text becomes an empty string so the row still keeps a slot. A
                            // null row (a missing object on the way) keeps its slot too.
                            String v = jo.getString(prepareKey(keysArray[i]));
                            if (v != null) {
                                values.add(jo.getString(prepareKey(keysArray[i])));
                            } else
                                values.add("");
                        } else
                            values.add("");
                    }
                    return values;
                } else if (json instanceof JSONObject) {
                    // A final segment on an object returns a single String, not a list.
                    return ((JSONObject) json).getString(prepareKey(keysArray[i]));
                }
            } else {
                String exp;
                if (json instanceof JSONObject) {
                    Object obj = ((JSONObject) json).get(prepareKey(keysArray[i]));
                    exp = rebuildExp(i, keysArray);
                    return val(obj, exp, max_size,lang);
                } else if (json instanceof JSONArray) {
                    JSONArray nextLevelRows = new JSONArray();
                    int _max_size = max_size;
                    JSONArray jsonArray = (JSONArray) json;
                    // Rows past max_size are dropped at every level; max_size itself is passed down,
                    // so the rows of each row are read up to it.
                    if (jsonArray.size() < _max_size)
                        _max_size = jsonArray.size();
                    for (int r = 0; r < _max_size; r++) {
                        // A row that is itself an array is spliced in whole without reading the
                        // current key from it.
                        if (jsonArray.get(r) instanceof JSONArray)
                            nextLevelRows.addAll((JSONArray) jsonArray.get(r));
                        else {
                            JSONObject jo = (JSONObject) jsonArray.get(r); //JSONArray中存JSONObject
                            if (jo == null)
                                continue;
                            Object obj = jo.get(prepareKey(keysArray[i]));
                            if (obj instanceof JSONArray)
                                nextLevelRows.addAll((JSONArray) obj);
                            else {
                                // A non-array child is added as one row; a missing child adds a
                                // null row, which the final step turns into "".
                                nextLevelRows.add((JSONObject) obj);
                            }
                        }
                    }
                    exp = rebuildExp(i, keysArray);
                    return val(nextLevelRows, exp, max_size,lang);
                }
            }
        }
        return null;
    }
    
    
    /**
     * Joins the segments after index i with dots. Example: i=0 on [a,b,c] gives "b.c", and the
     * last index gives "".
     */
    private static String rebuildExp(int i, String[] keysArray)
    {
        String rebuild = "";
        for (int j = i + 1; j < keysArray.length; j++) {
            if (rebuild.length() > 0)
                rebuild += ".";
            rebuild += keysArray[j];
        }
        return rebuild;
    }
    
    /**
     * Lowercases only the first character, so "Entrys" becomes "entrys"; an empty key throws.
     */
    public static String prepareKey(String key)
    {
        return key.substring(0, 1).toLowerCase() + key.substring(1);
    }

    /**
     * Drops everything up to and including the first dot, so "bill.entrys.qty" becomes
     * "entrys.qty". A path with no dot gives -1 + 1 = 0 and stays whole.
     */
    private static String cutBillName(String fieldExpr)
    {
        int i = fieldExpr.indexOf(".");
        return fieldExpr.substring(i + 1);
    }
    
    //映射摘要值、分录字段值
    private static String prepareVal(String dataType,String val,String enumPk, String language)
    {
        // Null and an empty JSON object both display as "".
        if (val == null || val.equals("{}"))
            return "";
        if (dataType != null && dataType.equalsIgnoreCase("enum"))
        {
            // An enum value arrives as a JSON object, and its "alias" entry is shown.
            Map map = JSON.parseObject(val, Map.class);
            val = (String) map.get("alias");
        }
        else if (val.startsWith("{") && (val.contains("l1") ||val.contains("l2") || val.contains("l3")))
        {
            // Text that starts with "{" and mentions a language code is treated as localized JSON
            // and reduced to the entry for the layout language, which may be null.
            val = (String) JSON.parseObject(val, Map.class).get(language);
        }
        if (val != null) {
            // A value of exactly two space-separated parts, whose first part has a hyphen after
            // position 0 and whose second part is "00:00:00", is cut to the first part, so a
            // midnight timestamp shows only its date.
            String[] varArray = val.split(" ");
            if (varArray.length == 2 && varArray[0].indexOf("-") > 0) {
                if (varArray[1].equals("00:00:00"))
                    val = varArray[0];
            }
        }
        return val;
    }
    
    // 审批动态显示不显示
    private static boolean checkIfDisplay(String displayVar, WfProcess p) throws WfException
    {
        // A blank variable, a missing value or a non-Boolean value all show the field; only
        // Boolean false hides it.
        if (displayVar == null || displayVar.trim().length() <= 0)
            return true;
        Object obj = p.getProcessContext().getDataFieldValue(displayVar);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return true;
    }
}
