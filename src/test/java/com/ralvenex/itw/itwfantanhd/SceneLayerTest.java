/*
 * Exercises the scene graph on a live Xa. A SceneLayer built at 1280x720 and shown at 640x360 must
 * map a view touch into its design space and send the clicked button's id through a Messenger. A
 * PagerLayer must scroll a tapped neighbour to the centre and report the centred page once until
 * stop() is called. Messages are posted to the main looper, so each tap idles it before the
 * recorded list is checked.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.PagerLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The scene graph as the screens' scenes use it: touch and the pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneLayerTest
{
    private final List<String> received = new ArrayList<>();
    /**
     * Each message is recorded as "what:arg1"; the handler runs on the main looper, so entries
     * appear only after it is idled.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            received.add(msg.what + ":" + msg.arg1);
        }
    });
    private Xa activity;

    @Before
    public void setUp()
    {
        AppConfig.gameId = 1;
        // A live Xa activity serves as the Context of the scenes.
        activity = SingleApp.open(Xa.class);
    }

    /** A 1280x720 scene shown at 640x360, with one 200x100 button at (100, 100). */
    private SceneLayer scene(final boolean enabled)
    {
        // The anonymous subclass builds its layers in an instance initializer, which runs after
        // the SceneLayer constructor.
        SceneLayer scene = new SceneLayer(activity, 1280, 720, messenger)
        {
            {
                rootLayer = new ImageLayer(solid(1280, 720, Color.RED));
                final SceneBase button = new SceneBase(solid(200, 100, Color.GREEN), solid(200, 100, Color.BLUE));
                button.setPosition(100, 100);
                // The id 900 comes back as the message's what, with arg1 0.
                button.setId(900);
                // A disabled button sends no message when tapped, which
                // touchOnEnabledButtonSendsItsId checks.
                button.setEnabled(enabled);
                button.setClickListener(new ClickListener()
                {
                    @Override
                    public void onClick(TouchEvent event)
                    {
                        sendMessage(event.getId());
                    }
                });
                rootLayer.addChild(button, 100);
                registerButton(button);
            }
        };
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(scene);
        // Laying out the frame at exactly 640x360 halves the scene's scale, so view coordinates
        // double in design space.
        frame.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 640, 360);
        return scene;
    }

    private static Bitmap solid(int w, int h, int color)
    {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private void tap(View view, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchOnEnabledButtonSendsItsId()
    {
        SceneLayer scene = scene(true);
        tap(scene, 100, 75);     // scene (200, 150): inside
        tap(scene, 160, 75);     // scene (320, 150): beside it
        // Only the tap inside the button's box, 100..300 by 100..200 in design space, sends a
        // message.
        assertEquals(List.of("900:0"), received);

        // The same tap on a scene whose button is disabled adds nothing.
        tap(scene(false), 100, 75);
        assertEquals(1, received.size());
    }

    @Test
    public void pagerSelectsTheCentredPageOnceUntilStopped()
    {
        // Pager messages carry 1001 as what and the selected page id as arg1.
        PagerLayer pager = new PagerLayer(1280, 720, messenger, 1001);
        pager.setSpacing(0.5f);
        pager.setScrollDuration(400);
        for (int id = 1; id <= 3; id++)
        {
            PagerLayer.Page page = new PagerLayer.Page();
            // Pages get ids 10, 20 and 30, in order.
            page.setId(id * 10);
            page.setImage(solid(200, 200, Color.WHITE), new Rect(0, 0, 200, 200));
            pager.addPage(page);
        }
        tapPager(pager, 1250, 360);      // the right neighbour scrolls to the centre
        // 500 ms covers the 400 ms scroll set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pager.advance();
        tapPager(pager, 640, 360);
        tapPager(pager, 640, 360);       // ignored until stop()
        pager.stop();
        tapPager(pager, 640, 360);
        // Page 20 is selected once before stop() and once after it; the tap in between is dropped.
        assertEquals(List.of("1001:20", "1001:20"), received);
    }

    private void tapPager(PagerLayer pager, int x, int y)
    {
        // The pager is touched directly in its own 1280x720 coordinates, with no view or scaling.
        pager.handleTouch(x, y, MotionEvent.ACTION_DOWN);
        pager.handleTouch(x, y, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
