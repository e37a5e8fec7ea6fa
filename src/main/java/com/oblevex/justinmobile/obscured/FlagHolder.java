package com.oblevex.justinmobile.obscured;

/**
 * Status flags of a connection: the first flag marks a finished process, the second an operation
 * still running (it lets one result through), and whether the link is up.
 */
public class FlagHolder {
    private boolean firstFlag;
    private boolean secondFlag;
    private boolean connected;

    public boolean getFirstFlag() { return firstFlag; }
    public void setFirstFlag(boolean value) { firstFlag = value; }
    public boolean getSecondFlag() { return secondFlag; }
    public void setSecondFlag(boolean value) { secondFlag = value; }
    public boolean getRunning() { return secondFlag; }
    public boolean isRunning() { return secondFlag; }
    public boolean getConnected() { return connected; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean value) { connected = value; }
}
