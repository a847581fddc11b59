// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction: the action
// of a USE_ENTITY packet (attack, interact or interact-at, with hand and position for the latter).
package com.comphenix.protocol.wrappers;

import org.bukkit.util.Vector;

/** The action a USE_ENTITY packet carries. */
public final class WrappedEnumEntityUseAction {

    private final EnumWrappers.EntityUseAction action;
    private final EnumWrappers.Hand hand;
    private final Vector position;

    private WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction action, EnumWrappers.Hand hand,
                                       Vector position) {
        this.action = action;
        this.hand = hand;
        this.position = position;
    }

    /** An attack. */
    public static WrappedEnumEntityUseAction attack() {
        return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.ATTACK, null, null);
    }

    /** A right-click on the entity with the hand. */
    public static WrappedEnumEntityUseAction interact(EnumWrappers.Hand hand) {
        return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.INTERACT, hand, null);
    }

    /** A right-click at a point on the entity with the hand. */
    public static WrappedEnumEntityUseAction interactAt(EnumWrappers.Hand hand, Vector value) {
        return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.INTERACT_AT, hand, value);
    }

    public EnumWrappers.EntityUseAction getAction() {
        return action;
    }

    /** The hand; throws for an attack, which has none (as ProtocolLib does). */
    public EnumWrappers.Hand getHand() {
        if (hand == null) throw new IllegalArgumentException(action + " has no hand");
        return hand;
    }

    /** The point; throws unless INTERACT_AT (as ProtocolLib does). */
    public Vector getPosition() {
        if (position == null) throw new IllegalArgumentException(action + " has no position");
        return position;
    }

    @Override
    public String toString() {
        return action.name();
    }
}
