package com.ralvenex.itw.itwfantanhd;

import com.ralvenex.itw.commonlib.AppConfig;

/**
 * The root of the online screens; its back is the exit confirmation.
 */
public class Xa_w extends StandardScreen
{
    public Xa_w()
    {
        super(1L << 3);
    }

    @Override
    protected void goBack()
    {
        AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
    }
}
