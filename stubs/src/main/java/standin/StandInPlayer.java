// Stand-in for the server: a player with the permission nodes it was given and potion effects by
// type. It is no game entity.
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class StandInPlayer implements Player {

    final Set<String> permissions = new HashSet<>();
    final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    boolean online;

    private final String name;
    private final UUID uniqueId;
    private final PrintStream out;

    StandInPlayer(String name, PrintStream out) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.out = out;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPermission(String node) {
        // Only exact nodes given by join or grant count; unlike Bukkit, there are no permission
        // defaults, operator status or child nodes.
        return permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        // The text is printed to the stream with the player's name in brackets, where a server
        // would send it to the player's client.
        out.println("[" + name + "] " + message);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /**
     * A finite effect counts down one a tick and ends at 0; INFINITE_DURATION never ends.
     */
    void tick() {
        effects.replaceAll((type, effect) -> effect.getDuration() <= 0 ? effect : new PotionEffect(type,
                effect.getDuration() - 1, effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
        effects.values().removeIf(effect -> effect.getDuration() == 0);
    }

    String describeNightVision() {
        PotionEffect effect = effects.get(PotionEffectType.NIGHT_VISION);
        if (effect == null) {
            return name + ": no night vision";
        }
        String duration = effect.getDuration() == PotionEffect.INFINITE_DURATION ? "infinite" : String.valueOf(effect.getDuration());
        return name + ": night vision, duration " + duration + ", amplifier " + effect.getAmplifier() + ", ambient "
                + effect.isAmbient() + ", particles " + effect.hasParticles() + ", icon " + effect.hasIcon();
    }
}
