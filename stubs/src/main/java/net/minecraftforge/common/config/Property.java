// Stand-in for Forge 14.23.5.2847 (BraleLor test host): one config value.
package net.minecraftforge.common.config;

public class Property {
    /** The type letter written before the key: B, I or S. */
    char type;
    String value;
    String comment;

    Property(char type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getString() { return value; }

    /**
     * Not counted as a change here; Forge's set marks the config changed.
     */
    public void set(String value) { this.value = value; }

    public String getComment() { return comment; }
}
