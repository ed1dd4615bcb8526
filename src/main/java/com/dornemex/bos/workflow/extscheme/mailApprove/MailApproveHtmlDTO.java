/*
 * Builds the HTML body of an approval mail from one request DTO: buildHtml picks one of two fixed
 * templates, parses it with Jsoup, and fills the element with id container with HTML fragments
 * made by the area classes. Each area builder is handed the whole DTO and returns a map from a
 * block id to its fragment. These maps are merged and then appended in the order of divIdList, so
 * that list decides both which blocks appear and where they go. The show flags gate the history
 * and approve-link blocks, whose ids are added to the list during the build, and two static
 * helpers return defaults for null input.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Mutable holder read by buildHtml and passed whole to every area builder; nothing is checked when
 * a value is set, so all checks happen during the build. Setters are mixed: most return this for
 * chaining, but setProcDefId, setMailTitleArea, setDivIdList, setMailBtnArea, setMailDigestArea,
 * setMailTextAreas and setMailEntriesAreas return void, so a chain stops at any of them.
 */
public class MailApproveHtmlDTO {

    /**
     * Template used when modelStyle is exactly DIV. Areas are appended into the empty div with id
     * container, and the style block after body styles ids and classes such as titleArea,
     * approveBtnArea, approveUrlArea and billDigestArea, so fragments get this look only if they
     * use those names. The .detail rule is declared twice, so the properties of both blocks
     * combine and the later one wins on any conflict. The last rule sets overflow, opacity and
     * position on every div with !important, which outranks the position set by classes like
     * .detail when they are on a div.
     */
    private static final String approveHtml =
            "<!DOCTYPE html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\" />\n" +
            "    <title>邮件审批</title>\n" +
            "</head>\n" +
            "<body>\n" +
            "\n" +
            "<div id = \"container\" class=\"wrap\">\n" +
            "    \n" +
            "</div>\n" +
            "\n" +
            "</body>\n" +
            "\n" +
            "<style>\n" +
            "    .wrap {\n" +
            "        width: 1200px;\n" +
            "        flex-direction: column;\n" +
            "        margin: auto;\n" +
            "        display: flex;\n" +
            "        justify-content: center;\n" +
            "        align-items: center;\n" +
            "    }\n" +
            "    .wrap > div {\n" +
            "        width: 98%;\n" +
            "    }\n" +
            "    .button {\n" +
            "        background-color: #4CAF50;\n" +
            "        border: none;\n" +
            "        color: white;\n" +
            "        padding: 8px 15px;\n" +
            "        text-align: center;\n" +
            "        text-decoration: none;\n" +
            "        display: inline-block;\n" +
            "        font-size: 12px;\n" +
            "        margin-left: 1%;\n" +
            "    }\n" +
            "    #billDigestArea > div {\n" +
            "        flex-basis: 50%;\n" +
            "    }\n" +
            "    .ball {\n" +
            "        width: 10px;\n" +
            "        height: 10px;\n" +
            "        border-radius: 50%;\n" +
            "        border: 2px solid #276FF5;\n" +
            "        background-color: white;\n" +
            "    }\n" +
            "    .progress {\n" +
            "        width: 2px;\n" +
            "        height: 100%;\n" +
            "        margin-left: 6px;\n" +
            "        background-color: #E5E5E5\n" +
            "    }\n" +
            "    .detail {\n" +
            "        margin-left: 23px;\n" +
            "        float: left;\n" +
            "        font-size: 12px;\n" +
            "        color: #4CAF50;\n" +
            "        position: relative;\n" +
            "        top: -20px;\n" +
            "        left: 5px;\n" +
            "    }\n" +
            "    .flow-detail {\n" +
            "        margin: 2px;\n" +
            "    }\n" +
            "    table {\n" +
            "        border-collapse: collapse;\n" +
            "        text-align: center;\n" +
            "    }\n" +
            "    table thead th {\n" +
            "        background-color: #F2F2F2;\n" +
            "        width: 100px;\n" +
            "    }\n" +
            "    table td, table th {\n" +
            "        border: 1px solid rgba(217, 217, 217, 1);\n" +
            "        height: 30px;\n" +
            "        color: #212121;\n" +
            "        font-weight: normal;\n" +
            "        font-size: 12px;\n" +
            "    }\n" +
            "    .flow-detail-info {\n" +
            "        padding: 1px 0;\n" +
            "    }\n" +
            "    .flow-detail-node {\n" +
            "        font-family: MicrosoftYaHeiSemibold;\n" +
            "        font-size: 14px;\n" +
            "        color: #212121;\n" +
            "        letter-spacing: 0;\n" +
            "        line-height: 21px;\n" +
            "        font-weight: 600;\n" +
            "    }\n" +
            "    .flow-detail-info-name {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 14px;\n" +
            "        color: #212121;\n" +
            "        letter-spacing: 0;\n" +
            "        line-height: 21px;\n" +
            "        font-weight: 400;\n" +
            "    }\n" +
            "    .flow-detail-info-date {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 12px;\n" +
            "        color: #999999;\n" +
            "        letter-spacing: 0;\n" +
            "        text-align: right;\n" +
            "        line-height: 21px;\n" +
            "        font-weight: 400;\n" +
            "        float: right;\n" +
            "    }\n" +
            "    .flow-detail-info-result {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 14px;\n" +
            "        color: #1BA854;\n" +
            "        letter-spacing: 0;\n" +
            "        line-height: 21px;\n" +
            "        font-weight: 400;\n" +
            "        margin-left: 25px;\n" +
            "    }\n" +
            "    .c_titleDiv {\n" +
            "        font-family: MicrosoftYaHeiSemibold;\n" +
            "        font-size: 14px;\n" +
            "        color: #333333;\n" +
            "        letter-spacing: 0;\n" +
            "        font-weight: 600;\n" +
            "        padding-bottom: 12px;\n" +
            "        padding-top: 10px;\n" +
            "    }\n" +
            "    .c_fieldDiv {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 12px;\n" +
            "        color: #666666;\n" +
            "        letter-spacing: 0;\n" +
            "        font-weight: 400;\n" +
            "        display: flex;\n" +
            "        flex-basis: 50%;\n" +
            "        padding-bottom: 3px;\n" +
            "    }\n" +
            "    #container {\n" +
            "        background: #FBFCFE;\n" +
            "        box-shadow: 0px 8px 12px 0px rgba(0, 169, 255, 0.2);\n" +
            "        border-radius: 4px;\n" +
            "    }\n" +
            "    #titleArea {\n" +
            "        background: #DBF0FF;\n" +
            "        padding: 25px 0;\n" +
            "        width: 100%;\n" +
            "    }\n" +
            "    #titleContent {\n" +
            "        font-family: MicrosoftYaHei-Bold;\n" +
            "        font-size: 20px;\n" +
            "        color: #333333;\n" +
            "        letter-spacing: 0;\n" +
            "        font-weight: 700;\n" +
            "        padding-left: 1%;\n" +
            "    }\n" +
            "    .c_approveUrl {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 12px;\n" +
            "        color: #276FF5;\n" +
            "        letter-spacing: 0;\n" +
            "        font-weight: 400;\n" +
            "        text-decoration: none;\n" +
            "    }\n" +
            "    .c_approveOption {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 12px;\n" +
            "        color: #666666;\n" +
            "        letter-spacing: 0;\n" +
            "        line-height: 18px;\n" +
            "        font-weight: 400;\n" +
            "    }\n" +
            "    .detail {\n" +
            "        border-bottom: 1px solid #E6E8EE;\n" +
            "        padding-bottom: 10px;\n" +
            "        width: 95%;\n" +
            "    }\n" +
            "    #approveBtnArea {\n" +
            "        background: #F2F9FF;\n" +
            "        border-radius: 2px 2px 0px 0px;\n" +
            "        padding: 10px 0;\n" +
            "        width: 100%;\n" +
            "    }\n" +
            "    #approveUrlArea {\n" +
            "        padding: 12px 0;\n" +
            "        margin-bottom: 20px;\n" +
            "        margin-top: 10px;\n" +
            "        background: #FFFBF2;\n" +
            "        border: 1px solid rgba(255, 224, 166, 1);\n" +
            "        border-radius: 2px;\n" +
            "\n" +
            "    }\n" +
            "    #approveUrlTip {\n" +
            "        font-family: MicrosoftYaHei;\n" +
            "        font-size: 12px;\n" +
            "        color: #212121;\n" +
            "        letter-spacing: 0;\n" +
            "        line-height: 18px;\n" +
            "        font-weight: 400;\n" +
            "        margin-left: 10px;\n" +
            "    }\n" +
            "    .circle-exclamation {\n" +
            "        width: 17px;\n" +
            "        height: 17px;\n" +
            "        border-radius: 50%;\n" +
            "        display: inline-block;\n" +
            "        background-color: #f59e0e;\n" +
            "        font-size: 12px;\n" +
            "        color: white;\n" +
            "        text-align: center;\n" +
            "    }\n" +
            "    .icono-display {\n" +
            "        border: 1px solid;\n" +
            "        width: 14px;\n" +
            "        height: 10px;\n" +
            "        margin: 4px 4px 8px;\n" +
            "        display: inline-block;\n" +
            "        vertical-align: middle;\n" +
            "        position: relative;\n" +
            "        font-style: normal;\n" +
            "        color: #276FF5;\n" +
            "        text-align: left;\n" +
            "        direction: ltr;\n" +
            "        box-sizing: border-box;\n" +
            "    }\n" +
            "    .icono-display-after,.icono-display-before,.icono-iphone-after,.icono-iphone-before{\n" +
            "        box-shadow: inset 0 0 0 32px;\n" +
            "        position: absolute;\n" +
            "        left: 50%;\n" +
            "        transform: translateX(-50%);\n" +
            "    }\n" +
            "    .icono-display-after {\n" +
            "        width: 14px;\n" +
            "        height: 1px;\n" +
            "        bottom: -6px;\n" +
            "    }\n" +
            "    .icono-display-before {\n" +
            "        width: 3px;\n" +
            "        height: 4px;\n" +
            "        bottom: -5px;\n" +
            "    }\n" +
            "    .icono-iphone-after {\n" +
            "        width: 3px;\n" +
            "        height: 3px;\n" +
            "        bottom: -4px;\n" +
            "        border-radius: 50%;\n" +
            "    }\n" +
            "    .icono-iphone-before {\n" +
            "        width: 3px;\n" +
            "        height: 1px;\n" +
            "        top: -2px;\n" +
            "    }\n" +
            "    .icono-iphone {\n" +
            "        display: inline-block;\n" +
            "        vertical-align: middle;\n" +
            "        position: relative;\n" +
            "        font-style: normal;\n" +
            "        color: #276FF5;\n" +
            "        text-align: left;\n" +
            "        direction: ltr;\n" +
            "        box-sizing: border-box;\n" +
            "        border: 1px solid;\n" +
            "        width: 12px;\n" +
            "        height: 18px;\n" +
            "        border-radius: 3px;\n" +
            "        border-width: 5px 1px;\n" +
            "        border-color: transparent;\n" +
            "        box-shadow: 0 0 0 1px, 0 0 0 1px inset;\n" +
            "        margin: 2px 8px 1px 7px;\n" +
            "    }\n" +
            "  div{   overflow:auto !important;   opacity:1 !important;   position: initial !important;  }" +
            "</style>\n" +
            "\n" +
            "</html>";

