/*
 * Builds PotionEffect objects through whichever constructor the running server API offers, found
 * by reflection when the factory is created. It tries six arguments with an icon flag, then five
 * with particles, then four with ambient, then the plain three-argument constructor. It also reads
 * hasIcon by reflection when that method exists, and takes the infinite duration from
 * PotionEffect.INFINITE_DURATION, falling back to Integer.MAX_VALUE. Durations of zero or less
 * become that infinite value. An effect counts as hidden night vision when it has the right type,
 * amplifier 0, no particles, and an icon that is off or cannot be read.
 */
package me.andre.nightvision.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PotionEffectFactory {

    /**
     * Same threshold as in BackedUpPotionEffect: durations at or above it, or below zero, count as
     * infinite-like.
     */
    private static final int INFINITE_THRESHOLD = 536870911;

    private final Constructor<PotionEffect> sixArgumentConstructor;
    private final Constructor<PotionEffect> fiveArgumentConstructor;
    private final Constructor<PotionEffect> fourArgumentConstructor;
    private final Method hasIconMethod;
    /**
     * Resolved once, and unboxed each time it is used as a duration.
     */
    private final Integer infiniteDuration;

    public PotionEffectFactory() {
        this.sixArgumentConstructor = this.findConstructor(
            PotionEffectType.class,
            int.class,
            int.class,
            boolean.class,
            boolean.class,
            boolean.class
        );
        this.fiveArgumentConstructor = this.findConstructor(
            PotionEffectType.class,
            int.class,
            int.class,
            boolean.class,
            boolean.class
        );
        this.fourArgumentConstructor = this.findConstructor(
            PotionEffectType.class,
            int.class,
            int.class,
            boolean.class
        );
        this.hasIconMethod = this.findMethod(PotionEffect.class, "hasIcon");
        this.infiniteDuration = this.resolveInfiniteDuration();
    }

    /**
     * Amplifier 0 with all flags false matches the checks in isHiddenNightVision, so effects made
     * here are recognised later.
     */
    public PotionEffect createHiddenNightVision(
        final int durationTicks
    ) {
        return this.create(
            PotionEffectType.NIGHT_VISION,
            durationTicks,
            0,
            false,
            false,
            false
        );
    }

    public PotionEffect create(
        final PotionEffectType effectType,
        final int durationTicks,
        final int amplifier,
        final boolean ambient,
        final boolean particles,
        final boolean icon
    ) {
        // Example: 0 or -1 becomes the resolved infinite duration, while 600 stays 600.
        int resolvedDuration = durationTicks <= 0 ? this.infiniteDuration : durationTicks;

        try {
            if (this.sixArgumentConstructor != null) {
                return this.sixArgumentConstructor.newInstance(
                    effectType,
                    resolvedDuration,
                    amplifier,
                    ambient,
                    particles,
                    icon
                );
            }

            // The shorter constructors do not take the icon flag, and the four-argument one does
            // not take particles either, so those values are dropped.
            if (this.fiveArgumentConstructor != null) {
                return this.fiveArgumentConstructor.newInstance(
                    effectType,
                    resolvedDuration,
                    amplifier,
                    ambient,
                    particles
                );
            }

            if (this.fourArgumentConstructor != null) {
                return this.fourArgumentConstructor.newInstance(
                    effectType,
                    resolvedDuration,
                    amplifier,
                    ambient
                );
            }
        } catch (
            InstantiationException
                | IllegalAccessException
                | InvocationTargetException exception
        ) {
            throw new IllegalStateException("Unable to construct PotionEffect", exception);
        }

        // Reached only when none of the reflective constructors exists; ambient, particles and
        // icon are then not passed.
        return new PotionEffect(effectType, resolvedDuration, amplifier);
    }

    public boolean isHiddenNightVision(
        final PotionEffect effect
    ) {
        if (!effect.getType().equals(PotionEffectType.NIGHT_VISION)) {
            return false;
        }

        if (effect.getAmplifier() != 0 || effect.hasParticles()) {
            return false;
        }

        final Boolean icon = this.readIcon(effect);
        // A null icon, meaning hasIcon is unavailable or failed, is treated as hidden.
        return icon == null || !icon;
    }

    public Boolean readIcon(
        final PotionEffect effect
    ) {
        if (this.hasIconMethod == null) {
            return null;
        }

        try {
            return (Boolean) this.hasIconMethod.invoke(effect);
        } catch (
            IllegalAccessException
                | InvocationTargetException exception
        ) {
            // A failed call is reported as null, the same as an API without hasIcon.
            return null;
        }
    }

    public boolean hasInfiniteLikeDuration(
        final PotionEffect effect
    ) {
        final int duration = effect.getDuration();
        return duration < 0 || duration >= INFINITE_THRESHOLD;
    }

    private Constructor<PotionEffect> findConstructor(
        final Class<?>... parameterTypes
    ) {
        try {
            return PotionEffect.class.getConstructor(parameterTypes);
        } catch (final NoSuchMethodException ignored) {
            return null;
        }
    }

    private Method findMethod(
        final Class<?> type,
        final String methodName
    ) {
        try {
            return type.getMethod(methodName);
        } catch (final NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Reads the static constant when the API has it; otherwise Integer.MAX_VALUE is used as the
     * infinite duration.
     */
    private Integer resolveInfiniteDuration() {
        try {
            final Field field = PotionEffect.class.getField("INFINITE_DURATION");
            return field.getInt(null);
        } catch (
            NoSuchFieldException
                | IllegalAccessException ignored
        ) {
            return Integer.MAX_VALUE;
        }
    }
}
