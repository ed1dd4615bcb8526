/*
 * Drives the e-mail send-queue facade through a full round: adding, reading, full and partial
 * updates, existence checks, key listing, sorting, querying and deletion. It also covers long
 * content, a remote instance bound to an object context, and a named session. The nested address
 * travels with each message and is checked in writes, reads and deletes.
 */
package com.dornemex.eas.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.BOSObjectFactory;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.metadata.entity.EntityViewInfo;
import com.dornemex.bos.metadata.entity.FilterInfo;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SelectorItemInfo;
import com.dornemex.bos.metadata.entity.SorterItemCollection;

import java.util.Locale;

import org.junit.Test;

public class EmailSendMessageFactoryTest {
    /**
     * JUnit builds a new instance per test, so nanoTime gives each test its own data center and an
     * empty queue.
     */
    private final Context ctx = new Context(null, "eas", "mailq" + System.nanoTime(), Locale.ENGLISH);

    private static EmailSendMessageInfo mail(String title, String to) {
        EmailSendMessageInfo info = new EmailSendMessageInfo();
        EmailAddressInfo address = new EmailAddressInfo();
        address.setTo(to);
        info.setAddress(address);
        info.setTitle(title);
        info.setContent("body of " + title);
        info.setMimeType(MimeTypeEnum.HTML);
        info.setPriority(PriorityEnum.HIGHT);
        info.setRevertible(true);
        return info;
    }

    @Test
    public void queueAddReadUpdateListDelete() throws Exception {
        IEmailSendMessage queue = EmailSendMessageFactory.getLocalInstance(ctx);
        IObjectPK pk = queue.addnew(mail("first", "a@example.org"));
        queue.addnew(mail("second", "b@example.org"));
        assertTrue(pk.toString().endsWith("634E827F"));

        EmailSendMessageInfo read = queue.getEmailSendMessageInfo(pk);
        assertEquals("first", read.getTitle());
        assertEquals("a@example.org", read.getAddress().getTo());
        assertEquals(MimeTypeEnum.HTML, read.getMimeType());
        assertEquals(PriorityEnum.HIGHT, read.getPriority());
        assertTrue(read.isRevertible());

        read.setTitle("changed");
        read.getAddress().setCc("c@example.org");
        queue.update(pk, read);
        // Reads back by OQL to confirm that the full update saved both the new title and the new
        // cc of the nested address.
        read = queue.getEmailSendMessageInfo("where title = 'changed'");
        assertEquals("c@example.org", read.getAddress().getCc());

        // only the selected property is written
        read.setTitle("partial");
        read.setContent("not written");
        SelectorItemCollection sel = new SelectorItemCollection();
        sel.add(new SelectorItemInfo("title"));
        queue.updatePartial(read, sel);
        read = queue.getEmailSendMessageInfo(pk, sel);
        assertEquals("partial", read.getTitle());
        // The content stays "body of first" because only title was in the selector.
        assertEquals("body of first", read.getContent());

        assertTrue(queue.exists(pk));
        assertTrue(queue.exists(new FilterInfo("title = 'second'")));
        assertFalse(queue.exists("where title = 'none'"));
        assertEquals(2, queue.getPKList().length);
        // Titles are now "partial" and "second"; sorted descending, "second" comes first because
        // 's' sorts after 'p'.
        IObjectPK[] sorted = queue.getPKList(new FilterInfo(""), new SorterItemCollection("title desc"));
        assertEquals("second", queue.getEmailSendMessageInfo(sorted[0]).getTitle());
        assertEquals(1, queue.getEmailSendMessageCollection(new EntityViewInfo("title = 'partial'")).size());
        assertEquals("b@example.org", queue.getEmailSendMessageCollection("where title = 'second'").get(0).getAddress().getTo());

        // Deleting by OQL returns the keys it removed, here exactly one.
        assertEquals(1, queue.delete("where title = 'second'").length);
        queue.delete(pk);
        assertEquals(0, queue.getEmailSendMessageCollection().size());
        // The address table is empty too, so deleting a message is expected to remove its address
        // row as well.
        assertEquals(0, com.dornemex.bos.service.job.util.SQL.executeQuery(ctx, "select FID from T_MO_EMAILADDRESS").size());
    }

    @Test
    public void longContentAndRemoteInstances() throws Exception {
        EmailSendMessageInfo info = mail("long", "a@example.org");
        StringBuilder text = new StringBuilder();
        // 500 appends of 10 characters give exactly 5000 characters.
        while (text.length() < 5000) {
            text.append("0123456789");
        }
        // Content is nulled so that only longContent carries the text, and the read must keep
        // content null.
        info.setContent(null);
        info.setLongContent(text.toString());
        IObjectPK pk = EmailSendMessageFactory.getRemoteInstanceWithObjectContext(ctx).addnew(info);

        // The session is named after the context's data center, so the context-free remote
        // instance and the local instance looked up by that name must both find the stored
        // message.
        BOSObjectFactory.openSession("s-" + ctx.getAIS(), ctx);
        EmailSendMessageInfo read = EmailSendMessageFactory.getRemoteInstance().getEmailSendMessageInfo(pk);
        assertEquals(5000, read.getLongContent().length());
        assertNull(read.getContent());
        assertTrue(EmailSendMessageFactory.getLocalInstance("s-" + ctx.getAIS()).exists(pk));
    }
}
