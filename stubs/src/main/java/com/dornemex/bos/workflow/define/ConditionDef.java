package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's transition condition: its type, its expressions and the applier and
 * org role tests (role id, property name, include flag).
 */
public class ConditionDef {
    private ConditionType conditionType = ConditionType.NONE;
    private final ExpressionCollection xpressionList = new ExpressionCollection();
    private String wfRoleId;
    private String wfrAppl;
    private boolean includeRole = true;
    private String orgWfRoleId;
    private String wfrOrgAttribute;
    private boolean orgIncludeRole = true;

    public ConditionType getConditionType() {
        return conditionType;
    }

    public void setConditionType(ConditionType conditionType) {
        this.conditionType = conditionType;
    }

    public ExpressionCollection getXpressionList() {
        return xpressionList;
    }

    public String getWfRoleId() {
        return wfRoleId;
    }

    public String getWfrAppl() {
        return wfrAppl;
    }

    public boolean isIncludeRole() {
        return includeRole;
    }

    public String getOrgWfRoleId() {
        return orgWfRoleId;
    }

    public String getWFROrgAttribute() {
        return wfrOrgAttribute;
    }

    public boolean isOrgIncludeRole() {
        return orgIncludeRole;
    }

    public void setOrgRole(String roleId, String propertyName, boolean include) {
        this.orgWfRoleId = roleId;
        this.wfrOrgAttribute = propertyName;
        this.orgIncludeRole = include;
    }
}
