/*
 * Turns a position, the player's reported velocity and their input flags into a MovementContext.
 * It samples three blocks and lets each matching PhysicsRule change that context. apply copies the
 * flags first, then reads the block at the feet, the block above it, and the block at floor(y -
 * 0.2). Every rule is run against each non-null material. all() hands out a mutable copy of the
 * fixed rule list.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Строит MovementContext из блоков у игрока и правил физики.
 */
public final class ContextBuilder {
    /**
     * Rules run in this order for each sampled block, and all of them mutate the same context.
     */
    private static final List<PhysicsRule> rules = List.of(
        new CobwebEffect(),
        new HoneyBlockEffect(),
        new SlimeBlockEffect(),
        new SoulSandEffect(),
        new BubbleColumnEffect()
    );

    private ContextBuilder() {}

    public static MovementContext apply(WorldCache world, Location at, double velX, double velY, double velZ,
                                        boolean onGround, boolean jump, boolean sneaking, boolean moving,
                                        PhysicsMode physics) {
        MovementContext ctx = new MovementContext(velX, velY, velZ);
        ctx.onGround = onGround;
        ctx.jump = jump;
        ctx.sneaking = sneaking;
        ctx.moving = moving;
        // Without a world or location, the context carries only the velocity and the flags, with
        // no environment effects.
        if (world == null || at == null) {
            return ctx;
        }
        int x = at.getBlockX();
        int y = at.getBlockY();
        int z = at.getBlockZ();
        // The third sample uses floor(y - 0.2). At y = 64.1 it reads block 63, the block under the
        // feet; at y = 64.5 it reads 64 again, the same as the feet. A material found in several
        // samples fires its rules once per sample.
        Material[] materials = {
            world.getBlockType(x, y, z),
            world.getBlockType(x, y + 1, z),
            world.getBlockType(x, (int) Math.floor(at.getY() - 0.2), z)
        };
        for (Material material : materials) {
            if (material == null) {
                continue;
            }
            for (PhysicsRule rule : rules) {
                if (rule.matches(material)) {
                    rule.apply(ctx, physics);
                }
            }
        }
        return ctx;
    }

    public static List<PhysicsRule> all() {
        // Returns a copy, so callers can change it without touching the shared list.
        return new ArrayList<>(rules);
    }
}
