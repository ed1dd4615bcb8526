/*
 * Renders the summary section of an approval mail as HTML and returns a one-entry map from the
 * section's element id to its markup. buildDigestArea picks one of two layouts. The table layout
 * splits visible fields into rows of colCount cells under an optional title row. The flex div
 * layout is built with Jsoup and inserts field divs after the title div. Both fill {{...}}
 * placeholders by string replacement, HTML-escape the title, names and values, and swap
 * placeholder ids for real ids only at the end; the table path writes a derived column count back
 * into the area.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MailDigestArea {

    /**
     * Used only to log a failed column-count parse in the table layout.
     */
    private static Logger logger = Logger.getLogger(MailDigestArea.class);

    /**
     * Div-layout skeleton; its placeholder ids stay literal while Jsoup looks elements up by them,
     * and they are renamed only after serialization.
     */
    private static final String digestHtml = "<div id=\"{{billDigestArea}}\" class=\"subArea\" style=\"display: flex ;flex-wrap: wrap\">\n" +
            "    <div id = \"{{digestTitle}}\"  class=\"c_titleDiv\" style=\"flex-basis: 100%\">\n" +
            "        <span style=\"color: #5582F3;\">|</span>\n" +
            "        <span id = \"{{digestTitleContent}}\" style=\"margin-bottom:0;\">{{billDigestTitle}}</span>\n" +
            "    </div>\n" +
            "</div>";

    /**
     * One field row for the div layout, made of a right-aligned label, a colon and the value; the
     * field's own style may replace its whole style attribute.
     */
    private static final String digestFieldHtml = "<div id = \"{{digestField}}\" class=\"c_fieldDiv\"><span style = \"flex-basis: 85px;text-align: right\">{{digestFieldName}}</span><span style = \"flex-basis: 20px;text-align: center\">:</span><span style = \"flex-basis: 85%;\">{{digestFieldValue}}</span></div>";

    /**
     * Table-layout title row followed by the {{tdHtml}} slot where the field rows go.
     */
    private static final String digestTableHtml = "   <tr id=\"{{billDigestArea}}\">\n" +
            "    <td colspan=\"{{td_col_count_}}\">\n" +
            "     <span style=\"color: #5582F3;font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;\">|</span>\n" +
            "     <span id = \"{{digestTitleContent}}\" style=\"{{digest_titleContentStyle_}}\">{{billDigestTitle}}</span>\n" +
            "    </td>\n" +
            "   </tr>\n {{tdHtml}}";

    /**
     * One table cell per field, with name and value in a single span whose style comes from the
     * field or a default.
     */
    private static final String digestTableFieldHtml = "<td id = \"{{digestField}}\" colspan=\"1\"><span style=\"{{digestFieldStyle_}}\">{{digestFieldName}} : {{digestFieldValue}}</span></td>\n";

    /**
     * Element id of the section and key of the returned map; null or empty falls back to
     * billDigestArea.
     */
    private String divId;

    private String title;

    /**
     * Replaces the title div's style, in the div layout only.
     */
    private String titleStyle;

    private String titleContentStyle;

    /**
     * Cells per table row; null or 0 makes the table builder derive it from the first field's
     * flex-basis.
     */
    private Integer colCount;

    /**
     * Fields in display order; the builders call isEmpty on it without a null check.
     */
    List<MailDigestField> billDigestFields;

    public String getTitle() {
        return title;
    }

    public MailDigestArea setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public MailDigestArea setTitleStyle(String titleStyle) {
        this.titleStyle = titleStyle;
        return this;
    }

    public List<MailDigestField> getBillDigestFields() {
        return billDigestFields;
    }

    public MailDigestArea setBillDigestFields(List<MailDigestField> billDigestFields) {
        this.billDigestFields = billDigestFields;
        return this;
    }

    public String getDivId() {
        return divId;
    }

    public MailDigestArea setDivId(String divId) {
        this.divId = divId;
        return this;
    }

    public String getTitleContentStyle() {
        return titleContentStyle;
    }

    public MailDigestArea setTitleContentStyle(String titleContentStyle) {
        this.titleContentStyle = titleContentStyle;
        return this;
    }

    public Integer getColCount() {
        return colCount;
    }

    /**
     * The table builder also calls this to store a derived count, so later builds of the same area
     * skip the parse.
     */
    public MailDigestArea setColCount(Integer colCount) {
        this.colCount = colCount;
        return this;
    }

    /**
     * A model style of exactly DIV selects the div layout; any other value, null included, gives
     * the table layout.
     */
    public static Map<String,String> buildDigestArea(MailApproveHtmlDTO mailApproveHtmlDTO){
        if("DIV".equals(mailApproveHtmlDTO.getModelStyle())){
            return buildDigestAreaWithDiv(mailApproveHtmlDTO);
        }
        return buildDigestAreaWithTable(mailApproveHtmlDTO);
    }


    /**
     * Builds the title row and the field rows as one string of tr elements; the title cell spans
     * the column count from MailApproveHtmlDTO.calColCount.
     */
    public static Map<String,String> buildDigestAreaWithTable(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailDigestArea digestArea = mailApproveHtmlDTO.getMailDigestArea();
        Map<String, String> idHtmlMap = new HashMap<>();
        String html = "   <tr id=\"{{billDigestArea}}\">\n" +
                "    <td colspan=\"{{td_col_count_}}\">\n" +
                "     <span style=\"color: #5582F3;font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;\">|</span>\n" +
                "     <span id = \"{{digestTitleContent}}\" style=\"{{digest_titleContentStyle_}}\">{{billDigestTitle}}</span>\n" +
                "    </td>\n" +
                "   </tr>\n {{tdHtml}}";
        //如果标题为空 只输出字段行
        if (StringUtils.isBlank(digestArea.getTitle())) {
            // With a blank title the title row is dropped, so the section holds only field rows
            // and the later title replacements find nothing to replace.
            html = "{{tdHtml}}";
        }
        html = html.replace("{{billDigestTitle}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(digestArea.getTitle())));
        if (digestArea.getTitleContentStyle() != null && !"".equals(digestArea.getTitleContentStyle())) {
            // Double quotes become single quotes so the value cannot close the style="..."
            // attribute it is written into.
            html = html.replace("{{digest_titleContentStyle_}}", digestArea.getTitleContentStyle().replace("\"", "\'"));
        }else{
            html = html.replace("{{digest_titleContentStyle_}}", "font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;");
        }

        List<MailDigestField> digestFields = digestArea.getBillDigestFields();
        StringBuilder digestTdStr = new StringBuilder("");
        // An empty list leaves digestTdStr empty, so {{tdHtml}} becomes an empty string.
        if(!digestFields.isEmpty()){
            Integer colCount = digestArea.getColCount();
            //先兼容之前数据 如果没有设置列数 手动算每列显示百分比获取列数
            if(colCount == null || colCount == 0){
                //每列都一样 去第一个字段就可以
                MailDigestField field = digestArea.getBillDigestFields().get(0);
                String fieldStyle = field.getFieldStyle();
                String [] split = fieldStyle == null ? new String[0] : fieldStyle.split(";");
                try{
                    for(String singleStyle : split){
                        String[] singleStyleArr = singleStyle.split(":");
                        // Only an entry whose key is exactly flex-basis, with no surrounding
                        // spaces, counts; a bare % value is skipped.
                        if(singleStyleArr.length >= 2 && "flex-basis".equals(singleStyleArr[0]) && !"%".equals(singleStyleArr[1])){
                            String percent = singleStyleArr[1].substring(0,singleStyleArr[1].length() -1);
                            // For example flex-basis:33% gives 33 and 100/33 = 3 columns; a 0%
                            // basis throws ArithmeticException and a basis over 100 gives 0, and
                            // both end in the default below.
                            colCount =  100 / Integer.parseInt(percent.trim());
                            break;
                        }
                    }

                }catch (Exception e){
                    // A non-numeric basis lands here; the error is logged and the build continues
                    // with the default.
                    logger.error("err , 邮件审批解析历史数据的列数出现异常 , procDefId = "+mailApproveHtmlDTO.getProcDefId(),e);
                }

                //解析不出列数时默认每行两列
                if(colCount == null || colCount == 0){
                    // Two cells per row when no count could be derived.
                    colCount = 2;
                }
                digestArea.setColCount(colCount);
            }


            List<MailDigestField> displayFields = new ArrayList<>();
            for (MailDigestField digestField : digestFields) {
                // Only an explicit false hides a field; null counts as shown.
                if(digestField.getOutDisplayValue() != null && !digestField.getOutDisplayValue()){
                    continue;
                }
                displayFields.add(digestField);
            }
            // Rows of colCount consecutive fields, with the remainder in the last row; for example
            // 5 fields at 2 columns give rows of 2, 2 and 1.
            List<List<MailDigestField>> partition = Lists.partition(displayFields, colCount);
            int cnt = 0;
            for (List<MailDigestField> mailDigestFields : partition) {
                digestTdStr.append("<tr>");
                for (MailDigestField digestField : mailDigestFields) {
                    // A 1-based counter running across all rows, so cell ids are digestField_1,
                    // digestField_2 and so on over visible fields only.
                    cnt ++;
                    String fieldHtml = digestTableFieldHtml;
                    fieldHtml = fieldHtml.replace("{{digestFieldName}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(digestField.getDigestFieldName())));
                    // The name and the value are HTML-escaped once.
                    fieldHtml = fieldHtml.replace("{{digestFieldValue}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(digestField.getDigestFieldValue())));

                    String fieldStyle = digestField.getFieldStyle();
                    // A field style has its quotes swapped for the attribute and padding:10px
                    // rewritten to padding-left:10px; without one, a fixed grey 12px default with
                    // the same left padding is used.
                    if (StringUtils.isNotBlank(fieldStyle)) {
                        //padding:10px 替换为 padding-left:10px
                       fieldHtml = fieldHtml.replace("{{digestFieldStyle_}}", fieldStyle.replace("\"", "\'").replace("padding:10px","padding-left:10px"));
                    }else{
                       fieldHtml = fieldHtml.replace("{{digestFieldStyle_}}", "color: #666666;font-size: 12px;font-family:'Microsoft YaHei';padding-left:10px;");
                    }
                    fieldHtml = fieldHtml.replace("{{digestField}}","digestField_"+cnt);
                    digestTdStr.append(fieldHtml);
                }

                digestTdStr.append("</tr>\n");

            }
        }

        // The title cell spans the column count computed by MailApproveHtmlDTO, not colCount.
        html = html.replace("{{td_col_count_}}",MailApproveHtmlDTO.calColCount(mailApproveHtmlDTO).toString());
        html = html.replace("{{tdHtml}}",digestTdStr.toString());
        html = html.replace("{{digestTitle}}", "digestTitle");
        html = html.replace("{{digestTitleContent}}", "digestTitleContent");
        // The section id doubles as the map key, so callers find the markup under the id it
        // carries.
        if (digestArea.getDivId() != null && !"".equals(digestArea.getDivId())) {
            html = html.replace("{{billDigestArea}}", digestArea.getDivId());
            idHtmlMap.put(digestArea.getDivId(), html);
        } else {
            html = html.replace("{{billDigestArea}}", "billDigestArea");
            idHtmlMap.put("billDigestArea", html);
        }
        return idHtmlMap;
    }

    /**
     * Div layout: parses the skeleton with Jsoup, applies the title styles, then inserts one div
     * per visible field after the title div; colCount is not used here.
     */
    public static Map<String,String> buildDigestAreaWithDiv(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailDigestArea digestArea = mailApproveHtmlDTO.getMailDigestArea();
        Map<String, String> idHtmlMap = new HashMap<>();
        String html = digestHtml;
        html = html.replace("{{billDigestTitle}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(digestArea.getTitle())));
        Document digestDoc = Jsoup.parse(html);

        // The lookup uses the literal placeholder id because ids are renamed only after
        // serialization; if the element is not found, the template is returned with only the title
        // filled.
        Element digestTitle = digestDoc.getElementById("{{digestTitle}}");

        if (digestTitle != null) {
            if (digestArea.getTitleStyle() != null && !"".equals(digestArea.getTitleStyle())) {
                digestTitle.removeAttr("style");
                digestTitle.attr("style", digestArea.getTitleStyle());
            }

            if (digestArea.getTitleContentStyle() != null && !"".equals(digestArea.getTitleContentStyle())) {
                Element titleContentEle = digestDoc.getElementById("{{digestTitleContent}}");
                if (titleContentEle != null) {
                    titleContentEle.removeAttr("style");
                    titleContentEle.attr("style", digestArea.getTitleContentStyle());
                }
            }

            List<MailDigestField> digestFields = digestArea.getBillDigestFields();
            if (!digestFields.isEmpty()) {

                // Fields are walked from last to first because each is inserted directly after the
                // title, and inserting in reverse leaves them in list order.
                for (int i = digestFields.size() - 1; i >= 0; i--) {
                    MailDigestField digestField = digestFields.get(i);
                    // Same rule as the table layout: only an explicit false hides a field.
                    if(digestField.getOutDisplayValue() != null && !digestField.getOutDisplayValue()){
                        continue;
                    }

                    String fieldHtml = digestFieldHtml;
                    fieldHtml = fieldHtml.replace("{{digestFieldName}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(digestField.getDigestFieldName())));
                    fieldHtml = fieldHtml.replace("{{digestFieldValue}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(digestField.getDigestFieldValue())));

                    String fieldStyle = digestField.getFieldStyle();
                    // The field HTML is parsed only so its style attribute can be replaced;
                    // without a custom style the template string is used as it is.
                    Document fieldDoc = Jsoup.parse(fieldHtml);
                    Element fieldEle = fieldDoc.getElementById("{{digestField}}");

                    if (fieldEle != null) {
                        if (fieldStyle != null && !"".equals(fieldStyle)) {
                            fieldEle.removeAttr("style");
                            fieldEle.attr("style", fieldStyle);
                            fieldHtml = fieldDoc.html();
                        }
                    }
                    // Ids use the 0-based list index, so hidden fields leave gaps; for example
                    // shown fields 0 and 2 give digestField_0 and digestField_2.
                    fieldHtml = fieldHtml.replace("{{digestField}}","digestField_"+i);
                    digestTitle.after(fieldHtml);

                }
            }
            // Only the body content is kept, dropping the html and head wrapper that Jsoup adds
            // when parsing.
            html = digestDoc.body().html();
            html = html.replace("{{digestTitle}}", "digestTitle");
            html = html.replace("{{digestTitleContent}}", "digestTitleContent");
        }
        if (digestArea.getDivId() != null && !"".equals(digestArea.getDivId())) {
            html = html.replace("{{billDigestArea}}", digestArea.getDivId());
            idHtmlMap.put(digestArea.getDivId(), html);
        } else {
            html = html.replace("{{billDigestArea}}", "billDigestArea");
            idHtmlMap.put("billDigestArea", html);
        }

        return idHtmlMap;
    }

}
