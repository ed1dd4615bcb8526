/*
 * Renders a mail's approval history as an HTML fragment, laid out either as nested divs or as
 * table rows depending on the mail's model style. An instance carries the area's optional title,
 * optional title style and list of MailHisApprove records. The static builders read that instance
 * from a MailApproveHtmlDTO, fill one HTML template per record by string replacement, and join the
 * records under a title. Both builders return a map holding the fragment under the key
 * "approveHisArea", or an empty map when the area or its record list is null or empty. Text values
 * are HTML-escaped before insertion, while style strings are inserted without escaping.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 邮件模型：历史审批记录数据区域
 */
public class MailHisApproveArea {

    /**
     * Template for the div layout: an outer div that later receives the records, and a title div
     * holding a blue bar and the title text. The {{...}} markers are filled by String.replace in
     * buildHisApproveAreaWithDiv. The records are inserted after the title div through Jsoup, not
     * through a marker.
     */
    private static final String  approveHisHtml = "<div id=\"{{approveHisArea}}\" class=\"subArea\" style=\"display: flex ; flex-wrap: wrap\">\n" +
            "\n" +
            "        <div id = \"{{approveHisAreaTitleId}}\" class=\"c_titleDiv\" style=\"flex-basis: 100%;padding-bottom: 15px;\">\n" +
            "            <span style=\"color: #5582F3;\">|</span>\n" +
            "            <span>{{approveHisAreaTitle}}</span>\n" +
            "        </div>\n" +
            "    </div>";

    /**
     * Template for the table layout: one title row spanning all columns, followed by the
     * {{allApproveRecord}} marker that buildHisApproveAreaWithTable swaps for the concatenated
     * record rows. Marker text must match the replace calls exactly, or the literal marker is left
     * in the mail.
     */
    private static final String approveHisTableHtml =  "   <tr id=\"{{approveHisArea}}\">\n" +
            "    <td colspan=\"{{td_col_count_}}\"><span style=\"{{approveHis_titleStyle_1}}\">|</span><span style=\"{{approveHis_titleStyle_2}}\"> {{approveHisAreaTitle}}</span></td>\n" +
            "   </tr>\n" +
            "   {{allApproveRecord}}";

    //可选字段：区域标题，默认：审批记录
    private String title;

    //可选字段：区域标题样式
    private String titleStyle;

    //必填字段：审批记录集合
    private List<MailHisApprove> approveList;

    public String getTitle() {
        return title;
    }

    /**
     * Setters return this so an area can be built in one chained expression, e.g. new
     * MailHisApproveArea().setTitle(t).setApproveList(list).
     */
    public MailHisApproveArea setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public MailHisApproveArea setTitleStyle(String titleStyle) {
        this.titleStyle = titleStyle;
        return this;
    }

    public List<MailHisApprove> getApproveList() {
        return approveList;
    }

    public MailHisApproveArea setApproveList(List<MailHisApprove> approveList) {
        this.approveList = approveList;
        return this;
    }

    /**
     * Any model style other than exactly "DIV" (case-sensitive), null included, falls through to
     * the table layout.
     */
    public static Map<String, String> buildHisApproveArea(MailApproveHtmlDTO mailApproveHtmlDTO){
        if("DIV".equals(mailApproveHtmlDTO.getModelStyle())) {
            return buildHisApproveAreaWithDiv(mailApproveHtmlDTO);
        }else{
            return buildHisApproveAreaWithTable(mailApproveHtmlDTO);
        }
    }

