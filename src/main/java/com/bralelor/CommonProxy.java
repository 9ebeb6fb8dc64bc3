/*
 * Empty hooks for startup, for a payload arriving on a connection, and for that connection
 * closing.
 */
package com.bralelor;

import net.minecraft.network.NetworkManager;

public class CommonProxy
{
    public void initialize()
    {
    }

    public void receive(NetworkManager manager, byte[] payload)
    {
    }

    public void closed(NetworkManager manager)
    {
    }
}
