/*
 * Checks InputType lookups by name and by int value, and that the map, list and iterator views
 * agree on all nine constants in declaration order.
 */
package com.dornemex.eas.base.multiapprove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class InputTypeTest {

    @Test
    public void looksUpByNameAndIntAndListsInDeclarationOrder() {
        assertSame(InputType.EMAIL, InputType.getEnum("EMAIL"));
        assertSame(InputType.EMAIL, InputType.getEnum(InputType.EMAIL_VALUE));
        assertEquals(8, InputType.EMAIL.getValue());
        // Name lookup is case-sensitive and gives null, not an exception, for an unknown name.
        assertNull(InputType.getEnum("email"));
        // Values run from 0 to 8, so 9 is out of range and gives null.
        assertNull(InputType.getEnum(9));
        assertEquals(9, InputType.getEnumMap().size());
        assertSame(InputType.SMS, InputType.getEnumMap().get("SMS"));
        List list = InputType.getEnumList();
        assertEquals(9, list.size());
        // The list index must equal each constant's value, so declaration order and values 0 to 8
        // line up.
        for (int i = 0; i < list.size(); i++) {
            assertEquals(i, ((InputType) list.get(i)).getValue());
        }
        // The iterator must give the same constants in the same order, and no more than the list
        // holds.
        Iterator it = InputType.iterator();
        for (Object type : list) {
            assertSame(type, it.next());
        }
        assertFalse(it.hasNext());
    }
}
