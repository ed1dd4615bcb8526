/*
 * Renders the mail's single title block as one HTML fragment, keyed by its area id, in either a
 * div or a table-row layout chosen by the DTO's model style. Both layouts escape the title name,
 * fill their placeholders and apply optional inline styles, then substitute the id placeholders,
 * using "titleArea" as the key when no custom divId is set. The div path parses the template with
 * jsoup and finds elements by their still-unfilled placeholder ids, so ids must be substituted
 * only after styling. The table path uses plain string replacement throughout.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 邮件标题html
 * <div id = 'titleArea'>
 * <span id = 'titleContent'>titleName...</span>
 * </div>
 */
public class MailTitleArea {

    /**
     * Div layout whose id placeholders stay literal through jsoup parsing so the styling step can
     * find the elements.
     */
    private static final String titleHtml = "<div id=\"{{titleArea}}\"  class=\"subArea\">\n" +
            "  <span id = \"{{titleContent}}\">{{titleName}}</span>\n" +
            "</div>";

    /**
     * Table layout: one row whose cell spans the DTO's column count; the row's look comes from its
     * fixed attributes.
     */
    private static final String titleTableHtml = "   <tr id=\"{{titleArea}}\" style=\"border:none;line-height:45px;\" bgcolor=\"#DBF0FF\" line-height=\"45px\">\n" +
            "        <td id = \"{{titleContent}}\" style=\"{{titleContentStyle_}}\" align=\"left\" height=\"60px;\" line-height=\"45px\" colspan=\"{{td_col_count_}}\">{{titleName}}</td>\n" +
            "   </tr>\n";

    /**
     * 自定义区域id，为空时使用默认id
     */
    private String divId;

    // 标题名字
    private String titleName;

    /**
     * Applied to the outer div in the div layout only; the table layout never reads it.
     */
    private String titleStyle;

    /**
     * Inline style for the span or cell holding the name; in the table layout an empty value
     * selects a default with bottom padding and line height.
     */
    private String titleContentStyle;

    /**
     * 构建title
     * @param mailApproveHtmlDTO
     * @return 区域id与html的映射
     */
    public static Map<String, String> buildTitleArea(MailApproveHtmlDTO mailApproveHtmlDTO) {

        // Only the exact string "DIV" selects the div layout; any other value, including null,
        // selects the table layout.
        if ("DIV".equals(mailApproveHtmlDTO.getModelStyle())) {
            return buildTitleAreaWithDiv(mailApproveHtmlDTO);
        } else {
            return buildTitleAreaWithTable(mailApproveHtmlDTO);
        }
    }

    public static Map<String, String> buildTitleAreaWithDiv(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailTitleArea mailTitleArea = mailApproveHtmlDTO.getMailTitleArea();

        Map<String, String> idHtmlMap = new HashMap<>();

        String html = MailTitleArea.titleHtml;

        // The name is escaped before parsing so any markup in it stays text instead of becoming
        // elements.
        html = html.replace("{{titleName}}", escapeHtml(MailApproveHtmlDTO.replaceNullStr(mailTitleArea.getTitleName())) );

        // jsoup adds html/head/body wrappers; only the body's content is returned.
        Document titleDoc = Jsoup.parse(html);

        if (mailTitleArea.getTitleStyle() != null && !"".equals(mailTitleArea.getTitleStyle())) {
            // Looked up by the literal placeholder id, which is why the id is replaced only after
            // this styling step.
            Element titleArea = titleDoc.getElementById("{{titleArea}}");

            if (titleArea != null) {
                titleArea.removeAttr("style");
                titleArea.attr("style", mailTitleArea.getTitleStyle());
            }
        }

        if (mailTitleArea.getTitleContentStyle() != null && !"".equals(mailTitleArea.getTitleContentStyle())) {
            Element titleContentEle = titleDoc.getElementById("{{titleContent}}");

            if (titleContentEle != null) {
                titleContentEle.removeAttr("style");
                titleContentEle.attr("style", mailTitleArea.getTitleContentStyle());
            }
        }

        // Replacing ids on the serialized string works because jsoup writes the placeholder ids
        // back out as they were parsed.
        html = titleDoc.body().html();

        html = html.replace("{{titleContent}}", "titleContent");

        // A non-empty custom divId serves as both the element id and the map key, for example
        // "approveTitle" yields one entry under "approveTitle"; otherwise both become "titleArea".
        if (mailTitleArea.getDivId() != null && !"".equals(mailTitleArea.getDivId())) {
            html = html.replace("{{titleArea}}", mailTitleArea.getDivId());
            idHtmlMap.put(mailTitleArea.getDivId(), html );
        } else {
            html = html.replace("{{titleArea}}", "titleArea");
            idHtmlMap.put("titleArea", html);
        }

        return idHtmlMap;
    }


    /**
     * 使用table方式
     * @param mailApproveHtmlDTO
     * @return 区域id与html的映射
     */
    public static Map<String, String> buildTitleAreaWithTable(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailTitleArea mailTitleArea = mailApproveHtmlDTO.getMailTitleArea();

        Map<String, String> idHtmlMap = new HashMap<>();

        String html = MailTitleArea.titleTableHtml;

        // Unlike the div path, no parsing happens here, so every style is applied by replacing the
        // placeholder text.
        html = html.replace("{{td_col_count_}}", MailApproveHtmlDTO.calColCount(mailApproveHtmlDTO).toString());

        html = html.replace("{{titleName}}", escapeHtml(MailApproveHtmlDTO.replaceNullStr(mailTitleArea.getTitleName())) );

        if (mailTitleArea.getTitleContentStyle() != null && !"".equals(mailTitleArea.getTitleContentStyle())) {
            html = html.replace("{{titleContentStyle_}}", mailTitleArea.getTitleContentStyle());
        } else {
            html = html.replace("{{titleContentStyle_}}", "mso-padding-bottom-alt:20px;border:none;line-height:45px;");
        }

        // The name element's id is always the fixed "titleContent", as in the div layout, since
        // only one title exists.
        html = html.replace("{{titleContent}}", "titleContent");

        if (mailTitleArea.getDivId() != null && !"".equals(mailTitleArea.getDivId())) {
            html = html.replace("{{titleArea}}", mailTitleArea.getDivId());
            idHtmlMap.put(mailTitleArea.getDivId(), html );
        } else {
            html = html.replace("{{titleArea}}", "titleArea");
            idHtmlMap.put("titleArea", html);
        }

        return idHtmlMap;
    }

    public String getTitleName() {
        return titleName;
    }

    public MailTitleArea setTitleName(String titleName) {
        this.titleName = titleName;
        return this;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public MailTitleArea setTitleStyle(String titleStyle) {
        this.titleStyle = titleStyle;
        return this;
    }

    public String getDivId() {
        return divId;
    }

    public MailTitleArea setDivId(String divId) {
        this.divId = divId;
        return this;
    }

    public String getTitleContentStyle() {
        return titleContentStyle;
    }

    public MailTitleArea setTitleContentStyle(String titleContentStyle) {
        this.titleContentStyle = titleContentStyle;
        return this;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
