package com.dornemex.bos.workflow.workcalendar;

/**
 * Stand-in for the host's work calendar day provider; the class is named in the engine
 * configuration and the engine calls none of its members.
 */
public interface IWorkCalendarDayProvider {
}
