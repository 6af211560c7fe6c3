/*
 * Snapshots a potion effect's duration, amplifier, ambient, particle and icon flags together with
 * the wall-clock time of capture, so the effect can be rebuilt later with only the time that is
 * left. from takes the snapshot at the current time. toPotionEffect subtracts the elapsed time
 * through remainingDurationTicks and passes the rest to a PotionEffectFactory, returning null once
 * the time has run out.
 */
package me.andre.nightvision.model;

import me.andre.nightvision.service.PotionEffectFactory;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class BackedUpPotionEffect {

    /**
     * Durations at or above this value, like negative ones, are treated as infinite and are never
     * counted down.
     */
    private static final int INFINITE_THRESHOLD = 536870911;
    
    private final int durationTicks;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    /**
     * Nullable: null means the icon flag could not be read, and the effect is then restored with
     * its icon shown.
     */
    private final Boolean icon;
    private final long capturedAtMillis;

    public BackedUpPotionEffect(
        final int durationTicks,
        final int amplifier,
        final boolean ambient,
        final boolean particles,
        final Boolean icon,
        final long capturedAtMillis
    ) {
        this.durationTicks = durationTicks;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
        this.capturedAtMillis = capturedAtMillis;
    }

    public static BackedUpPotionEffect from(
        final PotionEffect effect,
        final Boolean icon
    ) {
        return new BackedUpPotionEffect(
            effect.getDuration(),
            effect.getAmplifier(),
            effect.isAmbient(),
            effect.hasParticles(),
            icon,
            System.currentTimeMillis()
        );
    }

    public PotionEffect toPotionEffect(
        final PotionEffectFactory potionEffectFactory,
        final PotionEffectType potionEffectType
    ) {
        int remainingDuration = this.remainingDurationTicks();

        // Negative durations mean infinite and are passed through to the factory
        if (remainingDuration == 0) {
            return null;
        }

        final boolean includeIcon = this.icon == null || this.icon;

        return potionEffectFactory.create(
            potionEffectType,
            remainingDuration,
            this.amplifier,
            this.ambient,
            this.particles,
            includeIcon
        );
    }

    private int remainingDurationTicks() {
        if (this.durationTicks < 0 || this.durationTicks >= INFINITE_THRESHOLD) {
            return this.durationTicks;
        }

        // Real time is turned into ticks at 50 ms per tick, and clamping at zero stops a clock
        // that moved backwards from adding time. Example: 600 ticks captured 10,000 ms ago gives
        // 200 elapsed ticks and 400 remaining.
        final long elapsedTicks = Math.max(
            0L,
            (System.currentTimeMillis() - this.capturedAtMillis) / 50L
        );
        final long remainingTicks = this.durationTicks - elapsedTicks;

        // Once the captured time has run out, returning 0 makes toPotionEffect return null, so
        // nothing is restored.
        if (remainingTicks <= 0L) {
            return 0;
        }

        return (int) Math.min(Integer.MAX_VALUE, remainingTicks);
    }
}
