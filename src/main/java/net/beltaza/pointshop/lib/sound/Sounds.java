package net.beltaza.pointshop.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Sounds by key, each configured as {@code <sound key> [volume] [pitch]}.
 */
public final class Sounds {

    private record Sound(String key, float volume, float pitch) { }

    private final Map<String, Sound> sounds = new HashMap<>();

    /** A null section means no sounds. */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String[] words = section.getString(key, "").trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            try {
                sounds.put(key, new Sound(words[0],
                        words.length > 1 ? Float.parseFloat(words[1]) : 1f,
                        words.length > 2 ? Float.parseFloat(words[2]) : 1f));
            } catch (NumberFormatException e) {
                sounds.put(key, new Sound(words[0], 1f, 1f));
            }
        }
    }

    /** Plays the sound of that key at the player; nothing for a missing or empty key. */
    public void play(Player player, String key) {
        Sound sound = sounds.get(key);
        if (sound != null) player.playSound(player.getLocation(), sound.key(), sound.volume(), sound.pitch());
    }
}
