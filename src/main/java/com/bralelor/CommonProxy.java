package com.bralelor;

import net.minecraft.src.INetworkManager;

public class CommonProxy
{
    public void initialize()
    {
    }

    public void receive(INetworkManager manager, byte[] payload)
    {
    }

    public void closed(INetworkManager manager)
    {
    }
}
