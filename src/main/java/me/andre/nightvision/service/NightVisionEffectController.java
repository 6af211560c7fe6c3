/*
 * Applies and removes a hidden night vision effect, with amplifier 0 and no particles or icon, and
 * keeps a player's own night vision effect aside so it can be put back. ensureApplied backs up a
 * visible effect once, then overwrites it with the hidden one unless a hidden infinite-like effect
 * is already present. clear removes the hidden effect only if this controller applied it, then
 * restores the backup with its remaining time. managedPlayers and backups are keyed by player UUID
 * and live only in memory.
 */
package me.andre.nightvision.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.andre.nightvision.config.PluginSettings;
import me.andre.nightvision.model.BackedUpPotionEffect;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class NightVisionEffectController {

    private final PotionEffectFactory potionEffectFactory;
    private final Set<UUID> managedPlayers = new HashSet<>();
    private final Map<UUID, BackedUpPotionEffect> backups = new HashMap<>();
    private PluginSettings pluginSettings;

    public NightVisionEffectController(
        final PluginSettings pluginSettings
    ) {
        this.potionEffectFactory = new PotionEffectFactory();
        this.pluginSettings = pluginSettings;
    }

    public void reload(
        final PluginSettings pluginSettings
    ) {
        this.pluginSettings = pluginSettings;
    }

    public void ensureApplied(
        final Player player
    ) {
        final UUID uuid = player.getUniqueId();
        final PotionEffect currentEffect = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
        final boolean currentEffectHidden = currentEffect != null
            && this.potionEffectFactory.isHiddenNightVision(currentEffect);

        if (
            currentEffect != null
                && !currentEffectHidden
        ) {
            // putIfAbsent keeps the first backup, so repeated refreshes never replace the player's
            // own effect with a later copy.
            this.backups.putIfAbsent(
                uuid,
                BackedUpPotionEffect.from(
                    currentEffect,
                    this.potionEffectFactory.readIcon(currentEffect)
                )
            );
        }

        // A hidden effect with an infinite-like duration needs no reapply; a finite one is
        // overwritten on each call so it does not run out.
        if (
            currentEffectHidden
                && this.potionEffectFactory.hasInfiniteLikeDuration(currentEffect)
        ) {
            this.managedPlayers.add(uuid);
            return;
        }

        // The true flag forces replacement of any night vision effect already on the player.
        player.addPotionEffect(
            this.potionEffectFactory.createHiddenNightVision(this.pluginSettings.effectDurationTicks()),
            true
        );
        this.managedPlayers.add(uuid);
    }

    public void clear(
        final Player player
    ) {
        final UUID uuid = player.getUniqueId();
        // Removing the UUID first means a second clear finds the player unmanaged and leaves any
        // effect in place.
        final boolean managedPlayer = this.managedPlayers.remove(uuid);
        final PotionEffect currentEffect = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
        boolean removedManagedEffect = false;

        if (
            managedPlayer
                && currentEffect != null
                && this.potionEffectFactory.isHiddenNightVision(currentEffect)
        ) {
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
            removedManagedEffect = true;
        }

        final BackedUpPotionEffect backup = this.backups.remove(uuid);

        // If the hidden effect was not removed but some night vision is still present, the backup
        // is dropped instead of being layered over it.
        if (
            backup == null
                || (!removedManagedEffect && currentEffect != null)
        ) {
            return;
        }

        final PotionEffect restoredEffect = backup.toPotionEffect(
            this.potionEffectFactory,
            PotionEffectType.NIGHT_VISION
        );

        if (restoredEffect != null) {
            player.addPotionEffect(restoredEffect, true);
        }
    }
}