    /**
     * Template for every modelStyle other than DIV, including null. Here container is a table, so
     * fragments are appended inside the table element and get no stylesheet, only the attributes
     * written on the table itself.
     */
    public static final String tableHtml = "<!doctype html>\n" +
            "<html lang=\"en\">\n" +
            " <head>\n" +
            "  <meta charset=\"UTF-8\">\n" +
            " </head>\n" +
            " <body>\n" +
            "  <table id = \"container\" align=\"center\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" style=\"border-collapse: collapse;\">\n" +
            "  </table>\n" +
            "\n" +
            " </body>\n" +
            "</html>";


    private String procDefId;


    private String actDefId;

    private String pageNum;

    private String language;

    private MailTitleArea mailTitleArea;

    /**
     * Ordered block ids: buildHtml appends fragments in this order and skips ids that have no
     * fragment. It also adds approveHisArea and approveUrlArea to this same list, so the list must
     * be mutable and is changed for the caller.
     */
    private List<String> divIdList;

    private MailBtnArea mailBtnArea;

    private MailDigestArea mailDigestArea;

    private List<MailTextArea> mailTextAreas;

    private List<MailEntriesArea> mailEntriesAreas;

    /**
     * Boxed so it can stay unset: isShowHisApprove reads null as false, while getShowHisApprove
     * returns the raw value.
     */
    private Boolean showHisApprove;

