package com.norberen.citeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    @Test
    public void findPageByTitleComparesLowerCasedTitles() {
        AppSettings.pageId = "";
        String body = "{\"value\":[{\"id\":\"p1\",\"title\":\"Drafts\"},{\"id\":\"p2\",\"title\":\"CiteBoard\","
                + "\"lastModifiedDateTime\":\"2026-03-05T10:20:30Z\","
                + "\"links\":{\"oneNoteClientUrl\":{\"href\":\"onenote:page2\"}}}]}";
        assertTrue(OneNoteSync.findPageByTitle(body, "citeboard"));
        assertEquals("p2", AppSettings.pageId);
        assertEquals("2026-03-05T10:20:30Z", AppSettings.lastModified);
        assertEquals("onenote:page2", AppSettings.pageUrl);
        assertFalse(OneNoteSync.findPageByTitle(body, "other"));
        assertFalse(OneNoteSync.findPageByTitle("{\"value\":", "citeboard"));
    }

    @Test
    public void extractParamReadsMiddleAndLastParameters() {
        LoginOnlineOneNoteActivity login = Robolectric.buildActivity(LoginOnlineOneNoteActivity.class).get();
        assertEquals("abc", login.extractParam("x?code=abc&s=1", "code"));
        assertEquals("abc", login.extractParam("x?s=1&code=abc", "code"));
        assertEquals("", login.extractParam("x?s=1", "code"));
    }

    @Test
    public void userEndpointMapsDashedIdsToMe() {
        assertEquals("https://graph.microsoft.com/v1.0/me", GraphUtils.userEndpoint("1a2b-3c"));
        assertEquals("https://graph.microsoft.com/v1.0/users/1a2b3c", GraphUtils.userEndpoint("1a2b3c"));
    }
}
