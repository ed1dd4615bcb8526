/*
 * Checks that a workflow text message's assignment id is the first ';'-separated entry of its
 * source id header, and null when that header is absent.
 */
package com.dornemex.eas.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dornemex.bos.service.message.jms.TextMessage;

import org.junit.Test;

public class MessageConstantTest {

    @Test
    public void assignmentIdIsTheFirstSourceId() {
        TextMessage msg = new TextMessage();
        msg.setStringHeader(MessageConstant.SOURCEID, "assign1;assign2");
        assertEquals("assign1", MessageConstant.getAssignmentId(msg));
    }

    @Test
    public void assignmentIdIsNullWithoutSourceId() {
        assertNull(MessageConstant.getAssignmentId(new TextMessage()));
    }
}
