package anticheat;

/**
 * Coarse class of an incoming packet, as sorted by PacketListenerImpl for the packet checks.
 */
public enum PacketKind {
    FLYING,
    ATTACK,
    PLACE,
    BREAK,
    OTHER
}
