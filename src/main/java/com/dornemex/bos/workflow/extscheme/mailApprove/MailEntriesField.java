/*
 * Carries one column's header name, code and original name, plus a field type, an enum key, a
 * display variable and a visibility flag. Each is set through a setter that returns this for
 * chaining.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

public class MailEntriesField {

    private String thName;
    private String thCode;
    private String thOrigName;
    /**
     * 字段类型
     */
    private String digestFieldType;

    /**
     * Spelled enumPK here with getEnumPK and setEnumPK, while MailDigestField uses enumPk, so
     * bean-style property names differ between the two classes.
     */
    private String enumPK;

    private String displayVar;

    /**
     * 是否展示值 true 展示 false不展示
     */
    private Boolean outDisplayValue;

    public String getThName() {
        return thName;
    }

    public MailEntriesField setThName(String thName) {
        this.thName = thName;
        return this;
    }

    public String getThCode() {
        return thCode;
    }

    public MailEntriesField setThCode(String thCode) {
        this.thCode = thCode;
        return this;
    }

    public String getThOrigName() {
        return thOrigName;
    }

    public MailEntriesField setThOrigName(String thOrigName) {
        this.thOrigName = thOrigName;
        return this;
    }
    public String getDigestFieldType() {
        return digestFieldType;
    }

    public MailEntriesField setDigestFieldType(String digestFieldType) {
        this.digestFieldType = digestFieldType;
        return this;
    }

    public String getEnumPK() {
        return enumPK;
    }

    public MailEntriesField setEnumPK(String enumPK) {
        this.enumPK = enumPK;
        return this;
    }

    public String getDisplayVar() {
        return displayVar;
    }

    public MailEntriesField setDisplayVar(String displayVar) {
        this.displayVar = displayVar;
        return this;
    }

    public Boolean getOutDisplayValue() {
        return outDisplayValue;
    }

    /**
     * The flag is a boxed Boolean, so it can be null as well as true or false.
     */
    public MailEntriesField setOutDisplayValue(Boolean outDisplayValue) {
        this.outDisplayValue = outDisplayValue;
        return this;
    }
}
