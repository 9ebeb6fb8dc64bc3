// Stand-in for Minecraft 1.12.2 (BraleLor test host): a command failure shown to the sender.
package net.minecraft.command;

public class CommandException extends Exception {
    private final Object[] args;

    public CommandException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    public Object[] func_74844_a() { return args; }
}
