package com.ralvenex.itw.itwfantanhd;

/**
 * The screen after a successful checkout.
 */
public class Xa_c extends StandardScreen
{
    public Xa_c()
    {
        super(1L << 17);
    }

    @Override
    protected void goBack()
    {
        switchActivity(Xa_w.class);
    }
}
