package com.renmeno.android.lib.common;

/**
 * The one monitor shared by a waiting thread and the dialog or install prompt that answers it: the
 * answerer sets the result and calls notifyAll under its lock. Results: 1 yes or installed, 0 no or
 * failed, -1 closed.
 */
public final class ConnectionState
{
    private static final ConnectionState instance = new ConnectionState();

    private volatile int result;

    public static ConnectionState getInstance()
    {
        return instance;
    }

    public void setResult( int result )
    {
        this.result = result;
    }

    public int getResult()
    {
        return result;
    }
}