    /**
     * Same null handling; when true and mailApproveUrlArea is non-null, buildHtml adds the
     * approveUrlArea block.
     */
    private Boolean showSysApproveUrl;

    /**
     * Same null handling as the two flags above.
     */
    private Boolean showMobApproveUrl;

    private MailHisApproveArea mailHisApproveArea;

    private MailApproveUrlArea mailApproveUrlArea;

    private String preNidInfo;

    private String addressInfo;

    // 模板类型 DIV/TABLE
    private String modelStyle;

    /**
     * Returns the filled and re-serialized template, or the unparsed template string itself when
     * container is missing or divIdList is null. A null approveHtmlDTO throws
     * NullPointerException, because getModelStyle is called on it first.
     */
    public static String buildHtml(MailApproveHtmlDTO approveHtmlDTO){
        // Exact, case-sensitive match: "div", "TABLE" or null all select tableHtml. Calling equals
        // on the literal keeps a null modelStyle from throwing.
        String html = "DIV".equals(approveHtmlDTO.getModelStyle())? approveHtml: tableHtml;
        // A fresh Document is parsed on every call, so the static templates are never altered and
        // calls share no state apart from the caller's divIdList.
        Document htmlDoc = Jsoup.parse(html);

        Element container;

        // Both templates declare id container, so the lookup normally succeeds. When divIdList is
        // null, no builder runs and the whole branch is skipped.
        if ((container = htmlDoc.getElementById("container")) != null && approveHtmlDTO.getDivIdList() != null) {
            List<String> divIdList = approveHtmlDTO.getDivIdList();
            // Collects fragments from all builders by block id. If two builders return the same
            // key, the later putAll wins, in the order digest, title, btn, entries, text, history,
            // approve URL.
            Map<String, String> idHtmlMap = new HashMap<>();

            // 构建Digest
            if (approveHtmlDTO.getMailDigestArea() != null) {
                // Builders receive the whole DTO rather than just their own area, so they can read
                // any DTO field, such as the column count given by calColCount.
                Map<String, String> digestIdHtml = MailDigestArea.buildDigestArea(approveHtmlDTO);
                idHtmlMap.putAll(digestIdHtml);
            }

            // 构建title
            if (approveHtmlDTO.getMailTitleArea() != null) {
                Map<String, String> titleIdHtml = MailTitleArea.buildTitleArea(approveHtmlDTO);
                idHtmlMap.putAll(titleIdHtml);
            }

            // 构建btn
            if (approveHtmlDTO.getMailBtnArea() != null) {
                Map<String, String> btnIdHtml = MailBtnArea.buildBtnArea(approveHtmlDTO);
                idHtmlMap.putAll(btnIdHtml);
            }

            // 构建entries部分
            if (approveHtmlDTO.getMailEntriesAreas() != null) {
                // Only the list is checked for null; an empty list still calls the builder, and
                // its returned map decides what is appended.
                Map<String, String> entriesIdHtml = MailEntriesArea.buildEntriesArea(approveHtmlDTO);
                idHtmlMap.putAll(entriesIdHtml);
            }

            // 构建text部分
            if (approveHtmlDTO.getMailTextAreas() != null) {
                Map<String, String> textsIdHtmlMap = MailTextArea.buildTextArea(approveHtmlDTO);
                idHtmlMap.putAll(textsIdHtmlMap);
            }

            // 构建审批历史部分
            if (approveHtmlDTO.isShowHisApprove() && approveHtmlDTO.getMailHisApproveArea() != null) {
                // This changes the caller's list. A fixed-size or unmodifiable list throws
                // UnsupportedOperationException here. Calling buildHtml twice with the same DTO
                // adds the id a second time, so the block is then appended twice.
                divIdList.add("approveHisArea");
                Map<String, String> hisApproveIdHtml = MailHisApproveArea.buildHisApproveArea(approveHtmlDTO);
                idHtmlMap.putAll(hisApproveIdHtml);
            }

            // 构建系统审批部分
            if (approveHtmlDTO.isShowSysApproveUrl() && approveHtmlDTO.getMailApproveUrlArea() != null) {
                // Same pattern as the history block. When both are shown, this id is added after
                // approveHisArea, so the approve-URL area comes last.
                divIdList.add("approveUrlArea");
                Map<String, String> approveUrlIdHtml = MailApproveUrlArea.buildApproveUrlArea(approveHtmlDTO);
                idHtmlMap.putAll(approveUrlIdHtml);
            }

            // Output order follows divIdList, not build order. For example, take divIdList
            // [approveBtnArea, titleArea] and a map holding titleArea, approveBtnArea and
            // billDigestArea: the buttons come first, then the title, and the digest is left out
            // because its id is not listed.
            for (String divId : divIdList) {
                // Ids with no fragment, such as a listed area whose DTO field was null, are
                // skipped without error instead of appending null.
                if (!idHtmlMap.containsKey(divId)){
                    continue;
                }

                // Element.append parses the fragment as HTML and adds its nodes as the last
                // children of container. An id listed twice is appended twice.
                container.append(idHtmlMap.get(divId));
            }

            // Serializes the whole modified document, so the returned text is Jsoup's formatting
            // of the template, not the original string.
            html = htmlDoc.html();
        }
        return html;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }

