package com.dornemex.bos.workflow.define.enhanced;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's SMS (enhanced message) definition of an activity: the text per
 * language (a null locale: every language without its own text), the type bits and whether SMS
 * is on.
 */
public class EMessage {
    private final Map<String, String> contents = new HashMap<String, String>();
    private int type;
    private boolean enable;

    public String getContent(Locale locale) {
        String v = contents.get(locale == null ? "" : locale.getLanguage());
        return v != null ? v : contents.get("");
    }

    public void setContent(Locale locale, String content) {
        contents.put(locale == null ? "" : locale.getLanguage(), content);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
