package com.ralvenex.itw.commonlib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Xml;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class SingleRequestsTest {
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        DebugLog.init(RuntimeEnvironment.getApplication());
        AppConfig.prefsName = "test";
        server = new WebServer(0);
        AppConfig.webServerUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedRecordsComeBackByTheirKeyAndAnUnknownKeyIsRefused() {
        RecordResult saved = ServerApi.transferRecord(true, "Ann,12000,3,");
        assertEquals("100", saved.code);
        assertTrue(saved.recordKey.length() > 0 && saved.recordKey.length() <= 30);
        RecordResult restored = ServerApi.transferRecord(false, saved.recordKey);
        assertEquals("100", restored.code);
        assertEquals("Ann,12000,3,", restored.data);
        RecordResult unknown = ServerApi.transferRecord(false, "NOSUCHKEY");
        assertNotEquals("100", unknown.code);
        assertEquals("", unknown.data);
    }

    private static Map<String, String> records(String key, int point, int games) {
        Map<String, String> records = new HashMap<String, String>();
        records.put("Nickname", "Ann");
        records.put("Point", String.valueOf(point));
        records.put("PlayCount", String.valueOf(games));
        records.put("UserKey", key);
        return records;
    }

    private static RecordResponse sync(int type, Map<String, String> records) throws Exception {
        RecordResponse data = new RecordResponse(records);
        Xml.parse(ServerApi.request(type, records.get("UserKey"), data.records), data);
        return data;
    }

    @Test
    public void recordSyncIssuesAKeyTakesNewerRecordsAndAsksAboutOlderOnes() throws Exception {
        RecordResponse first = sync(0, records("", 12000, 5));
        assertEquals("101", first.code);
        assertEquals(3, first.action);
        String key = first.records.get("UserKey");
        assertEquals("12000", first.records.get("Point"));

        assertEquals("102", sync(0, records(key, 12000, 5)).code);
        assertEquals("100", sync(0, records(key, 9000, 7)).code);
        RecordResponse older = sync(0, records(key, 12000, 5));
        assertEquals("101", older.code);
        assertEquals(2, older.action);
        assertEquals("9000", older.records.get("Point"));

        // "keep local": the next sync is taken as the device sends it
        ServerApi.request(3, key, older.records);
        assertEquals("100", sync(0, records(key, 12000, 5)).code);
        assertTrue(ServerApi.request(1, "nobody", null).contains("code=\"103\""));
    }

    @Test
    public void freePointsOfAWatchedAdArePaidOnce() {
        ServerApi.creditReward("fantan@web_0_1_tok7", 4, 1);
        assertEquals(100, ServerApi.fetchFreePoints("tok7").points);
        assertEquals(0, ServerApi.fetchFreePoints("tok7").points);
    }

    @Test
    public void loginOpensTheAccountAndRefusesAnotherPassword() throws Exception {
        AppConfig.login(RuntimeEnvironment.getApplication(), "olduser", "secret", true);
        assertTrue(AppConfig.hasAccount && AppConfig.userId > 0);
        try {
            AppConfig.login(RuntimeEnvironment.getApplication(), "olduser", "guess", true);
            fail();
        }
        catch (java.io.IOException expected) {
        }
    }
}
