/*
 * Progress item over a min..max integer range, shown as a fixed number of steps. Values map to
 * step indices in fixed point with SCALE 100 and round to the nearest step.
 */
package unnamed;

public final class IntegerSlider extends ProgressItem {
    /* ─────────────── Static/Utility Fields ─────────────── */
    private static int SCALE = 100;

    /* ─────────────── Constructors / Init ─────────────── */
	public IntegerSlider(String label, int steps, int initial, int minVal, int maxVal) {
        super(label, true, steps - 1, 0); //array indices start from zero, steps do not
        this.steps = steps;
        this.minValue = minVal;
        this.maxValue = maxVal;
        // Range 0..50 with 11 steps gives stepSize = 5000 / 10 = 500. steps must exceed 1, or
        // this divides by zero.
        this.stepSize = (this.maxValue - this.minValue) * SCALE / (steps - 1); 
        super.setProgress(this.toStep(initial));
    }

	/* ─────────────── Internal Helpers ─────────────── */
    private int toStep(int value) {
        try {
            // Rounds to the nearest step: with min 0 and stepSize 500, value 23 gives (2300 + 250)
            // / 500 = 5. A zero stepSize (min equal to max) throws, and the value is then returned
            // unchanged.
            value = ((value - this.minValue) * SCALE + (this.stepSize >> 1)) / this.stepSize;
        } catch (ArithmeticException ignore) { }
        return value;
    }

	/* ─────────────── Overrides / Overloads ─────────────── */
    @Override
    public final int getProgress() {
        // Converts the step back to a value: step 5 gives 0 + (2500 + 50) / 100 = 25, so 23 reads
        // back as 25.
        return this.minValue + (super.getProgress() * this.stepSize + (SCALE >> 1)) / SCALE;
    }

    @Override
    public final void setProgress(int value) {
        // Takes a step index, not a value, unlike getProgress, which returns a value in min..max.
        super.setProgress(value);
    }

    @Override
    public final void setMax(int max) {
        // Here the argument is a value, converted to a step first.
        super.setMax(this.toStep(max));
    }

    @Override
    public final Object clone() {
        return new IntegerSlider(super.getLabel(), this.steps, this.minValue + (super.getProgress() * this.stepSize + (SCALE >> 1)) / SCALE, this.minValue, this.maxValue);
    }
	
	/* ─────────────── Fields ─────────────── */
	private int minValue;
	private int maxValue;
	private int stepSize;
	private int steps;
}
