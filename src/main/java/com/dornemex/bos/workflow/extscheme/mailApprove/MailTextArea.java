/*
 * Renders the text blocks of a mail-approval page as HTML fragments by filling placeholder
 * templates. The map builder walks the DTO's list of text areas and picks the div template or the
 * table-row templates according to the DTO's model style. It then replaces the remaining id
 * placeholders with index-suffixed ids and keys each fragment by its area id. Title and content
 * text are HTML-escaped before insertion, while style strings replace template styles as given.
 * The per-area builders leave the id placeholders unfilled, so their output needs the substitution
 * the map builder performs.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 模块处文本区域（可多次定义）
 * <div id="{{titleArea}}">
 *   <span> textAreaTitle </span>
 *   <p id = 'textAreaContent'>textAreaContent...</p>
 * </div>
 * 属性可自定义
 *
 * 文本区域
 */
public class MailTextArea {
    /**
     * Div layout: a colored bar, the title span and the content paragraph; every {{...}} token is
     * filled later by string replacement.
     */
    private static final String textAreaHtml = "<div id=\"{{titleArea}}\"  class=\"subArea\" style=\"padding-top:10px\">\n" +
            "  <span style=\"color: #5582F3;\" class=\"c_titleDiv\">|</span>\n" +
            "  <span id = \"{{textAreaTitleId}}\" class=\"c_titleDiv\" > {{textAreaTitle}}</span>\n" +
            "  <p id = \"{{textAreaContentId}}\" style=\"font-size: 10px;\">{{textAreaContent}}</p>\n" +
            "</div>";

    /**
     * Table layout: a title row and a content row, each cell spanning the column count computed
     * from the DTO.
     */
    private static final String textAreaTableHtml =
            "   <tr id=\"{{titleArea}}\">\n" +
                    "    <td colspan=\"{{td_col_count_}}\"><span style=\"{{textArea_titleStyle_1}}\">|</span><span style=\"{{textArea_titleStyle_2}}\"> {{textAreaTitle}}</span></td>\n" +
                    "   </tr>\n" +
                    "   <tr>    <td colspan=\"{{td_col_count_}}\"><span style=\"{{textAreaContent_style_}}\">{{textAreaContent}}</span></td>  </tr>";

    /**
     * Chosen when the title is null or empty: one content row that still carries the area id
     * placeholder.
     */
    private static final String textAreaTableHtmlWithNoTitle =
            "   <tr id=\"{{titleArea}}\">\n" +
                    "    <td colspan=\"{{td_col_count_}}\"><span style=\"{{textAreaContent_style_}}\">{{textAreaContent}}</span></td>  </tr>";

    /**
     * 自定义区域id，为空时使用默认id
     */
    private String divId;

    private String textAreaTitle;
    /**
     * When non-empty, becomes the whole inline style of the title element; null or empty keeps the
     * template's styling.
     */
    private String titleStyle;

    private String textAreaContent;
    /**
     * When non-empty, replaces the content element's inline style; null or empty keeps the 10px
     * default.
     */
    private String contentStyle;

    private String preElementId;

    public String getDivId() {
        return divId;
    }

    public MailTextArea setDivId(String divId) {
        this.divId = divId;
        return this;
    }

    public String getTextAreaTitle() {
        return textAreaTitle;
    }

