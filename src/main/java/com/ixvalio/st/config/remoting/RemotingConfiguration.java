/*
 * Holds two remoting settings whose defaults apply from construction: automatic login off and a
 * maximum packet length of 50, each read and written through bean accessors.
 */
package com.ixvalio.st.config.remoting;

/**
 * The remoting configuration.
 */
public class RemotingConfiguration
{
    private boolean autoLogin = false;
    private int maxPacketLength = 50;

    public RemotingConfiguration()
    {
    }

    public boolean isAutoLogin()
    {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin)
    {
        this.autoLogin = autoLogin;
    }

    public int getMaxPacketLength()
    {
        return maxPacketLength;
    }

    /**
     * Any int is accepted here, including zero or negative values.
     */
    public void setMaxPacketLength(int maxPacketLength)
    {
        this.maxPacketLength = maxPacketLength;
    }
}
