package com.dornemex.bos.workflow.engine.parser;

import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.engine.core.IFlowParser;
import com.dornemex.cbos.process.vm.model.Flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host's flow parser (loaded by this class name): the diagram lists each
 * transition "from -> to [condition type]", the micro programs each activity "id: kind name".
 */
public class FlowParser implements IFlowParser {
    public Flow parse(ProcessDef def) {
        List<String> diagram = new ArrayList<String>();
        List<String> programs = new ArrayList<String>();
        for (ActivityDef act : def.getActivities()) {
            programs.add(act.getID() + ": " + act.getClass().getSimpleName() + " " + act.getName(Locale.getDefault()));
            for (TransitionDef t : act.getOutgoingTransitions()) {
                diagram.add(t.getFrom().getID() + " -> " + t.getTo().getID() + " [" + t.getCondition().getConditionType() + "]");
            }
        }
        return new Flow(diagram, programs);
    }
}