        /**
         * Builds table rows; MailApproveHtmlDTO.calColCount supplies the colspan so every row
         * spans the full column count of the surrounding table.
         */
        public static Map<String, String> buildHisApproveAreaWithTable(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailHisApproveArea approveArea = mailApproveHtmlDTO.getMailHisApproveArea();
        String html = approveHisTableHtml;
        Map<String, String> idHtmlMap = new HashMap<>();
        // Without records there is no entry at all: the map comes back empty, without the
        // "approveHisArea" key.
        if (approveArea == null || approveArea.getApproveList() == null || approveArea.getApproveList().isEmpty()) {
            return idHtmlMap;
        }
        // With a blank title (null, empty or whitespace only) the template shrinks to the record
        // marker alone, so no title row is written and the title and style replacements below find
        // nothing to change.
        if(StringUtils.isBlank(approveArea.getTitle())){
            html = "{{allApproveRecord}}";
        }
        html = html.replace("{{td_col_count_}}", MailApproveHtmlDTO.calColCount(mailApproveHtmlDTO).toString());
        html = html.replace("{{approveHisArea}}", "approveHisArea");
        html = html.replace("{{approveHisAreaTitleId}}", "approveHisAreaTitleId");
        // Default title by language code: "l1" gives the English title, "l3" the
        // traditional-script Chinese one, and any other code, null included, keeps the simplified
        // Chinese one.
        String defaultTitle = "审批记录";
        if("l1".equals(mailApproveHtmlDTO.getLanguage())){
            defaultTitle = "Approval Records";
        }else if("l3".equals(mailApproveHtmlDTO.getLanguage())){
            defaultTitle = "審批記錄";
        }
        // isEmpty, unlike isBlank, counts a whitespace-only title as set, so such a title is
        // escaped and used as it is.
        html = html.replace("{{approveHisAreaTitle}}", StringUtils.isEmpty(approveArea.getTitle()) ? defaultTitle : StringEscapeUtils.escapeHtml4(approveArea.getTitle()));
        // Style values go into double-quoted style attributes, so double quotes become single
        // quotes to keep them from closing the attribute early; e.g. font-family: "Arial" becomes
        // font-family: 'Arial'. The bar keeps its blue colour with the custom style appended after
        // it, so the custom style wins on any property it repeats.
        if (approveArea.getTitleStyle() != null && !"".equals(approveArea.getTitleStyle())) {
            html = html.replace("{{approveHis_titleStyle_1}}", "color: #5582F3;" + approveArea.getTitleStyle().replace("\"", "'"));
            html = html.replace("{{approveHis_titleStyle_2}}", approveArea.getTitleStyle().replace("\"", "'"));
        } else {
            html = html.replace("{{approveHis_titleStyle_1}}", "color: #5582F3;font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;");
            html = html.replace("{{approveHis_titleStyle_2}}", "font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;");
        }
        if (approveArea.getApproveList() != null && approveArea.getApproveList().size() > 0) {

            StringBuilder allHisApproves = new StringBuilder();
            // Computed once and reused for the colspan of every row of every record.
            Integer colCount = MailApproveHtmlDTO.calColCount(mailApproveHtmlDTO);

            // Each record yields three rows: the step name behind a blue circle marker, then
            // approver, result and time on one grey row, then the opinion on an indented row.
            for (int i = 0; i < approveArea.getApproveList().size(); i++) {
                MailHisApprove mailHisApprove = approveArea.getApproveList().get(i);
                String hisApproveHtml = "   <tr>\n" +
                        "     <td colspan=\"" + colCount +" \"><span style=\"color: #5582F3;font-weight: bold;font-family: Microsoft Yahei;font-size: 19px;\">○</span><span style=\"font-size: 14px;\">{{hisApproveDefName}}</span></td>" +
                        "   </tr>\n" +
                        "\n" +
                        "   <tr style=\"font-size: 13px;color: #999999;mso-padding-left-alt: 20px;\">\n" +
                        "    <td colspan=\""+colCount+"\">\n" +
                        "       <span style=\"{{hisApproveDefName_style_}}\">{{hisApproveUser}}</span>\n" +
                        "       <span style=\"{{hisApproveResult_style_}}\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{{hisApproveResult}}</span>\n" +
                        "       <span style=\"{{hisApproveTime_style_}}\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{{hisApproveTime}}</span>\n" +
                        "    </td>\n" +
                        "   </tr>\n" +
                        "   <tr  style=\"mso-padding-left-alt: 20px;\">\n" +
                        "    <td colspan=\""+colCount+"\"><span style=\"padding-left: 20px;color: #666666;font-size: 12px;\">{{hisApproveOpinion}}</span></td>\n" +
                        "   </tr>";

                hisApproveHtml += "</div>";

                // Each field goes through MailApproveHtmlDTO.replaceNullStr and then escapeHtml4,
                // so characters such as < or & in names or opinions show as text rather than
                // markup.
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveDefName}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveDefName())));
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveTime}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveTime())));
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveUser}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveUser())));
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveResult}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveResult())));
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveOpinion}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveOpinion())));
                Document hisApproveDoc = Jsoup.parse(hisApproveHtml);
                if (StringUtils.isNotBlank(mailHisApprove.getApproveDefNameStyle())) {
                    Element hisApproveDefNameDiv = hisApproveDoc.getElementById("{{hisApproveDefNameDivId}}");
                    if (hisApproveDefNameDiv != null) {
                        hisApproveDefNameDiv.removeAttr("style");
                        hisApproveDefNameDiv.attr("style", mailHisApprove.getApproveDefNameStyle());
                    }
                }
                if (StringUtils.isNotBlank(mailHisApprove.getApproveTimeUserStyle())) {
                    Element hisApproveTimeUserDiv = hisApproveDoc.getElementById("{{hisApproveTimeDivId}}");
                    if (hisApproveTimeUserDiv != null) {
                        hisApproveTimeUserDiv.removeAttr("style");
                        hisApproveTimeUserDiv.attr("style", mailHisApprove.getApproveTimeUserStyle());
                    }
                }
                // a custom result style takes the placeholder before the default colours; the name
                // and time styles take theirs the same way (double quotes become single quotes)
                if (StringUtils.isNotBlank(mailHisApprove.getApproveResultStyle())) {
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveResult_style_}}", mailHisApprove.getApproveResultStyle().replace("\"", "'"));
                }
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveDefName_style_}}", StringUtils.isNotBlank(mailHisApprove.getApproveDefNameStyle())
                        ? mailHisApprove.getApproveDefNameStyle().replace("\"", "'") : "padding-left: 20px;color: #212121;");
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveTime_style_}}", StringUtils.isNotBlank(mailHisApprove.getApproveTimeUserStyle())
                        ? mailHisApprove.getApproveTimeUserStyle().replace("\"", "'") : "font-size:12px;");
                // The marker is still present here only when no custom result style was given.
                // resultType 0 then colours the result red; any other value, null included,
                // colours it green. For example, resultType 1 gives color: #1BA854.
                if (mailHisApprove.getResultType() != null && mailHisApprove.getResultType() == 0) {
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveResult_style_}}", "padding-left: 30px;color: #FB2323;");
                } else {
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveResult_style_}}", "padding-left: 30px;color: #1BA854;");
                }

                if (StringUtils.isNotBlank(mailHisApprove.getApproveResultStyle())) {
                    Element hisApproveResultDiv = hisApproveDoc.getElementById("{{hisApproveResultDivId}}");
                    if (hisApproveResultDiv != null) {
                        hisApproveResultDiv.removeAttr("style");
                        hisApproveResultDiv.attr("style", mailHisApprove.getApproveResultStyle());
                    }
                }
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveDefNameDivId}}", "hisApproveDefNameDivId_" + i);
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveTimeDivId}}", "hisApproveTimeDivId_" + i);
                hisApproveHtml = hisApproveHtml.replace("{{hisApproveResultDivId}}", "hisApproveResultDivId_" + i);
                allHisApproves.append(hisApproveHtml);
            }
            // String.replace takes the StringBuilder as a CharSequence; with no title, the whole
            // output is just the record rows.
            html = html.replace("{{allApproveRecord}}" ,allHisApproves);
        }
        idHtmlMap.put("approveHisArea", html);
        return idHtmlMap;
    }

    /**
     * Builds nested divs: each record becomes a progress-bar block with a ball marker, the step
     * name, an info line with approver, result and time, and an opinion box.
     */
    public static Map<String, String> buildHisApproveAreaWithDiv(MailApproveHtmlDTO mailApproveHtmlDTO){
        MailHisApproveArea approveArea = mailApproveHtmlDTO.getMailHisApproveArea();
        String html = approveHisHtml;
        Map<String,String> idHtmlMap = new HashMap<>();
        // Same early exit as the table layout: no records means an empty map.
        if(approveArea == null || approveArea.getApproveList()==null || approveArea.getApproveList().isEmpty() ){
            return idHtmlMap;
        }
        html = html.replace("{{approveHisArea}}","approveHisArea");
        html = html.replace("{{approveHisAreaTitleId}}","approveHisAreaTitleId");
        String defaultTitle = "审批记录";
        if("l1".equals(mailApproveHtmlDTO.getLanguage())){
            defaultTitle = "Approval Records";
        }else if("l3".equals(mailApproveHtmlDTO.getLanguage())){
            defaultTitle = "審批記錄";
        }
        // The title div is always kept here, so an empty title shows the language default chosen
        // above.
        html = html.replace("{{approveHisAreaTitle}}",StringUtils.isEmpty(approveArea.getTitle()) ? defaultTitle : StringEscapeUtils.escapeHtml4(approveArea.getTitle()));
        // The filled template is parsed so the title div can be restyled and the records inserted
        // after it as DOM nodes; the tree is serialized again at the end.
        Document hisApproveRoot = Jsoup.parse(html);
        Element titleDivEle = hisApproveRoot.getElementById("approveHisAreaTitleId");
        if(titleDivEle != null){
            // Without its own title style the title keeps the template's style.
            if (StringUtils.isNotBlank(approveArea.getTitleStyle())) {
                titleDivEle.removeAttr("style");
                titleDivEle.attr("style", approveArea.getTitleStyle());
            }

            // Records are joined into one string and inserted in a single step after the loop.
            if(approveArea.getApproveList()!= null &&approveArea.getApproveList().size()
                    > 0){

                StringBuilder allHisApproves = new StringBuilder();

                for(int i=0;i<approveArea.getApproveList().size();i++){
                    MailHisApprove mailHisApprove = approveArea.getApproveList().get(i);
                    String hisApproveHtml = "<div class=\"progess-bar\" style=\"flex-basis: 100%;\">\n" +
                            "            <div class=\"ball\">\n" +
                            "            </div>\n" +
                            "            <div class=\"detail\">\n" +
                            "                <div class=\"flow-detail\">\n" +
                            "                    <span class=\"flow-detail-node\">{{hisApproveDefName}}</span>\n" +
                            "                </div>\n" +
                            "                <div class=\"flow-detail-info\">\n" +
                            "                    <div style=\"padding:5px 2px;\">\n" +
                            "                        <span id = \"{{hisApproveDefNameDivId}}\" class=\"flow-detail-info-name\">{{hisApproveUser}}</span>\n" +
                            "                        <span id = \"{{hisApproveResultDivId}}\" class=\"flow-detail-info-result\">{{hisApproveResult}}</span>\n" +
                            "                        <span id = \"{{hisApproveTimeDivId}}\" class=\"flow-detail-info-date\">{{hisApproveTime}}</span>\n" +
                            "                    </div>\n" +
                            "\n" +
                            "                    <div class=\"c_approveOption\">\n" +
                            "                        {{hisApproveOpinion}}\n" +
                            "                    </div>\n" +
                            "\n" +
                            "                </div>\n" +
                            "            </div>\n";

                    // A connector div sits only between consecutive records. With three records, i
                    // = 0 and i = 1 get one and i = 2 does not, which gives two connectors.
                    if(i < approveArea.getApproveList().size()-1){
                        hisApproveHtml +=  "<div class=\"progress negative\">\n" +
                                "            </div>";
                    }
                    // Closes the progress-bar div opened at the start of the record template.
                    hisApproveHtml += "</div>";

                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveDefName}}",StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveDefName())));
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveTime}}",StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveTime())));
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveUser}}",StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveUser())));
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveResult}}",StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveResult())));
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveOpinion}}",StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailHisApprove.getApproveOpinion())));
                    // Each record is parsed on its own so its spans can be found by their
                    // placeholder ids, which are still the literal {{...}} strings at this point.
                    // That is why the ids are renamed only after serializing below. Styles set
                    // through Jsoup attributes need no quote conversion, because Jsoup escapes
                    // attribute values on output.
                    Document hisApproveDoc = Jsoup.parse(hisApproveHtml);
                    if(StringUtils.isNotBlank(mailHisApprove.getApproveDefNameStyle()) ){
                        Element hisApproveDefNameDiv = hisApproveDoc.getElementById("{{hisApproveDefNameDivId}}");
                        if(hisApproveDefNameDiv != null){
                            hisApproveDefNameDiv.removeAttr("style");
                            hisApproveDefNameDiv.attr("style", mailHisApprove.getApproveDefNameStyle());
                        }
                    }
                    if(StringUtils.isNotBlank(mailHisApprove.getApproveTimeUserStyle()) ){
                        Element hisApproveTimeUserDiv = hisApproveDoc.getElementById("{{hisApproveTimeDivId}}");
                        if(hisApproveTimeUserDiv != null){
                            hisApproveTimeUserDiv.removeAttr("style");
                            hisApproveTimeUserDiv.attr("style", mailHisApprove.getApproveTimeUserStyle());
                        }
                    }
                    // The red colour is applied before the custom result style, so a custom style,
                    // when present, replaces it. Any resultType other than 0 leaves the span with
                    // only its class styling.
                    if(mailHisApprove.getResultType() != null && mailHisApprove.getResultType() == 0){
                        Element hisApproveResultDiv = hisApproveDoc.getElementById("{{hisApproveResultDivId}}");
                        if(hisApproveResultDiv != null){
                            hisApproveResultDiv.removeAttr("style");
                            hisApproveResultDiv.attr("style", "color:#FB2323;");
                        }
                    }
                    if(StringUtils.isNotBlank(mailHisApprove.getApproveResultStyle()) ){
                        Element hisApproveResultDiv = hisApproveDoc.getElementById("{{hisApproveResultDivId}}");
                        if(hisApproveResultDiv != null){
                            hisApproveResultDiv.removeAttr("style");
                            hisApproveResultDiv.attr("style", mailHisApprove.getApproveResultStyle());
                        }
                    }

                    // Serializes the edited record, then gives each span an id suffixed with the
                    // record index so ids stay unique across records; e.g. the third record's
                    // result span becomes hisApproveResultDivId_2.
                    hisApproveHtml = hisApproveDoc.html();
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveDefNameDivId}}","hisApproveDefNameDivId_"+i);
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveTimeDivId}}","hisApproveTimeDivId_"+i);
                    hisApproveHtml = hisApproveHtml.replace("{{hisApproveResultDivId}}","hisApproveResultDivId_"+i);
                    allHisApproves.append(hisApproveHtml);

                }
                // after() parses the string and inserts the resulting nodes, in record order, as
                // siblings directly after the title div inside the outer area div.
                titleDivEle.after(allHisApproves.toString());
            }
        }
        // Only the body's inner HTML is returned, so the fragment carries no html, head or body
        // wrapper from Jsoup.parse.
        idHtmlMap.put("approveHisArea", hisApproveRoot.body().html());
        return idHtmlMap;
    }

}
