// Stand-in for Forge 14.23.5.2847 (BraleLor test host): client registrations.
package net.minecraftforge.fml.client.registry;

import net.minecraft.client.settings.KeyBinding;

public class ClientRegistry {
    public static void registerKeyBinding(KeyBinding binding) { KeyBinding.REGISTERED.add(binding); }
}