    public MailTextArea setTextAreaTitle(String textAreaTitle) {
        this.textAreaTitle = textAreaTitle;
        return this;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public MailTextArea setTitleStyle(String titleStyle) {
        this.titleStyle = titleStyle;
        return this;
    }

    public String getTextAreaContent() {
        return textAreaContent;
    }

    public MailTextArea setTextAreaContent(String textAreaContent) {
        this.textAreaContent = textAreaContent;
        return this;
    }

    public String getContentStyle() {
        return contentStyle;
    }

    public MailTextArea setContentStyle(String contentStyle) {
        this.contentStyle = contentStyle;
        return this;
    }

    public String getPreElementId() {
        return preElementId;
    }

    public MailTextArea setPreElementId(String preElementId) {
        this.preElementId = preElementId;
        return this;
    }

    /**
     * Fills the text first, then parses with jsoup to swap styles, finding elements by their
     * still-literal placeholder ids such as "{{textAreaTitleId}}"; if those ids were substituted
     * before this call, the lookups would return null and the styles would be silently skipped.
     */
    public static String buildTextArea(MailTextArea textArea) {
        String html = MailTextArea.textAreaHtml;

        // 处理文本区域title、content
        html = html.replace("{{textAreaTitle}}", escapeHtml(MailApproveHtmlDTO.replaceNullStr(textArea.getTextAreaTitle())));

        html = html.replace("{{textAreaContent}}", escapeHtml(MailApproveHtmlDTO.replaceNullStr(textArea.getTextAreaContent())));

        // jsoup wraps the fragment in html/head/body; only the body's content is returned.
        Document document = Jsoup.parse(html);

        // 设置title style
        Element title = document.getElementById("{{textAreaTitleId}}");
        // The title span has no inline style in the template, so this adds one rather than
        // overriding an existing one.
        if (title != null && textArea.getTitleStyle() != null && !"".equals(textArea.getTitleStyle())) {
            title.removeAttr("style");
            title.attr("style", textArea.getTitleStyle());
        }

        // 设置content style
        Element content = document.getElementById("{{textAreaContentId}}");

        if (content != null && textArea.getContentStyle() != null && !"".equals(textArea.getContentStyle())) {
            content.removeAttr("style");
            content.attr("style", textArea.getContentStyle());
        }

        // Only the body's inner HTML is returned; the id placeholders survive serialization as
        // attribute values for the caller to replace.
        return document.body().html();
    }


    /**
     * 按模板样式（DIV或table）构建所有文本区域
     * @param mailApproveHtmlDTO
     * @return 区域id与html的映射
     */
    public static Map<String, String> buildTextArea(MailApproveHtmlDTO mailApproveHtmlDTO) {
        List<MailTextArea> textAreas = mailApproveHtmlDTO.getMailTextAreas();

        // HashMap keeps no order, and two areas with the same custom divId leave only the later
        // one's fragment.
        Map<String, String> idHtmlMap = new HashMap<>();

        for (int i = 0; i < textAreas.size(); i++) {

            // 获取每个文本区域并构建html
            MailTextArea textArea = textAreas.get(i);

            String singleHtml;
            // Only the exact string "DIV" selects the div layout; any other value, including null,
            // selects the table rows.
            if ("DIV".equals(mailApproveHtmlDTO.getModelStyle())) {
                singleHtml = buildTextArea(textArea);
            } else {
                singleHtml = buildTextAreaWithTable(textArea, mailApproveHtmlDTO);
            }

            // 设置扩展名
            String extName = "";
            // Example: area 0 gets "textArea" and "textAreaTitle"; area 2 gets "textArea_2" and
            // "textAreaTitle_2".
            if (i > 0) {
                extName = "_" + i;
            }

            // 定义区域divId
            String divId = "textArea" + extName;
            // A custom divId replaces only the area id; the title and content ids still take the
            // index suffix.
            if (textArea.getDivId() != null && !"".equals(textArea.getDivId()) ) {
                divId = textArea.getDivId();
            }

            // 处理title标签拓展
            singleHtml = singleHtml.replace("{{titleArea}}", divId );
            // The table templates contain neither of these two placeholders, so for them these
            // replacements change nothing.
            singleHtml = singleHtml.replace("{{textAreaTitleId}}", "textAreaTitle" + extName );
            singleHtml = singleHtml.replace("{{textAreaContentId}}", "textAreaContent" + extName );

            idHtmlMap.put(divId, singleHtml);
        }

        return idHtmlMap;
    }

    /**
     * Returns one or two table rows that keep {{titleArea}} as a placeholder, so the caller must
     * still fill in the row id.
     */
    public static String buildTextAreaWithTable(MailTextArea textArea, MailApproveHtmlDTO approveHtmlDTO) {
        String html = MailTextArea.textAreaTableHtml;

        // 处理文本区域title、content
        if (textArea.getTextAreaTitle() != null && !"".equals(textArea.getTextAreaTitle())) {
            html = html.replace("{{textAreaTitle}}", escapeHtml(MailApproveHtmlDTO.replaceNullStr(textArea.getTextAreaTitle())));
        } else {
            // Swapping templates discards nothing yet filled, and because this template has no
            // title-style placeholders, the later title-style replacements find nothing to change.
            html = MailTextArea.textAreaTableHtmlWithNoTitle;
        }

        html = html.replace("{{td_col_count_}}", MailApproveHtmlDTO.calColCount(approveHtmlDTO).toString());

        html = html.replace("{{td_col_count_}}", MailApproveHtmlDTO.calColCount(approveHtmlDTO).toString());

        html = html.replace("{{textAreaContent}}", escapeHtml(MailApproveHtmlDTO.replaceNullStr(textArea.getTextAreaContent())));

        // A custom title style is applied identically to both the bar span and the title span;
        // otherwise the bar gets the blue color plus the bold 14px style the text uses.
        if (textArea.getTitleStyle() != null && !"".equals(textArea.getTitleStyle())) {
            html = html.replace("{{textArea_titleStyle_1}}", textArea.getTitleStyle());
            html = html.replace("{{textArea_titleStyle_2}}", textArea.getTitleStyle());
        } else {
            html = html.replace("{{textArea_titleStyle_1}}", "color: #5582F3;font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;");
            html = html.replace("{{textArea_titleStyle_2}}", "font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;");
        }

        if (textArea.getContentStyle() != null && !"".equals(textArea.getContentStyle())) {
            html = html.replace("{{textAreaContent_style_}}", textArea.getContentStyle());
        } else {
            html = html.replace("{{textAreaContent_style_}}", "font-size:10px;");
        }

        return html;
    }

    /**
     * Escapes the five HTML-significant characters so text stays text inside elements and quoted
     * attributes. For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;. Null gives "".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Works per char, so characters outside the five listed, including both halves of a
        // surrogate pair, are copied unchanged.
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
