/*
 * A mutable holder of velocity, input flags and environment results. ContextBuilder fills it and
 * PhysicsRule implementations change it in place.
 */
package anticheat;

/**
 * Состояние движения и условия среды для правил физики.
 */
public final class MovementContext {
    public double velX;
    public double velY;
    public double velZ;
    /**
     * Starts at 1 as a neutral multiplier.
     */
    public double accelMul = 1;
    public boolean onGround;
    public boolean jump;
    public boolean sneaking;
    public boolean moving;
    public double uncertaintyH;
    public double uncertaintyV;

    public boolean inWeb;
    public boolean honey;
    public boolean slime;
    public boolean soulSand;
    public boolean bubble;
    public boolean bubbleDown;
    public boolean powderSnow;

    public MovementContext(double velX, double velY, double velZ) {
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
    }
}
