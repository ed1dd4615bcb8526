/*
 * Tests VariousAttachmentInfoMaker against one in-memory H2 database that every test in the class
 * shares. Class setup forces an English locale, points the host at a fresh database and seeds one
 * user and one control unit. It then takes the local attachment and attachment-FTP facades that
 * the tests pass to the maker. Some tests build attachment infos from SimpleAttachmentInfo input
 * and store them. Others insert attachment rows straight into T_BAS_ATTACHMENT with row() and read
 * them back as ComplexAttachmentInfo, either singly, through a selector or as an OQL-driven
 * collection.
 */
package com.dornemex.eas.base.attachment.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.attachment.AttachmentFactory;
import com.dornemex.eas.base.attachment.AttachmentFtpFacadeFactory;
import com.dornemex.eas.base.attachment.AttachmentInfo;
import com.dornemex.eas.base.attachment.BoAttchAssoFactory;
import com.dornemex.eas.base.attachment.IAttachment;
import com.dornemex.eas.base.attachment.IAttachmentFtpFacade;
import com.dornemex.eas.base.attachment.common.ComplexAttachmentInfo;
import com.dornemex.eas.base.attachment.common.ComplexAttachmentInfoCollection;
import com.dornemex.eas.base.attachment.common.ComplexAttachmentInfoSelector;
import com.dornemex.eas.base.attachment.common.SimpleAttachmentInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class VariousAttachmentInfoMakerTest {

    /**
     * Seventeen bytes of UTF-8 text, used as file content throughout and compared byte for byte
     * after each read.
     */
    static final byte[] DATA = "quarterly figures".getBytes(StandardCharsets.UTF_8);
    static Locale before;
    static Context ctx;
    static IAttachment ia;
    static IAttachmentFtpFacade ftp;
    /**
     * One bill ID shared by the tests; the attachment link rows are keyed by it, and its type part
     * is checked in the first test.
     */
    static String bill = BOSUuid.create("ABCD1234").toString();

    @BeforeClass
    public static void setUp() throws Exception {
        // The old default locale is saved so tearDown can restore it, and English is forced
        // because assertions such as "Yes" compare localized texts.
        before = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        // nanoTime gives each run its own database name, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections so every test sees the seeded rows; it is set before
        // the Context and the inserts below.
        System.setProperty("host.db.url", "jdbc:h2:mem:attach-" + System.nanoTime() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        ctx = new Context(new ObjectUuidPK("user-1"), "eas", "attach", Locale.ENGLISH);
        // The context's user is user-1, so seeding its name lets creator and updater names resolve
        // to "Anna", and cu-1 gives cuName "Head office".
        sql("insert into T_PM_USER (FID, FNAME) values (?, ?)", "user-1", "Anna");
        sql("insert into T_ORG_CTRLUNIT (FID, FNAME) values (?, ?)", "cu-1", "Head office");
        ia = AttachmentFactory.getLocalInstance(ctx);
        ftp = AttachmentFtpFacadeFactory.getLocalInstance(ctx);
    }

    @AfterClass
    public static void tearDown() {
        Locale.setDefault(before);
        System.clearProperty("host.db.url");
    }

    /**
     * Derives one JDBC type per argument: byte[] becomes VARBINARY, Integer becomes INTEGER, and
     * anything else, null included, becomes VARCHAR. For the arguments of row() that gives VARCHAR
     * ×4, VARBINARY, INTEGER, VARCHAR ×2.
     */
    static void sql(String sql, Object... args) throws BOSException {
        int[] types = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof byte[] ? Types.VARBINARY : args[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR;
        }
        SQL.executeUpdate(ctx, sql, types, args);
    }

    /**
     * Writes an attachment row directly, without the maker, with description fixed to "stored".
     * The size is passed apart from the bytes, so a test can record a size that the stored bytes
     * don't match.
     */
    static void row(String id, String name, String ext, byte[] file, int size) throws BOSException {
        sql("insert into T_BAS_ATTACHMENT (FID, FNAME, FSIMPLENAME, FDESCRIPTION, FFILE, FSIZEINBYTE, FCREATOR, FCU)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)", id, name, ext, "stored", file, size, "user-1", "cu-1");
    }

    /**
     * Every info built here is marked shared, so a test can see the maker clear that flag, as it
     * does for links.
     */
    static SimpleAttachmentInfo sai(String name, String ext, byte[] content) {
        SimpleAttachmentInfo sai = new SimpleAttachmentInfo();
        sai.setMainName(name);
        sai.setExtName(ext);
        sai.setContent(content);
        sai.setIsShared(true);
        return sai;
    }

    @Test
    public void fileIsStoredWithItsBillLinkAndReadBack() throws Exception {
        SimpleAttachmentInfo sai = sai("report", "pdf", DATA);
        sai.setCode("A-1");
        sai.setAttachTypeEnum("IMAGE");
        AttachmentInfo ai = VariousAttachmentInfoMaker.makeAttachmentInfo(ia, bill, sai);
        // Expects a purely numeric attach ID of 18 to 21 digits.
        assertTrue(ai.getString("attachID").matches("\\d{18,21}"));
        assertEquals("Yes", ai.getString("sharedDesc"));
        String id = ia.addnew(ai).toString();

        assertArrayEquals(new String[] { id }, BoAttchAssoFactory.getLocalInstance(ctx).getAttchIDsByBoID(bill));
        // Result maps from SQL.executeQuery are read with lower-case column keys, as in the next
        // assertion.
        List rows = SQL.executeQuery(ctx, "select FASSOBUSOBJTYPE from T_BAS_BOATTCHASSO where FBOID = ?",
                new int[] { Types.VARCHAR }, new Object[] { bill });
        // The link row's object type must equal the value given to BOSUuid.create when the bill ID
        // was made.
        assertEquals("ABCD1234", ((Map) rows.get(0)).get("fassobusobjtype"));

        ComplexAttachmentInfo cai = VariousAttachmentInfoMaker.makeComplexAttachmentInfo(ia, ftp, id);
        assertArrayEquals(DATA, cai.getContent());
        assertEquals("report", cai.getMainName());
        assertEquals("pdf", cai.getExtName());
        assertEquals("A-1", cai.getCode());
        assertTrue(cai.getIsShared());
        assertEquals("Anna", cai.getCreatorName());
        // Updater equals creator because the same context user both created and stored the
        // attachment.
        assertEquals("Anna", cai.getUpdatorName());
        assertEquals(id, cai.getId());
        assertTrue(cai.getCreateTime() != null);
    }

    @Test
    public void linkIsTypedUrlAndNeverShared_fileMayGiveOnlyItsLength() throws Exception {
        // The input is marked shared and has the "url" extension; the maker is expected to type it
        // URL and clear the shared flag.
        AttachmentInfo link = VariousAttachmentInfoMaker.makeAttachmentInfo(ia, bill, sai("https://example.org/a", "url", null));
        assertEquals("URL", link.getType());
        assertFalse(link.isIsShared());

        SimpleAttachmentInfo remote = sai("scan", "tif", null);
        // With no content, the given length is expected to become the size in bytes.
        remote.setLength(2560);
        AttachmentInfo ai = VariousAttachmentInfoMaker.makeAttachmentInfo(ia, bill, remote);
        assertEquals(2560, ai.getSizeInByte());
    }

    @Test
    public void contextFormSharesAFileAndTakesALinkWithoutContent() throws Exception {
        // The context-taking maker is expected to keep a file shared ("Yes") but report a link as
        // not shared ("No"), with its size taken from the length.
        AttachmentInfo ai = VariousAttachmentInfoMaker.makeAppAttachmentInfo(ctx, ia, bill, sai("report", "pdf", DATA));
        assertTrue(ai.isIsShared());
        assertEquals("Yes", ai.getString("sharedDesc"));
        SimpleAttachmentInfo remote = sai("https://example.org/a", "url", null);
        remote.setLength(40);
        AttachmentInfo link = VariousAttachmentInfoMaker.makeAppAttachmentInfo(ctx, ia, bill, remote);
        assertEquals("URL", link.getType());
        assertEquals(40, link.getSizeInByte());
        assertEquals("No", link.getString("sharedDesc"));
    }

    @Test
    public void packedContentIsUnpacked_brokenPackIsRefused() throws Exception {
        String id = BOSUuid.create("B5F0D4C1").toString();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // try-with-resources closes the zip before toByteArray below, so the archive is complete
        // when it is stored.
        try (ZipOutputStream zip = new ZipOutputStream(packed)) {
            zip.putNextEntry(new ZipEntry("data"));
            zip.write(DATA);
        }
        // Stores the zipped bytes but records the unpacked size, 17; the read must give back the
        // original DATA.
        row(id, "packed", "txt", packed.toByteArray(), DATA.length);
        ComplexAttachmentInfo cai = VariousAttachmentInfoMaker.makeComplexAttachmentInfo(ia, ftp, id);
        assertArrayEquals(DATA, cai.getContent());
        assertEquals("Head office", cai.getCuName());

        String broken = BOSUuid.create("B5F0D4C1").toString();
        // Plain, unzipped bytes are stored with a size of 100 against their real 17 bytes, and the
        // read must fail with BOSException.
        row(broken, "broken", "txt", DATA, 100);
        try {
            VariousAttachmentInfoMaker.makeComplexAttachmentInfo(ia, ftp, broken);
            fail();
        } catch (BOSException expected) {
        }
    }

    @Test
    public void selectorChoosesFieldsAndWhetherContentIsFetched() throws Exception {
        String id = BOSUuid.create("B5F0D4C1").toString();
        row(id, "chosen", "txt", DATA, DATA.length);
        ComplexAttachmentInfoSelector names = new ComplexAttachmentInfoSelector();
        // Only name and simpleName are chosen, and content is not asked for, so description and
        // content are expected to stay null.
        names.select("name", "simpleName");
        ComplexAttachmentInfo cai = VariousAttachmentInfoMaker.makeComplexAttachmentInfo(ia, ftp, id, names);
        assertEquals("chosen", cai.getMainName());
        assertNull(cai.getDescription());
        assertNull(cai.getContent());

        ComplexAttachmentInfoSelector content = new ComplexAttachmentInfoSelector();
        content.select("sizeInByte", "description");
        // Content is fetched only when the selector asks for it, and mainName stays null because
        // name is not selected here.
        content.setHasContent(true);
        cai = VariousAttachmentInfoMaker.makeComplexAttachmentInfo(ia, ftp, id, content);
        assertArrayEquals(DATA, cai.getContent());
        assertEquals("stored", cai.getDescription());
        assertNull(cai.getMainName());
        try {
            // A fresh ID has no stored row, so even a selector-based read is expected to throw.
            VariousAttachmentInfoMaker.makeComplexAttachmentInfo(ia, ftp, BOSUuid.create("B5F0D4C1").toString(), names);
            fail();
        } catch (BOSException expected) {
        }
    }

    @Test
    public void collectionFollowsTheOql() throws Exception {
        // "csv" is used by no other test here, so exactly these two rows match, even on the shared
        // database. They are inserted in reverse order so that only the "order by name" clause can
        // put a-first first.
        row(BOSUuid.create("B5F0D4C1").toString(), "b-second", "csv", DATA, DATA.length);
        row(BOSUuid.create("B5F0D4C1").toString(), "a-first", "csv", DATA, DATA.length);
        ComplexAttachmentInfoCollection caic = VariousAttachmentInfoMaker.makeComplexAttachmentInfoCollection(ia,
                "select id, name where simpleName = 'csv' order by name");
        assertEquals(2, caic.size());
        assertEquals("a-first", caic.get(0).getMainName());
        assertEquals("b-second", caic.get(1).getMainName());
        // A bare where clause with no select part is accepted, and no match gives an empty
        // collection rather than an error.
        assertEquals(0, VariousAttachmentInfoMaker.makeComplexAttachmentInfoCollection(ia, "where simpleName = 'none'").size());
    }
}
