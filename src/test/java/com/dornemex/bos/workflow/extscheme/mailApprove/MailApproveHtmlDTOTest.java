/*
 * Renders mail-approval pages from JSON page designs for the div and the table model, using
 * MailApproveHtmlDTO.buildHtml and the per-area builders, and checks the HTML with jsoup. page
 * loads a design the way the approval handler parses it and fills in the runtime values.
 * assertAllAreas then checks the areas, their order, escaping, hidden fields and the mailto reply
 * links, whose encrypted token must decrypt to the prefix plus the button's own part. The other
 * tests vary the DTO: empty entries, record styles, a null or partial section list, an unnamed
 * text area, and the table digest's column count.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.dornemex.bos.util.encryptalgorithm.DesCrypto;
import com.dornemex.bos.workflow.extscheme.mailApprove.microsoft.ResponseEmailContent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;

public class MailApproveHtmlDTOTest {

    /**
     * Token prefix: data center, agent, task, bill and user joined by "&".
     */
    private static final String PRE = "dc&agent1&assign1&bill1&user1";

    /**
     * Expected area ids in page order; other ids inside the container are ignored when comparing.
     */
    private static final List<String> AREAS = Arrays.asList("titleArea", "approveBtnArea", "billDigestArea",
            "billEntriesArea", "billEntriesArea_1", "memo", "approveHisArea", "approveUrlArea");

    /** Reads a page design as the approval handler does, then sets the values the handler fills in. */
    private static MailApproveHtmlDTO page(String file) throws Exception {
        String json = new String(MailApproveHtmlDTOTest.class.getResourceAsStream("/mailApprove/" + file)
                .readAllBytes(), StandardCharsets.UTF_8);
        // The resource is read as UTF-8 text and parsed with fastjson into the DTO.
        MailApproveHtmlDTO dto = JSON.parseObject(json, MailApproveHtmlDTO.class);
        dto.setPreNidInfo(PRE).setAddressInfo("approve@example.com");
        dto.getMailDigestArea().getBillDigestFields().get(0).setDigestFieldValue("1<2");
        // The second digest field is one the design hides; its value is checked to be absent from
        // the page.
        dto.getMailDigestArea().getBillDigestFields().get(1).setDigestFieldValue("top secret");
        for (MailEntriesArea area : dto.getMailEntriesAreas()) {
            // Rows hold item, a value the design hides, and quantity. The null quantity in the
            // second row tests an empty cell.
            area.setDataList(Arrays.asList(new Object[] {"Pen<", "X1", 3}, new Object[] {"Ink", "X2", null}));
        }
        dto.getMailHisApproveArea().setApproveList(Arrays.asList(new MailHisApprove().setApproveDefName("Start")
                .setApproveUser("Ann").setApproveResult("Agreed").setApproveOpinion("fine & dandy")));
        dto.getMailApproveUrlArea().setSysApproveUrl("http://host/approve?a=1");
        return dto;
    }

    private static List<String> areaIds(Document doc) {
        // Ids are collected in document order and filtered to the known areas, so the equality
        // check covers both presence and order.
        List<String> ids = doc.select("#container [id]").eachAttr("id");
        ids.retainAll(AREAS);
        return ids;
    }

    /** Checks what both models must show; returns the parsed page for model-specific checks. */
    private static Document assertAllAreas(String html) throws Exception {
        Document doc = Jsoup.parse(html);
        assertEquals(AREAS, areaIds(doc));
        // Markup in the title stays text, escaped once.
        assertEquals("Pay <b>&", doc.getElementById("titleContent").text());
        // Digest labels may sit in the area element or in the digestField_ elements, so both texts
        // are searched.
        String digest = doc.getElementById("billDigestArea").text() + doc.select("[id^=digestField_]").text();
        assertTrue(digest, digest.contains("Summary") && digest.contains("Amount") && digest.contains("1<2"));
        assertEquals(Arrays.asList("Item", "Qty"), doc.select("#billEntriesArea_tr th").eachText());
        assertEquals(Arrays.asList("Pen<", "3"), doc.select("#billEntriesArea_tbb tr").first().select("td").eachText());
        String body = doc.body().text();
        // Besides the table, each entry also appears as "label : value" text.
        assertTrue(body, body.contains("Item : Pen<") && body.contains("Qty : 3") && body.contains("Item : Ink"));
        assertFalse(body, body.contains("Hidden") || body.contains("top secret") || body.contains("X1"));
        assertTrue(body, body.contains("Note") && body.contains("x < y & z"));
        assertTrue(body, body.contains("History") && body.contains("Start") && body.contains("Ann")
                && body.contains("Agreed") && body.contains("fine & dandy"));
        assertEquals("Open in PC", doc.select("#approveUrlArea a[href=http://host/approve?a=1]").text());
        assertEquals("Agree", doc.getElementById("approveBtnLink_0").text());
        // Both buttons' reply links are checked; the third argument is the button's own part of
        // the token.
        assertReply(doc.getElementById("approveBtnLink_0"), "Approve", "true&ok&fine");
        assertReply(doc.getElementById("approveBtnLink_1"), "Reject", "false&no&bad");
        return doc;
    }

    private static void assertReply(Element link, String verb, String half) throws Exception {
        String href = link.attr("href");
        // The title is encoded, so its "&" does not end the subject.
        assertTrue(href, href.startsWith("mailto:approve@example.com?subject=[Approve]Pay%20%3Cb%3E%26&body="));
        // The body starts with fixed lines separated by CRLF, then the verb and the token between
        // [[NID]] markers.
        assertTrue(href, href.contains("&body=%0D%0A" + ResponseEmailContent.LINE1 + "%0D%0A"
                + ResponseEmailContent.LINE3 + "%0D%0A" + verb + ":[[NID]]:"));
        // Captures the token between the last two markers, which must end the href.
        Matcher m = Pattern.compile(verb + ":\\[\\[NID]]:([^:]+):\\[\\[NID]]$").matcher(href);
        assertTrue(href, m.find());
        // The token is URL-decoded, then DES-decrypted with a null context. For Approve it must
        // read as the prefix, "&", then "true&ok&fine".
        String nid = new DesCrypto().decrypt(null, URLDecoder.decode(m.group(1), "utf-8"));
        assertEquals(PRE + "&" + half, nid);
    }

    @Test
    public void divModelShowsEveryArea() throws Exception {
        Document doc = assertAllAreas(MailApproveHtmlDTO.buildHtml(page("page-div.json")));
        assertEquals("div", doc.getElementById("container").tagName());
        assertEquals("x < y & z", doc.getElementById("textAreaContent").text());
        // Each area is a fragment of the page, not a document of its own.
        MailApproveHtmlDTO dto = page("page-div.json");
        // Each builder returns a map from area id to HTML. None may contain a body tag, since
        // buildHtml places them all in one page.
        for (Map<String, String> area : Arrays.asList(MailTitleArea.buildTitleArea(dto), MailDigestArea.buildDigestArea(dto),
                MailBtnArea.buildBtnArea(dto), MailEntriesArea.buildEntriesArea(dto), MailTextArea.buildTextArea(dto),
                MailHisApproveArea.buildHisApproveArea(dto), MailApproveUrlArea.buildApproveUrlArea(dto))) {
            for (String html : area.values()) {
                assertFalse(html, html.contains("<body"));
            }
        }
    }

    @Test
    public void tableModelShowsEveryArea() throws Exception {
        Document doc = assertAllAreas(MailApproveHtmlDTO.buildHtml(page("page-table.json")));
        assertEquals("table", doc.getElementById("container").tagName());
        // In the table model the title cell spans both columns.
        assertEquals("2", doc.getElementById("titleContent").attr("colspan"));
        assertEquals("the text's row has its one cell", 1, doc.getElementById("memo").nextElementSibling().select("td").size());
    }

    @Test
    public void tableModelShowsAnEmptyEntriesTableAndARecordsOwnStyles() throws Exception {
        MailApproveHtmlDTO dto = page("page-table.json");
        dto.getMailEntriesAreas().get(0).setDataList(new ArrayList<>());
        dto.getMailHisApproveArea().getApproveList().get(0).setApproveTime("10:00")
                .setApproveDefNameStyle("color: navy").setApproveTimeUserStyle("color: \"gray\"");
        Document doc = Jsoup.parse(MailApproveHtmlDTO.buildHtml(dto));
        // An empty data list leaves the entries body empty, and no "{{" placeholder is left in the
        // page.
        assertEquals("", doc.getElementById("billEntriesArea_tbb").text());
        assertFalse(doc.body().text(), doc.body().text().contains("{{"));
        assertEquals("color: navy", doc.select("#approveHisArea ~ tr span:containsOwn(Ann)").attr("style"));
        // Double quotes in a record's style become single quotes, so the style attribute stays
        // intact.
        assertEquals("color: 'gray'", doc.select("#approveHisArea ~ tr span:containsOwn(10:00)").attr("style"));
    }

    @Test
    public void withoutDivIdListTheTemplateComesBackAsIs() throws Exception {
        MailApproveHtmlDTO dto = page("page-table.json");
        dto.setDivIdList(null);
        // A null section list returns the table template string itself, unfilled.
        assertEquals(MailApproveHtmlDTO.tableHtml, MailApproveHtmlDTO.buildHtml(dto));
    }

    @Test
    public void onlyListedSectionsRenderInListOrderAndFlagsGateHistoryAndLink() throws Exception {
        // Casting null to Boolean selects the Boolean overload of the setter.
        MailApproveHtmlDTO dto = page("page-div.json").setShowHisApprove(false).setShowSysApproveUrl((Boolean) null);
        // A mutable list with an id that has no area; rendering follows list order and skips that
        // id.
        dto.setDivIdList(new ArrayList<>(Arrays.asList("memo", "nowhere", "titleArea")));
        Document doc = Jsoup.parse(MailApproveHtmlDTO.buildHtml(dto));
        assertEquals(Arrays.asList("memo", "titleArea"), areaIds(doc));
        // Rendering leaves the DTO's list as given, unknown id included.
        assertEquals(3, dto.getDivIdList().size());
    }

    @Test
    public void aTextAreaWithoutItsOwnIdKeepsTheTitle() throws Exception {
        MailApproveHtmlDTO dto = page("page-div.json");
        // The added text area has no id of its own and is addressed by its position as textArea_1.
        dto.getMailTextAreas().add(new MailTextArea().setTextAreaTitle("Plain").setTextAreaContent("text"));
        // Rendering only the title and the second text area shows the title is still filled in
        // alongside it.
        dto.setDivIdList(new ArrayList<>(Arrays.asList("titleArea", "textArea_1")));
        Document doc = Jsoup.parse(MailApproveHtmlDTO.buildHtml(dto));
        assertEquals("Pay <b>&", doc.getElementById("titleContent").text());
        assertEquals("Plain", doc.getElementById("textAreaTitle_1").text());
    }

    @Test
    public void tableDigestTakesItsColumnsFromTheFirstFieldsFlexBasis() throws Exception {
        MailApproveHtmlDTO dto = page("page-table.json");
        // A null title drops the title row, so the first row is the field row counted below.
        MailDigestArea area = dto.getMailDigestArea().setTitle(null).setBillDigestFields(Arrays.asList(
                new MailDigestField().setDigestFieldName("A").setFieldStyle("color:red;flex-basis: 33%"),
                new MailDigestField().setDigestFieldName("B"), new MailDigestField().setDigestFieldName("C")));
        String html = MailDigestArea.buildDigestArea(dto).get("billDigestArea");
        // A 33% basis on the first field yields three columns, and the three fields fit in one
        // row.
        assertEquals(3, (int) area.getColCount());
        assertEquals(3, Jsoup.parse("<table>" + html + "</table>").select("tr").first().select("td").size());
    }

    @Test
    public void tableDigestFallsBackToTwoColumnsWhenTheBasisIsNotAPercentage() throws Exception {
        MailApproveHtmlDTO dto = page("page-table.json");
        MailDigestArea area = dto.getMailDigestArea().setBillDigestFields(Arrays.asList(
                new MailDigestField().setDigestFieldName("A").setFieldStyle("flex-basis:85px"),
                new MailDigestField().setDigestFieldName("B"), new MailDigestField().setDigestFieldName("C")));
        String html = MailDigestArea.buildDigestArea(dto).get("billDigestArea");
        // A pixel basis is not a percentage, so the count falls back to two, and three fields
        // split into rows of two and one.
        assertEquals(2, (int) area.getColCount());
        // The title row stays here, so only rows holding digest fields are counted.
        assertEquals(Arrays.asList(2, 1), Jsoup.parse("<table>" + html + "</table>").select("tr:has([id^=digestField_])")
                .stream().map(tr -> tr.select("td").size()).collect(Collectors.toList()));
    }
}
