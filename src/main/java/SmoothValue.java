/**
 * Moves a fixed-point value toward a target like a damped spring, with FixedMath doing conversions
 * and products; previous keeps the value from before the last step.
 */
public final class SmoothValue {

    private int current = 0;
    private int previous = 0;
    private int target = 0;
    private int velocity = 0;
    private int force = 0;
    private int maxForward = 65536;
    private int maxBackward = 65536;

    public SmoothValue(int value, int target, int moveSpeed, int stopSpeed) {
        current = previous = FixedMath.toFixed(value);
        this.target = FixedMath.toFixed(target);

        maxForward = moveSpeed;
        maxBackward = stopSpeed;
    }

    public final int getValue() {
        return FixedMath.toInt(current);
    }

    public final int getPrevious() {
        return FixedMath.toInt(previous);
    }

    public final void setTarget(int target) {
        this.target = FixedMath.toFixed(target);
    }

    public final void setCurrent(int target) {
        current = FixedMath.toFixed(target);
    }

    /**
     * Force is maxForward times the distance left minus maxBackward times velocity; position moves
     * by velocity·dt plus half force·dt², then velocity by force·dt. dt is the step in seconds
     * tripled, so 1000 ms counts as three units.
     */
    public final void step(int deltaTime) {
        previous = current;

        int dt = FixedMath.toFixed(deltaTime) / 1000 * 3;

        int targetPos = target - current;

        force = FixedMath.mulFixed(maxForward, targetPos) - FixedMath.mulFixed(
        										maxBackward, velocity);

        current += FixedMath.mulFixed(velocity, dt)
        		+ FixedMath.mulFixed(FixedMath.mulFixed(force / 2, dt), dt);
        velocity += FixedMath.mulFixed(force, dt);
    }

}
