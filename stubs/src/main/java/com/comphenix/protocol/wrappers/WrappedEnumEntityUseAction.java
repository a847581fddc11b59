// Stand-in for ProtocolLib's WrappedEnumEntityUseAction: the action of a USE_ENTITY packet.
package com.comphenix.protocol.wrappers;

/**
 * Only the action; ProtocolLib's also holds hand and position.
 */
public final class WrappedEnumEntityUseAction {

    private final EnumWrappers.EntityUseAction action;

    private WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction action) {
        this.action = action;
    }

    public static WrappedEnumEntityUseAction attack() {
        return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.ATTACK);
    }

    public EnumWrappers.EntityUseAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        return action.name();
    }
}
