package com.dornemex.eas.basedata.person;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's person factory: persons read from T_BD_PERSON.
 */
public final class PersonFactory {
    static final EntityTable<PersonInfo> TABLE = new EntityTable<PersonInfo>("T_BD_PERSON", PersonInfo.class);

    private PersonFactory() {
    }

    public static IPerson getLocalInstance(final Context ctx) throws BOSException {
        return new IPerson() {
            public PersonInfo getPersonInfo(IObjectPK pk) throws BOSException {
                return TABLE.getValue(ctx, pk);
            }
        };
    }
}
