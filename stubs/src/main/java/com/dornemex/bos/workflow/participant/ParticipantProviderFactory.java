package com.dornemex.bos.workflow.participant;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfEngine;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's participant provider factory: the provider reads the user from
 * T_PM_USER and its person (FPERSONID); an unknown user has no participant.
 */
public final class ParticipantProviderFactory {
    private ParticipantProviderFactory() {
    }

    public static IParticipantProvider getParticipantProvider(WfEngine engine) {
        return new IParticipantProvider() {
            public Person getPersonByUserId(Context ctx, String userId) throws WfException {
                try {
                    List rows = SQL.executeQuery(ctx, "select FID, FPERSONID, FNAME from T_PM_USER where FID = ?",
                            new int[] { Types.VARCHAR }, new Object[] { userId });
                    if (rows.isEmpty()) {
                        return null;
                    }
                    Map row = (Map) rows.get(0);
                    return new Person((String) row.get("fid"), (String) row.get("fpersonid"), (String) row.get("fname"));
                } catch (BOSException e) {
                    throw new WfException(e);
                }
            }
        };
    }
}
