package unnamed;

/**
 * A control of a Player, as listed by Player.getControls.
 */
public interface Control {
}
