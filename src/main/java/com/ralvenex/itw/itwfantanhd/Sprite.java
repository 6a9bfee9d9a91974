package com.ralvenex.itw.itwfantanhd;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import java.util.Locale;

/**
 * The info panel of a scene, centred in the 1280x720 design space, showing the player's name and
 * points as they are when update() is called.
 */
public class Sprite extends ImageLayer
{
    private TextLayer text = null;

    public Sprite(Bitmap bitmap)
    {
        super(bitmap);
    }

    public void update()
    {
        setAnchor(0.5f, 0.5f);
        setPosition(640, 360);
        if (text == null)
        {
            text = new TextLayer("", new Rect(0, 0, getWidth(), getHeight()));
            text.setMultiLine(true, 8.0f);
            addChild(text);
        }
        text.setText(String.format(Locale.US, DebugLog.resources.getString(R.string.singleplayinfo),
                AppConfig.nickname, GameState.stats.getPoint()));
    }
}
