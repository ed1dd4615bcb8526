package com.dornemex.eas.base.permission;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.eas.basedata.person.PersonFactory;
import com.dornemex.eas.basedata.person.PersonInfo;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's user factory: users read from T_PM_USER, with their person filled in
 * when the OQL asks for "person.*".
 */
public final class UserFactory {
    private static final EntityTable<UserInfo> TABLE = new EntityTable<UserInfo>("T_PM_USER", UserInfo.class);

    private UserFactory() {
    }

    public static IUser getLocalInstance(final Context ctx) throws BOSException {
        return new IUser() {
            public UserInfo getUserInfo(IObjectPK pk) throws BOSException {
                return TABLE.getValue(ctx, pk);
            }

            public UserInfo getUserInfo(String oql) throws BOSException, EASBizException {
                UserInfo user = TABLE.getValue(ctx, oql);
                if (oql.contains("person.*") && user.getString("personId") != null) {
                    PersonInfo person = PersonFactory.getLocalInstance(ctx)
                            .getPersonInfo(new ObjectUuidPK(user.getString("personId")));
                    user.setPerson(person);
                }
                return user;
            }
        };
    }
}
