package com.oblevex.justinmobile.obscured;

/**
 * Status flags of a connection: the first flag marks a finished process, running an operation still
 * going (it lets one result through), and connected whether the link is up.
 */
public class FlagHolder {
    private boolean firstFlag;
    private boolean running;
    private boolean connected;

    public boolean getFirstFlag() { return firstFlag; }
    public void setFirstFlag(boolean value) { firstFlag = value; }
    public boolean getRunning() { return running; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean value) { running = value; }
    public boolean getConnected() { return connected; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean value) { connected = value; }
}
