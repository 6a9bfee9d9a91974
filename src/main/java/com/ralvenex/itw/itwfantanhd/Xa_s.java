package com.ralvenex.itw.itwfantanhd;

/**
 * The hub of the online screens.
 */
public class Xa_s extends StandardScreen
{
    public Xa_s()
    {
        super(1L << 11);
    }

    @Override
    protected void goBack()
    {
        switchActivity(Xa_w.class);
    }
}
