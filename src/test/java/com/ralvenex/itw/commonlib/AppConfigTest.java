package com.ralvenex.itw.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.net.ServerResponse;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.itwfantanhd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Before
    public void setUp() {
        DebugLog.init(RuntimeEnvironment.getApplication());
        AppConfig.prefsName = "test";
        CommonResources.raws.scene = R.raw.scene;
    }

    @Test
    public void recordCodecReadsBackAndTreatsGarbageAsZero() {
        assertEquals(-1234567890123L, AppConfig.decodeLong(AppConfig.encodeLong(-1234567890123L)));
        assertEquals(0, AppConfig.decodeLong(""));
        assertEquals(0, AppConfig.decodeLong("12x"));
        assertEquals(0, AppConfig.decodeLong(null));
    }

    @Test
    public void initGameOpensPacksAndLoadsEntries() {
        AppConfig.initGame();
        assertTrue(AppConfig.gameId != 0);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bm = AppConfig.imageLoader.loadBitmap("menubtn.png", opts);
        assertNotNull(bm);
        assertEquals(140, opts.outWidth);
        assertEquals(80, opts.outHeight);
        assertNull(AppConfig.backgroundAssets.loadBitmap("nothing.png", opts));
    }

    @Test
    public void toggleMusicFlipsTheStoredSetting() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.musicEnabled = true;
        AppConfig.toggleMusic(activity);
        assertFalse(AppConfig.musicEnabled);
        assertNull(AppConfig.musicPlayer);
        assertFalse(activity.getSharedPreferences("test", Context.MODE_PRIVATE)
                .getBoolean("Music", true));
        AppConfig.toggleMusic(activity);
        assertTrue(activity.getSharedPreferences("test", Context.MODE_PRIVATE)
                .getBoolean("Music", false));
    }

    @Test
    public void serverApiParsesTheReplyAndGivesNullWithoutServer() throws Exception {
        WebServer.handlers.put("echo", new WebServer.Handler() {
            public String answer(Map<String, String> fields) {
                return "<result code=\"100\" message=\"" + WebServer.escape(fields.get("name"))
                        + "\"><item n=\"1\"/><item n=\"2\"/></result>";
            }
        });
        WebServer server = new WebServer(0);
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("name", "A & B");
        try {
            AppConfig.webServerUrl = server.url();
            ServerResponse reply = ServerApi.call("echo", fields, new ServerResponse());
            assertEquals("100", reply.code);
            assertEquals("A & B", reply.message);
            assertEquals("2", reply.items.get(1).get("n"));
            assertNull(ServerApi.call("missing", fields, new ServerResponse()));
        }
        finally {
            server.stop();
        }
        assertNull(ServerApi.post("echo", fields));
    }
}
