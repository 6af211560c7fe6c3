/*
 * Immutable pair of whether night vision is enabled and who set it. The repository persists both
 * fields, and disabled() gives the default of off with SELF origin.
 */
package me.andre.nightvision.model;

public final class StoredNightVisionState {

    private final boolean enabled;
    private final StateOrigin origin;

    public StoredNightVisionState(
        final boolean enabled,
        final StateOrigin origin
    ) {
        this.enabled = enabled;
        this.origin = origin;
    }

    public static StoredNightVisionState disabled() {
        return new StoredNightVisionState(false, StateOrigin.SELF);
    }

    public boolean enabled() {
        return this.enabled;
    }

    public StateOrigin origin() {
        return this.origin;
    }
}
