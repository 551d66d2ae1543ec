/*
 * Signed decimal number stored as a non-negative mantissa, a sign and a scale of fractional
 * digits, so the value is sign × mantissa / 10^scale. add, multiply and divide change the receiver
 * and return it; subtract, round, normalize and clone return a new value or an int. Most
 * operations first call reduceMantissa so the mantissa fits an int before it is cast.
 */
package unnamed;

public final class FixedDecimal {
    /**
     * setScale allows only 0 to 9, since 10^9 is the largest power of ten that fits an int.
     */
    private int scale;
    /**
     * Must stay equal to 10^scale; code that raises scale directly also multiplies this.
     */
    private int scaleFactor = 1;
    private long mantissa = 0;
    private int sign = 1;

    static {
        int[] it = {0, 0, 1, 0, 5, 0, 3, 1, 3, 2, 3, 3, 6, 1, 66, 2, 666, 3, 100123456, 6, 100001234, 4, 999999999, 0};
    }

    public FixedDecimal(int i) {
        this(i, 0);
    }

    private FixedDecimal(int x, int currentScale) {
        setScale(currentScale);
        if (x < 0) {
            this.mantissa = -x;
            this.sign = -1;
        } else {
            this.mantissa = x;
            this.sign = 1;
        }
    }

    private void setScale(int i) {
        if (i < 0 || i > 9) {
            throw new ArithmeticException("Number out of range");
        }
        this.scale = i;
        this.scaleFactor = powerOfTen(i);
    }

    private static int powerOfTen(int exponent) {
        int factor = 1;
        while (exponent > 0) {
            factor *= 10;
            exponent--;
        }
        return factor;
    }

    /**
     * Rounds half up one digit at a time until the mantissa fits in an int and the scale is 9 at
     * most, lowering the scale. Going below scale 0 throws ArithmeticException.
     */
    private void reduceMantissa() {
        int currentScale = this.scale;
        while (this.mantissa > Integer.MAX_VALUE || currentScale > 9) {
            long j = this.mantissa + 5;
            this.mantissa = j;
            this.mantissa = j / 10;
            currentScale--;
        }
        if (currentScale != this.scale) {
            setScale(currentScale);
        }
    }

    /**
     * Raises the receiver's scale in place up to y's, or returns a raised copy of y when y has
     * fewer digits, so both operands share one scale. For example, 1.5 against 2.25 becomes 150
     * against 225 at scale 2.
     */
    private FixedDecimal alignScale(FixedDecimal y) {
        reduceMantissa();
        y.reduceMantissa();
        while (this.scale < y.scale) {
            this.mantissa *= 10;
            this.scaleFactor *= 10;
            this.scale++;
        }
        FixedDecimal yx = y;
        if (yx.scale < this.scale) {
            yx.reduceMantissa();
            yx = new FixedDecimal(yx.sign * (int) yx.mantissa, yx.scale);
            while (yx.scale < this.scale) {
                yx.mantissa *= 10;
                yx.scaleFactor *= 10;
                yx.scale++;
            }
        }
        return yx;
    }

    public final int scaleBy(int i) {
        reduceMantissa();
        // Multiplies, then truncates toward zero: 1.5 scaled by 3 gives 45 / 10 = 4.
        return (int) ((this.mantissa * i * this.sign) / this.scaleFactor);
    }

    public final FixedDecimal normalize() {
        reduceMantissa();
        return new FixedDecimal(this.sign * (int) this.mantissa, this.scale);
    }

    public final FixedDecimal add(FixedDecimal y) {
        FixedDecimal aux = alignScale(y);
        // For example, 1.5 + (-2.25) gives 150 - 225 = -75 at scale 2, stored as sign -1 and
        // mantissa 75.
        long sum = this.sign * this.mantissa + aux.sign * aux.mantissa;
        this.sign = sum < 0 ? -1 : 1;
        this.mantissa = Math.abs(sum);
        return this;
    }

    public final int subtract(FixedDecimal y) {
        reduceMantissa();
        FixedDecimal copy = new FixedDecimal(this.sign * (int) this.mantissa, this.scale);
        FixedDecimal aligned = copy.alignScale(y);
        // The result is an int in units of the common scale, not a FixedDecimal, so 1.5 minus 2.25
        // gives -75. Its sign orders the two values.
        return (int) (copy.sign * copy.mantissa - aligned.sign * aligned.mantissa);
    }

    public final FixedDecimal round() {
        long acc = this.mantissa;
        int sc = 0 + this.scale;
        while (sc > 0) {
            acc = (acc + 5) / 10;
            sc--;
        }
        while (sc < 0) {
            acc *= 10;
            sc++;
        }
        // The sign is applied after rounding the magnitude, so halves round away from zero: -2.5
        // gives -3.
        return new FixedDecimal((int) acc * this.sign, 0);
    }

    public final int toInt() {
        reduceMantissa();
        return this.sign * (int) this.mantissa / this.scaleFactor;
    }

    public final FixedDecimal multiply(FixedDecimal other) {
        this.mantissa *= other.mantissa;
        this.scale += other.scale;
        reduceMantissa();
        // scale was raised directly above, so scaleFactor is recomputed here even when
        // reduceMantissa did not call setScale. For example, 1.5 × 2.25 gives 3375 at scale 3.
        this.scaleFactor = powerOfTen(this.scale);
        this.sign *= other.sign;
        return this;
    }

    public final FixedDecimal divide(FixedDecimal y) {
        reduceMantissa();
        y.reduceMantissa();
        long dividend = this.mantissa * y.scaleFactor;
        int shiftedScale = this.scale;
        if (dividend != 0) {
            // Shifts the dividend one decimal digit at a time until the next shift would overflow
            // a long, so the quotient keeps as many digits as possible. For 1 / 3 the dividend
            // reaches 10^18 at shifted scale 18.
            while (true) {
                long tmp = dividend * 10;
                if (tmp / 10 != dividend) {
                    break;
                }
                dividend = tmp;
                shiftedScale++;
            }
        }
        long quotient = dividend / y.mantissa;
        // Rounds back to an int-sized mantissa with at most nine places, so 1 / 3 ends as
        // 333333333 at scale 9. A quotient too big even at scale 0 ends in setScale's
        // ArithmeticException.
        while (quotient > Integer.MAX_VALUE || shiftedScale > 9) {
            quotient = (quotient + 5) / 10;
            shiftedScale--;
        }
        this.mantissa = quotient;
        setScale(shiftedScale);
        int sc = this.scale;
        // Trailing zeros are stripped, so 1 / 4 is stored as 25 at scale 2.
        while (sc > 0) {
            long stripped = this.mantissa / 10;
            if (10 * stripped != this.mantissa) {
                break;
            }
            this.mantissa = stripped;
            sc--;
        }
        setScale(sc);
        this.sign *= y.sign;
        return this;
    }

    @Override
    public final String toString() {
        reduceMantissa();
        String sgn = this.sign == 1 ? "" : "-";
        int ma = (int) this.mantissa;
        if (this.scale == 0) {
            return sgn + ma;
        }
        int w = ma / this.scaleFactor;
        // The fraction is left-padded to scale digits, so mantissa 5 at scale 3 prints as 0.005.
        String fraction = Integer.toString(ma % this.scaleFactor);
        while (fraction.length() < this.scale) {
            fraction = "0" + fraction;
        }
        return sgn + w + "." + fraction;
    }

    @Override
    public final Object clone() {
        reduceMantissa();
        return new FixedDecimal(this.sign * (int) this.mantissa, this.scale);
    }
}
