/*
 * Pairs a material test with an in-place change to a MovementContext.
 */
package anticheat;

import org.bukkit.Material;

public interface PhysicsRule {
    boolean matches(Material material);

    void apply(MovementContext context, PhysicsMode physics);
}
