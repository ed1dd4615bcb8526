package com.dornemex.bos.workflow.enactment.message;

import com.dornemex.bos.Context;

/**
 * Filters the receivers of a workflow SMS; the class is named by the Workflow/SmsReceiverFilter
 * setting.
 */
public interface ISmsReceiverFilter {
	/**
	 * @param userIds user ids joined by ";"
	 * @return the ids that still get the SMS, joined by ";"; empty or null when none
	 */
	String filter(Context ctx, String userIds);
}
