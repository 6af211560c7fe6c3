// Stand-in for the server API: only the members that the plugin calls.
package org.bukkit.potion;

public final class PotionEffectType {

    public static final PotionEffectType NIGHT_VISION = new PotionEffectType();

    private PotionEffectType() {
    }
}
