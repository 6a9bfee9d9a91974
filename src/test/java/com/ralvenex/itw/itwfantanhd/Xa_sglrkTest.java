/*
 * Checks the daily ranking page: the signed URL it builds from the records, and the ranking the
 * server returns for that URL. It also checks that a failed sub-resource does not replace the
 * page, and that result links write their query values back into the records through
 * onPageFinished.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvenex.itw.commonlib.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

/** The daily ranking page. */
@RunWith(RobolectricTestRunner.class)
public class Xa_sglrkTest
{
    @Test
    public void pageLoadsTheSignedUrlAndItsLinksWriteTheRecords() throws Exception
    {
        SingleApp.player("PlayCount", "7", "Point", "12000");
        SingleApp.boot();
        Xa page = SingleApp.open(Xa_sglrk.class);
        WebView web = (WebView) page.rootLayout.getChildAt(1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(AppConfig.webServerUrl + "record?"));
        // PlayCount 7 and Point 12000 appear in the query as r14 and r15.
        assertTrue(url.contains("&r14=7&r15=12000&"));
        // the stand-in checks the signature before it ranks the player
        try (Scanner page1 = new Scanner(new URL(url).openStream(), "UTF-8"))
        {
            // The \A delimiter makes next() return the whole response as one token.
            assertTrue(page1.useDelimiter("\\A").next().contains("<td>Ann</td><td>12000</td>"));
        }

        // A logo that fails to load under the page must not make it load fallback HTML.
        SingleApp.failSubResource(web, url + "/logo.png");
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only the rr values present are written: rr3 sets CLoseRounds, rr14 sets Point, and
        // PlayCount keeps its 7. A lone rr0=0 then sets both PlayCount and Point to 0.
        client.onPageFinished(web, AppConfig.webServerUrl + "record?rr3=12&rr14=5");
        assertEquals("12", SingleApp.prefs().getString("Record_CLoseRounds", ""));
        assertEquals("5", SingleApp.prefs().getString("Record_Point", ""));
        assertEquals("7", SingleApp.prefs().getString("Record_PlayCount", ""));
        client.onPageFinished(web, AppConfig.webServerUrl + "record?rr0=0");
        assertEquals("0", SingleApp.prefs().getString("Record_PlayCount", ""));
        assertEquals("0", SingleApp.prefs().getString("Record_Point", ""));
    }
}
