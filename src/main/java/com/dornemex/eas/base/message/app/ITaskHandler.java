package com.dornemex.eas.base.message.app;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;

/**
 * A handler that HandlerContainer runs for every assignment created.
 */
public interface ITaskHandler
{
	void execute(AssignmentCreationEvent ed) throws Exception;
}