    public String getActDefId() {
        return actDefId;
    }

    public MailApproveHtmlDTO setActDefId(String actDefId) {
        this.actDefId = actDefId;
        return this;
    }

    public MailTitleArea getMailTitleArea() {
        return mailTitleArea;
    }

    public void setMailTitleArea(MailTitleArea mailTitleArea) {
        this.mailTitleArea = mailTitleArea;
    }

    public List<String> getDivIdList() {
        return divIdList;
    }

    public void setDivIdList(List<String> divIdList) {
        this.divIdList = divIdList;
    }

    public MailBtnArea getMailBtnArea() {
        return mailBtnArea;
    }

    public void setMailBtnArea(MailBtnArea mailBtnArea) {
        this.mailBtnArea = mailBtnArea;
    }

    public MailDigestArea getMailDigestArea() {
        return mailDigestArea;
    }

    public void setMailDigestArea(MailDigestArea mailDigestArea) {
        this.mailDigestArea = mailDigestArea;
    }

    public List<MailTextArea> getMailTextAreas() {
        return mailTextAreas;
    }

    public void setMailTextAreas(List<MailTextArea> mailTextAreas) {
        this.mailTextAreas = mailTextAreas;
    }

    public List<MailEntriesArea> getMailEntriesAreas() {
        return mailEntriesAreas;
    }

