/*
 * Records who last set a player's stored night vision state.
 */
package me.andre.nightvision.model;

public enum StateOrigin {
    SELF,
    ADMIN_FORCED
}
