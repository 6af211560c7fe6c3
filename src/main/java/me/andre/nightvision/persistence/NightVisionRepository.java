/*
 * Contract for loading and saving the whole map of stored night vision states at once.
 */
package me.andre.nightvision.persistence;

import java.util.Map;
import java.util.UUID;

import me.andre.nightvision.model.StoredNightVisionState;

public interface NightVisionRepository {

    Map<UUID, StoredNightVisionState> load();

    void save(Map<UUID, StoredNightVisionState> states);
}
