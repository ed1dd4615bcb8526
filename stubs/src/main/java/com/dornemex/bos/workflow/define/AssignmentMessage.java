package com.dornemex.bos.workflow.define;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's task message definition of an activity: title and body (and the
 * mail's own title and body) per language, whether mail goes out and whether it repeats the
 * message, the extended parameter, category, source key and the workflow-image switch with its
 * bill id key and bill state. A text set for a null locale holds for every language without
 * its own text.
 */
public class AssignmentMessage {
    private final Map<String, String> texts = new HashMap<String, String>();
    private boolean sendMail;
    private boolean mailSameAsMessage = true;
    private boolean showWfImg;
    private String category;
    private String sourceKey;
    private String billIdKey;
    private String billState;

    private String text(String kind, Locale locale) {
        String v = texts.get(kind + "@" + (locale == null ? "" : locale.getLanguage()));
        return v != null ? v : texts.get(kind + "@");
    }

    private void setText(String kind, Locale locale, String value) {
        texts.put(kind + "@" + (locale == null ? "" : locale.getLanguage()), value);
    }

    public String getTitle(Locale locale) {
        return text("title", locale);
    }

    public void setTitle(Locale locale, String title) {
        setText("title", locale, title);
    }

    public String getBody(Locale locale) {
        return text("body", locale);
    }

    public void setBody(Locale locale, String body) {
        setText("body", locale, body);
    }

    public String getMailTitle(Locale locale) {
        return text("mailTitle", locale);
    }

    public void setMailTitle(Locale locale, String title) {
        setText("mailTitle", locale, title);
    }

    public String getMailBody(Locale locale) {
        return text("mailBody", locale);
    }

    public void setMailBody(Locale locale, String body) {
        setText("mailBody", locale, body);
    }

    public String getExtendParam(Locale locale) {
        return text("extendParam", locale);
    }

    public boolean isSendMail() {
        return sendMail;
    }

    public void setSendMail(boolean sendMail) {
        this.sendMail = sendMail;
    }

    public boolean isMailSameAsMessage() {
        return mailSameAsMessage;
    }

    public void setMailSameAsMessage(boolean mailSameAsMessage) {
        this.mailSameAsMessage = mailSameAsMessage;
    }

    public boolean isShowWfImg() {
        return showWfImg;
    }

    public String getCategory() {
        return category;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getBillIdKey() {
        return billIdKey;
    }

    public String getBillState() {
        return billState;
    }
}