    public void setMailEntriesAreas(List<MailEntriesArea> mailEntriesAreas) {
        this.mailEntriesAreas = mailEntriesAreas;
    }

    public boolean isShowHisApprove() {
        // Boolean.TRUE.equals gives false for null as well as for FALSE, so an unset flag hides
        // the history block.
        return Boolean.TRUE.equals(showHisApprove);
    }

    /**
     * Primitive overload. A literal null argument resolves to the Boolean overload below instead,
     * which leaves the flag unset.
     */
    public MailApproveHtmlDTO setShowHisApprove(boolean showHisApprove) {
        this.showHisApprove = showHisApprove;
        return this;
    }

    public boolean isShowSysApproveUrl() {
        // Same null-as-false rule as isShowHisApprove.
        return Boolean.TRUE.equals(showSysApproveUrl);
    }

    public MailApproveHtmlDTO setShowSysApproveUrl(boolean showSysApproveUrl) {
        this.showSysApproveUrl = showSysApproveUrl;
        return this;
    }

    public boolean isShowMobApproveUrl() {
        return Boolean.TRUE.equals(showMobApproveUrl);
    }

    public MailApproveHtmlDTO setShowMobApproveUrl(boolean showMobApproveUrl) {
        this.showMobApproveUrl = showMobApproveUrl;
        return this;
    }

