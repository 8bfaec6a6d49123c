/* Stand-in for the Paper server API: a command a plugin declares in plugin.yml, run through its executor. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

import java.util.List;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    private String permission;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermission() { return permission; }

    /** Runs the command when the sender may; a refused or unhandled command answers so. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws a CommandException for a disabled plugin instead of messaging and returning
        // false.
        if (!owner.isEnabled()) { sender.sendMessage("Plugin " + owner.getName() + " is disabled"); return false; }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        // Paper falls back to the owning plugin as executor; this answer happens only in this
        // stub.
        if (executor == null) { sender.sendMessage("Unknown command " + label); return false; }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok) sender.sendMessage("/" + getName());
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
