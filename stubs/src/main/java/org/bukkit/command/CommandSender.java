/* Stand-in for the Paper server API: who runs a command and is answered. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();
    void sendMessage(String message);
    @Override void sendMessage(Component message);
    boolean isOp();
    default boolean hasPermission(String permission) { return isOp(); }
    default org.bukkit.Server getServer() { return org.bukkit.Bukkit.getServer(); }
}
