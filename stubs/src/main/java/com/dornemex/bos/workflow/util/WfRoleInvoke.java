package com.dornemex.bos.workflow.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;

/**
 * Stand-in for the host's workflow role tests: the bill's property (an applier or an org unit,
 * as id or object) is looked up among the role's members in T_WFR_ROLEMEMBER; "include" asks
 * for a member, otherwise for a non-member. Roles and role groups are the same table here.
 */
public final class WfRoleInvoke {
    private static final WfRoleInvoke INSTANCE = new WfRoleInvoke();

    private WfRoleInvoke() {
    }

    public static WfRoleInvoke getInstance() {
        return INSTANCE;
    }

    public boolean test(Context ctx, String roleId, IObjectValue bizObject, String propName, boolean include) throws BOSException {
        Object v = bizObject.get(propName);
        if (v instanceof IObjectValue) {
            v = ((IObjectValue) v).get("id");
        }
        boolean member = v != null && !SQL.executeQuery(ctx,
                "select FMEMBERID from T_WFR_ROLEMEMBER where FROLEID = ? and FMEMBERID = ?",
                new int[] { Types.VARCHAR, Types.VARCHAR }, new Object[] { roleId, v.toString() }).isEmpty();
        return member == include;
    }

    public boolean test4RoleGroupByApplier(Context ctx, String roleId, IObjectValue bizObject, String propName, boolean include) throws BOSException {
        return test(ctx, roleId, bizObject, propName, include);
    }

    public boolean testByOrgProName(Context ctx, String roleId, IObjectValue bizObject, String propName, boolean include) throws BOSException {
        return test(ctx, roleId, bizObject, propName, include);
    }

    public boolean test4RoleGroupByOrgProName(Context ctx, String roleId, IObjectValue bizObject, String propName, boolean include) throws BOSException {
        return test(ctx, roleId, bizObject, propName, include);
    }
}
