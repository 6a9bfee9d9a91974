package com.ralvenex.itw.itwfantanhd;

import com.ralvenex.itw.commonlib.AppConfig;

/**
 * The notices; its back returns to the screen that opened it.
 */
public class Xa_n extends StandardScreen
{
    public Xa_n()
    {
        super(1L << 6);
    }

    @Override
    protected void goBack()
    {
        switchActivity(AppConfig.returnActivity != null ? AppConfig.returnActivity : Xa_w.class);
    }
}
