/*
 * Holds one field of the mail's summary section, set through setters that return this so calls can
 * be chained. MailDigestArea reads the name, value, style and display flag to render each cell or
 * row, and HTML-escapes the name and value there, so they hold plain text.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

public class MailDigestField {

    /**
     * 原始字段名称
     */
    private String digestFieldOriginalName;

    /**
     * Label shown before the colon; a null is passed through MailApproveHtmlDTO.replaceNullStr
     * before escaping.
     */
    private String digestFieldName;

    private String digestFieldCode;

    /**
     * CSS declarations separated by semicolons. In the table layout a flex-basis percentage here,
     * read from the first field only, sets the column count when none is set. In the div layout it
     * replaces the row's whole style attribute.
     */
    private String fieldStyle;

    /**
     * Display text of the field; it is escaped before insertion, so any markup here appears as
     * literal text.
     */
    private String digestFieldValue;

    /**
     * 字段类型
     */
    private String digestFieldType;

    private String enumPk;

    private String displayVar;

    /**
     * 是否展示值 true 展示 false不展示
     */
    private Boolean outDisplayValue;

    public String getDigestFieldName() {
        return digestFieldName;
    }

    public MailDigestField setDigestFieldName(String digestFieldName) {
        this.digestFieldName = digestFieldName;
        return this;
    }

    public String getDigestFieldCode() {
        return digestFieldCode;
    }

    public MailDigestField setDigestFieldCode(String digestFieldCode) {
        this.digestFieldCode = digestFieldCode;
        return this;
    }

    public String getFieldStyle() {
        return fieldStyle;
    }

    public MailDigestField setFieldStyle(String fieldStyle) {
        this.fieldStyle = fieldStyle;
        return this;
    }

    public String getDigestFieldValue() {
        return digestFieldValue;
    }

    public MailDigestField setDigestFieldValue(String digestFieldValue) {
        this.digestFieldValue = digestFieldValue;
        return this;
    }

    public String getDigestFieldOriginalName() {
        return digestFieldOriginalName;
    }

    public MailDigestField setDigestFieldOriginalName(String digestFieldOriginalName) {
        this.digestFieldOriginalName = digestFieldOriginalName;
        return this;
    }

    public String getDigestFieldType() {
        return digestFieldType;
    }

    public MailDigestField setDigestFieldType(String digestFieldType) {
        this.digestFieldType = digestFieldType;
        return this;
    }

    public String getEnumPk() {
        return enumPk;
    }

    public MailDigestField setEnumPk(String enumPk) {
        this.enumPk = enumPk;
        return this;
    }

    public String getDisplayVar() {
        return displayVar;
    }

    public MailDigestField setDisplayVar(String displayVar) {
        this.displayVar = displayVar;
        return this;
    }

    public Boolean getOutDisplayValue() {
        return outDisplayValue;
    }

    /**
     * Null is a valid third state: the renderers hide a field only when this is Boolean.FALSE.
     */
    public MailDigestField setOutDisplayValue(Boolean outDisplayValue) {
        this.outDisplayValue = outDisplayValue;
        return this;
    }
}
