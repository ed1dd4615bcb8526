package com.dornemex.bos.workflow.biz;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;

/**
 * Stand-in for the host's finder of the process definitions a person may start for a business
 * function's operation.
 */
public interface IBizProcFinder {
    BizProcInfo[] findProcDef(Person person, PerformerType type, String functionName, String packageName,
            String actionName) throws WfException;
}
