// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the MCP mappings entry of the mod list.
package net.minecraftforge.fml.common;

public class MCPDummyContainer extends DummyModContainer {
    public MCPDummyContainer() { super("mcp", "Minecraft Coder Pack", "9.42", null); }
}
