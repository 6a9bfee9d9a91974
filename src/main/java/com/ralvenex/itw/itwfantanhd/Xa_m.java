package com.ralvenex.itw.itwfantanhd;

/**
 * The hub of the member screens.
 */
public class Xa_m extends StandardScreen
{
    public Xa_m()
    {
        super(1L << 4);
    }

    @Override
    protected void goBack()
    {
        switchActivity(Xa_w.class);
    }
}
