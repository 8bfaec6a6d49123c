/*
 * Routes right-clicks on the biome gallery's stations. A station's blocks act as controls, so the
 * click is cancelled; a main-hand click by a player with permission in a maker world then opens,
 * through the Host, the dialog for that station: the add station offers a new biome, the default
 * station selects the default weights, and a biome's station offers to change, select or remove
 * it. A form the host refuses comes back with its errors, keeping what the player typed.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Opens the biome dialogs from the biome gallery. */
final class BiomePanelListener implements Listener {

    /** What a player typed into a biome dialog. */
    record Form(String name, String game, String stops) {}

    /**
     * A dialog to show: the biome it edits (null to add one), the form, its errors, and what each
     * button does (null for a button it lacks).
     */
    record Offer(String was, Form form, List<String> errors, Consumer<Form> save, Runnable select, Runnable remove) {}

    /** What the listener needs: the biome changes, and dialogs to show. */
    interface Host {
        boolean busy(World world);
        String setBiome(World world, String was, String name, String game, List<Double> stops);
        String removeBiome(World world, String name);
        String selectBiome(World world, String name);
        void show(Player player, Offer offer);
        void confirm(Player player, String question, Runnable yes);
    }

    private final Function<World, Optional<MakerWorld>> worlds;
    private final Host host;

    BiomePanelListener(Function<World, Optional<MakerWorld>> worlds, Host host) {
        this.worlds = worlds;
        this.host = host;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        var block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
        var station = BiomePanel.stationOf(block);
        if (station.isEmpty()) return;
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        if (event.getHand() != EquipmentSlot.HAND) return;
        var player = event.getPlayer();
        if (!player.hasPermission("kowloon.maker")) {
            player.sendMessage(Component.text("You don't have permission to change the biomes.", NamedTextColor.RED));
            return;
        }
        var world = block.getWorld();
        if (worlds.apply(world).isEmpty()) return;
        var name = station.get();
        if (name.equals(BiomePanel.ADD)) {
            offer(player, world, null, new Form("", "minecraft:plains", ""), List.of());
        } else if (name.equals("default")) {
            said(player, host.selectBiome(world, name));
        } else {
            var biome = MakerBiomes.read(world).named().stream().filter(b -> b.name().equals(name)).findFirst();
            if (biome.isEmpty()) return;
            var stops = String.join(", ", biome.get().at().stream().map(at -> KitBiomes.percent(at).replace("%", "")).toList());
            offer(player, world, name, new Form(name, biome.get().biome(), stops), List.of());
        }
    }

    private void offer(Player player, World world, String was, Form form, List<String> errors) {
        Runnable select = was == null ? null : () -> said(player, host.selectBiome(world, was));
        Runnable remove = was == null ? null : () -> host.confirm(player, "Remove the biome '" + was + "'?",
                () -> said(player, host.removeBiome(world, was)));
        host.show(player, new Offer(was, form, errors, entered -> save(player, world, was, entered), select, remove));
    }

    private void save(Player player, World world, String was, Form entered) {
        if (host.busy(world)) {
            said(player, "!A preview, load, update or move is still being built in this world; try again when it's finished.");
            return;
        }
        List<Double> stops;
        try {
            var typed = entered.stops() == null ? "" : entered.stops().strip();
            stops = typed.isEmpty() ? List.of() : MakerCommands.positions(List.of(typed.split("[,\\s]+")));
        } catch (IllegalArgumentException e) {
            offer(player, world, was, entered, List.of(e.getMessage()));
            return;
        }
        var outcome = host.setBiome(world, was, entered.name(), entered.game(), stops.isEmpty() ? null : stops);
        if (outcome.startsWith("!")) offer(player, world, was, entered, List.of(outcome.substring(1)));
        else said(player, outcome);
    }

    private static void said(Player player, String outcome) {
        player.sendMessage(outcome.startsWith("!") ? Component.text(outcome.substring(1), NamedTextColor.RED)
                : Component.text(outcome, NamedTextColor.GREEN));
    }
}
