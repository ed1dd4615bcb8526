package com.dornemex.bos.workflow.service;

import com.dornemex.bos.workflow.workcalendar.IWorkCalendarDayProvider;

/**
 * Stand-in for the host's work calendar service, the provider used when none is configured:
 * one instance for the server.
 */
public final class WorkCalendarService implements IWorkCalendarDayProvider {
    private static final WorkCalendarService INSTANCE = new WorkCalendarService();

    private WorkCalendarService() {
    }

    public static WorkCalendarService getInstance() {
        return INSTANCE;
    }
}
