package com.ralvenex.itw.itwfantanhd;

import android.os.AsyncTask;
import android.os.Bundle;

import com.ralvenex.itw.callback.ConnectionListener;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.game.GameState;

/**
 * The online lobby, opened after the login while the connection to the game server lives. Its
 * button asks the server for a seat at a table and opens the table screen; a lost connection
 * leads to Xa_w, and back closes the connection first.
 */
public class Xa_lb extends StandardScreen implements ConnectionListener
{
    public Xa_lb()
    {
        super(1L << 8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (sceneView == null)
            return;

        GameState.connectionListener = this;
        synchronized (sceneView)
        {
            SceneBase join = new SceneBase(AppConfig.imageLoader.loadBitmap("joinbtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("joinbtn2.png", AppConfig.bitmapOptions));
            join.setPosition(640, 360);
            join.setAnchor(0.5f, 0.5f);
            join.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent event)
                {
                    AppConfig.playClickSound();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            joinTable();
                        }
                    });
                }
            });
            sceneView.rootLayer.addChild(join, 100);
            sceneView.registerButton(join);
        }
    }

    /**
     * Any table (session 0): the table screen opens once the server has seated the player.
     */
    private void joinTable()
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                return GameState.connection.join(0);
            }

            @Override
            protected void onPostExecute(Boolean seated)
            {
                if (seated)
                    switchActivity(Xa_gnet.class);
            }
        }.execute();
    }

    @Override
    public void onConnectionLost()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                switchActivity(Xa_w.class);
            }
        });
    }

    @Override
    protected void goBack()
    {
        GameState.connection.close();
        switchActivity(Xa_w.class);
    }
}
