package com.norberen.citeboard;

import static org.junit.Assert.assertEquals;

import java.time.Instant;

import org.junit.Test;

/** The text rules the clipboard link split and the status screen rest on. */
public class WebTextUtilsTest {

    @Test
    public void getAttributeValueReadsQuotedAndUnquotedValuesKeepingCase() {
        String tag = " HREF=\"https://Docs.example/A\" class='Big' width=100 title=x";
        assertEquals("https://Docs.example/A", WebTextUtils.getAttributeValue(tag, "href"));
        assertEquals("Big", WebTextUtils.getAttributeValue(tag, "CLASS"));
        assertEquals("100", WebTextUtils.getAttributeValue(tag, "width"));
        assertEquals("", WebTextUtils.getAttributeValue(tag, "id"));
    }

    @Test
    public void substringBetweenIgnoreCaseMatchesMarkersInAnyCase() {
        String html = "<p>See <A href=\"u\">Docs</A> here</p>";
        assertEquals(" href=\"u\">Docs", WebTextUtils.substringBetweenIgnoreCase(html, "<a", "</a"));
        assertEquals("Docs</A> here</p>", WebTextUtils.substringBetweenIgnoreCase(html, "\">", ""));
        assertEquals("", WebTextUtils.substringBetweenIgnoreCase(html, "<b", "</b"));
        assertEquals("", WebTextUtils.substringBetweenIgnoreCase(html, "<a", "</b"));
    }

    @Test
    public void parseDateReadsGraphTimesAsUtcToTheSecond() {
        assertEquals(Instant.parse("2026-03-05T10:20:30Z").toEpochMilli(),
                WebTextUtils.parseDate("2026-03-05T10:20:30Z").getTime());
        assertEquals(Instant.parse("2026-12-31T23:59:59Z").toEpochMilli(),
                WebTextUtils.parseDate("2026-12-31 23:59:59").getTime());
    }
}
