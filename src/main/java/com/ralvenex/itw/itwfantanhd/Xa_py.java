package com.ralvenex.itw.itwfantanhd;

/**
 * The hub of the payment methods.
 */
public class Xa_py extends StandardScreen
{
    public Xa_py()
    {
        super(1L << 14);
    }

    @Override
    protected void goBack()
    {
        switchActivity(Xa_w.class);
    }
}
