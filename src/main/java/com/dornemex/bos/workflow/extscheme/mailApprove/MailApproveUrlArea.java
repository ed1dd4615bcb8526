/*
 * Builds the HTML fragment of an approval e-mail that offers another way to approve, returned in a
 * map under the id "approveUrlArea". buildApproveUrlArea picks either a flex div template or a
 * table-row template from the DTO's model style. Both builders fill the {{...}} placeholders by
 * plain string replacement, then parse the result with jsoup to remove elements by id when a link
 * is switched off. Instances only hold link URLs, names and styles, which the builders read from
 * the DTO through getMailApproveUrlArea.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MailApproveUrlArea {

    /**
     * Div-layout template; its four {{...}} tokens are all filled by buildApproveUrlAreaWithDiv
     * before the text is parsed.
     */
    private static final String approveUrlHtml = "<div id=\"approveUrlArea\" class=\"subArea\" style=\"display: flex ; flex-wrap: wrap\">\n" +
            "        <div id=\"approveUrlTip\" style=\"flex-basis: 80%\">\n" +
            "            <span class=\"circle-exclamation\">!</span>\n" +
            "            <span>{{approveUrlTipContentPre}}" +
            "               <a class=\"c_approveUrl\" href=\"{{approvePcUrlHref}}\" target=\"_blank\" rel=\"noopener\">{{approvePcUrlName}}</a>" +
            "                  {{approveUrlTipContentEnd}}" +
            "            </span>\n" +
            "        </div>\n" +
            "    </div>";

    /**
     * Table-row template; besides the tip tokens it carries {{td_col_count_}}, which is filled
     * from MailApproveHtmlDTO.calColCount so the single cell's colspan follows the DTO.
     */
    private static final String approveUrlTableHtml = "   <tr id=\"approveUrlArea\">\n" +
            "    <td bgcolor=\"#FFFBF2\" height=\"30\" colspan=\"{{td_col_count_}}\">\n" +
            "     <span style=\"font-size: 12px;color: #212121;\">{{approveUrlTipContentPre}}<a href=\"{{approvePcUrlHref}}\" style=\"text-decoration: none;color: #276FF5\">{{approvePcUrlName}}</a>{{approveUrlTipContentEnd}}</span></td>\n" +
            "   </tr>\n";



    /**
     * URL of the PC link; when it is blank the builders write "#" as the href instead.
     */
    private String sysApproveUrl;

    private String mobApproveUrl;

    /**
     * Label of the PC link; when it is blank the builders fall back to a fixed label in the mail's
     * language.
     */
    private String sysApproveName;

    private String mobApproveName;

    private String sysApproveStyle;
    private String sysApproveDivStyle;

    private String mobApproveStyle;
    private String mobApproveDivStyle;


    public String getSysApproveUrl() {
        return sysApproveUrl;
    }

    /**
     * Setters return this, so a caller can configure an instance in one chained expression.
     */
    public MailApproveUrlArea setSysApproveUrl(String sysApproveUrl) {
        this.sysApproveUrl = sysApproveUrl;
        return this;
    }

    public String getMobApproveUrl() {
        return mobApproveUrl;
    }

    public MailApproveUrlArea setMobApproveUrl(String mobApproveUrl) {
        this.mobApproveUrl = mobApproveUrl;
        return this;
    }

    public String getSysApproveName() {
        return sysApproveName;
    }

    public MailApproveUrlArea setSysApproveName(String sysApproveName) {
        this.sysApproveName = sysApproveName;
        return this;
    }

    public String getMobApproveName() {
        return mobApproveName;
    }

    public MailApproveUrlArea setMobApproveName(String mobApproveName) {
        this.mobApproveName = mobApproveName;
        return this;
    }

    public String getSysApproveStyle() {
        return sysApproveStyle;
    }

    public MailApproveUrlArea setSysApproveStyle(String sysApproveStyle) {
        this.sysApproveStyle = sysApproveStyle;
        return this;
    }

    public String getSysApproveDivStyle() {
        return sysApproveDivStyle;
    }

    public MailApproveUrlArea setSysApproveDivStyle(String sysApproveDivStyle) {
        this.sysApproveDivStyle = sysApproveDivStyle;
        return this;
    }

    public String getMobApproveStyle() {
        return mobApproveStyle;
    }

    public MailApproveUrlArea setMobApproveStyle(String mobApproveStyle) {
        this.mobApproveStyle = mobApproveStyle;
        return this;
    }

    public String getMobApproveDivStyle() {
        return mobApproveDivStyle;
    }

    public MailApproveUrlArea setMobApproveDivStyle(String mobApproveDivStyle) {
        this.mobApproveDivStyle = mobApproveDivStyle;
        return this;
    }

    /**
     * Only the exact, case-sensitive string "DIV" selects the div layout; any other model style,
     * null included, gets the table layout.
     */
    public static Map<String, String> buildApproveUrlArea(MailApproveHtmlDTO mailApproveHtmlDTO) {
        if ("DIV".equals(mailApproveHtmlDTO.getModelStyle())) {
            return buildApproveUrlAreaWithDiv(mailApproveHtmlDTO);
        }
        return buildApproveUrlAreaWithTable(mailApproveHtmlDTO);
    }

    /**
     * Returns an empty map when neither the PC nor the mobile link is to be shown, so a caller can
     * tell that there is no area at all. Otherwise the map holds one entry, "approveUrlArea",
     * whose value is the filled template string.
     */
    public static Map<String, String> buildApproveUrlAreaWithTable(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailApproveUrlArea approveUrlArea = mailApproveHtmlDTO.getMailApproveUrlArea();

        String html = approveUrlTableHtml;

        Map<String, String> idHtmlMap = new HashMap<>();
        if (!mailApproveHtmlDTO.isShowSysApproveUrl() && !mailApproveHtmlDTO.isShowMobApproveUrl()) {
            return idHtmlMap;
        }

        // The count is turned into text with toString, so calColCount must return a non-null value
        // here.
        html = html.replace("{{td_col_count_}}", MailApproveHtmlDTO.calColCount(mailApproveHtmlDTO).toString());
        // Only the language code "l1" gives the English wording; every other code, null included,
        // gives the Chinese text, because the literal sits on the left of equals.
        html = html.replace("{{approveUrlTipContentPre}}", "l1".equals(mailApproveHtmlDTO.getLanguage()) ? "You can choose other methods for approval " : "您可以选择其它审批方式");
        html = html.replace("{{approveUrlTipContentEnd}}", "l1".equals(mailApproveHtmlDTO.getLanguage()) ? " to review and approve" : " 查阅并审批");


        // With the PC link shown, a blank name becomes "PC" or the Chinese PC label, and a blank
        // URL becomes "#", so the anchor always gets text and an href. For example, language "l1"
        // with a null name renders the link text as "PC".
        if (mailApproveHtmlDTO.isShowSysApproveUrl()) {
            html = html.replace("{{approvePcUrlName}}", StringUtils.isBlank(approveUrlArea.getSysApproveName()) ? ("l1".equals(mailApproveHtmlDTO.getLanguage()) ? "PC" : "PC端审批") : approveUrlArea.getSysApproveName());
            html = html.replace("{{approvePcUrlHref}}", StringUtils.isBlank(approveUrlArea.getSysApproveUrl()) ? "#" : approveUrlArea.getSysApproveUrl());
        } else {
            html = html.replace("{{approvePcUrlName}}", "");
            html = html.replace("{{approvePcUrlHref}}", "");
        }


        // getElementById returns null when no element carries the id, so each removal below is
        // guarded.
        Document approveUrlDoc = Jsoup.parse(html);

        // The split icon goes whenever either side is hidden; if both checks run, the second
        // lookup finds nothing and is skipped.
        if (!mailApproveHtmlDTO.isShowMobApproveUrl()) {
            Element mobApproveUrlDiv = approveUrlDoc.getElementById("mobApproveUrlDiv");
            if (mobApproveUrlDiv != null) {
                mobApproveUrlDiv.remove();
            }
            Element approveUrlSplitIcon = approveUrlDoc.getElementById("approveUrlSplitIcon");
            if (approveUrlSplitIcon != null) {
                approveUrlSplitIcon.remove();
            }
        }

        if (!mailApproveHtmlDTO.isShowSysApproveUrl()) {
            Element sysApproveUrlDiv = approveUrlDoc.getElementById("sysApproveUrlDiv");
            if (sysApproveUrlDiv != null) {
                sysApproveUrlDiv.remove();
            }
            Element approveUrlSplitIcon = approveUrlDoc.getElementById("approveUrlSplitIcon");
            if (approveUrlSplitIcon != null) {
                approveUrlSplitIcon.remove();
            }
        }

        idHtmlMap.put("approveUrlArea", html);

        return idHtmlMap;
    }

    /**
     * Follows the same steps as the table builder but without a column count. The returned
     * fragment comes from the parsed document after the removals, re-serialized by jsoup.
     */
    public static Map<String, String> buildApproveUrlAreaWithDiv(MailApproveHtmlDTO mailApproveHtmlDTO) {
        MailApproveUrlArea approveUrlArea = mailApproveHtmlDTO.getMailApproveUrlArea();
        String html = approveUrlHtml;

        Map<String, String> idHtmlMap = new HashMap<>();
        if (!mailApproveHtmlDTO.isShowSysApproveUrl() && !mailApproveHtmlDTO.isShowMobApproveUrl()) {
            return idHtmlMap;
        }

        html = html.replace("{{approveUrlTipContentPre}}", "l1".equals(mailApproveHtmlDTO.getLanguage()) ? "You can choose other methods for approval " : "您可以选择其它审批方式");
        html = html.replace("{{approveUrlTipContentEnd}}", "l1".equals(mailApproveHtmlDTO.getLanguage()) ? " to review and approve" : " 查阅并审批");


        if (mailApproveHtmlDTO.isShowSysApproveUrl()) {
            html = html.replace("{{approvePcUrlName}}", StringUtils.isBlank(approveUrlArea.getSysApproveName()) ? ("l1".equals(mailApproveHtmlDTO.getLanguage()) ? "PC" : "PC端审批") : approveUrlArea.getSysApproveName());
            html = html.replace("{{approvePcUrlHref}}", StringUtils.isBlank(approveUrlArea.getSysApproveUrl()) ? "#" : approveUrlArea.getSysApproveUrl());
        } else {
            html = html.replace("{{approvePcUrlName}}", "");
            html = html.replace("{{approvePcUrlHref}}", "");
        }


        Document approveUrlDoc = Jsoup.parse(html);

        if (!mailApproveHtmlDTO.isShowMobApproveUrl()) {
            Element mobApproveUrlDiv = approveUrlDoc.getElementById("mobApproveUrlDiv");
            if (mobApproveUrlDiv != null) {
                mobApproveUrlDiv.remove();
            }
            Element approveUrlSplitIcon = approveUrlDoc.getElementById("approveUrlSplitIcon");
            if (approveUrlSplitIcon != null) {
                approveUrlSplitIcon.remove();
            }
        }

        if (!mailApproveHtmlDTO.isShowSysApproveUrl()) {
            Element sysApproveUrlDiv = approveUrlDoc.getElementById("sysApproveUrlDiv");
            if (sysApproveUrlDiv != null) {
                sysApproveUrlDiv.remove();
            }
            Element approveUrlSplitIcon = approveUrlDoc.getElementById("approveUrlSplitIcon");
            if (approveUrlSplitIcon != null) {
                approveUrlSplitIcon.remove();
            }
        }

        // body().html() gives the body's inner HTML, so the html, head and body wrappers that
        // jsoup adds are left out of the result.
        idHtmlMap.put("approveUrlArea", approveUrlDoc.body().html());

        return idHtmlMap;
    }
}