    public MailHisApproveArea getMailHisApproveArea() {
        return mailHisApproveArea;
    }

    public MailApproveHtmlDTO setMailHisApproveArea(MailHisApproveArea mailHisApproveArea) {
        this.mailHisApproveArea = mailHisApproveArea;
        return this;
    }

    public MailApproveUrlArea getMailApproveUrlArea() {
        return mailApproveUrlArea;
    }

    public MailApproveHtmlDTO setMailApproveUrlArea(MailApproveUrlArea mailApproveUrlArea) {
        this.mailApproveUrlArea = mailApproveUrlArea;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public MailApproveHtmlDTO setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getModelStyle() {
        return modelStyle;
    }

    public MailApproveHtmlDTO setModelStyle(String modelStyle) {
        this.modelStyle = modelStyle;
        return this;
    }

    public String getPageNum() {
        return pageNum;
    }

    public MailApproveHtmlDTO setPageNum(String pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    public Boolean getShowHisApprove() {
        return showHisApprove;
    }

    /**
     * Accepts null, which isShowHisApprove reads as false and getShowHisApprove returns unchanged.
     */
    public MailApproveHtmlDTO setShowHisApprove(Boolean showHisApprove) {
        this.showHisApprove = showHisApprove;
        return this;
    }

    public Boolean getShowSysApproveUrl() {
        return showSysApproveUrl;
    }

    public MailApproveHtmlDTO setShowSysApproveUrl(Boolean showSysApproveUrl) {
        this.showSysApproveUrl = showSysApproveUrl;
        return this;
    }

    public Boolean getShowMobApproveUrl() {
        return showMobApproveUrl;
    }

    public MailApproveHtmlDTO setShowMobApproveUrl(Boolean showMobApproveUrl) {
        this.showMobApproveUrl = showMobApproveUrl;
        return this;
    }

    public String getPreNidInfo() {
        return preNidInfo;
    }

    public MailApproveHtmlDTO setPreNidInfo(String preNidInfo) {
        this.preNidInfo = preNidInfo;
        return this;
    }

    public String getAddressInfo() {
        return addressInfo;
    }

    public MailApproveHtmlDTO setAddressInfo(String addressInfo) {
        this.addressInfo = addressInfo;
        return this;
    }

    /**
     * Returns "" for null; otherwise the text as given. The area that embeds it escapes it once.
     */
    public static String replaceNullStr(String replaceStr) {
        // Any non-null value, including an empty or blank string, is returned unchanged.
        if (replaceStr == null) {
            return "";
        }
        return replaceStr;
    }

    // 摘要区域的列数，未设置时默认2列
    public static Integer calColCount(MailApproveHtmlDTO approveHtmlDTO){
        // Each link in the chain is checked, so a null DTO, a missing digest area or an unset
        // colCount all fall back to 2. For example, colCount 3 returns 3, while a DTO without a
        // digest area returns 2. The value is not range-checked, so 0 or a negative count is
        // returned as given.
        if (approveHtmlDTO != null && approveHtmlDTO.getMailDigestArea() != null && approveHtmlDTO.getMailDigestArea().getColCount() != null) {
            return approveHtmlDTO.getMailDigestArea().getColCount();
        }
        return 2;
    }
}
