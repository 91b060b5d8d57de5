/**
 * The value is mantissa * 10^exponent, so 15e-1 and 150e-2 are the same number. The arithmetic
 * methods overwrite this object and return nothing.
 */
public class FloatInt {

    /** The mantissa, this represents a 10-base floating point integer */
    public int mantissa;
    /** The exponent, this represents a 10-base floating point integer */
    public int exponent;
    /** Zero value to use as a constant if desired */
    public static final FloatInt ZERO = new FloatInt(0, 0);


    /** 1.0 (10-base, mantissa*10**exponent) */
    private static final FloatInt FLOAT_CONST_1 = new FloatInt(1, 0);
    /** 1.5 (10-base, mantissa*10**exponent) */
    private static final FloatInt FLOAT_CONST_1_5 = new FloatInt(15, -1);
    /** 2.0 (10-base, mantissa*10**exponent) */
    private static final FloatInt FLOAT_CONST_2 = new FloatInt(2, 0);
    /** 1.0 (10-base, mantissa*10**exponent) */
    private static final FloatInt FLOAT_CONST_1_0 = new FloatInt(10, -1);
    /** 0.5 (10-base, mantissa*10**exponent) */
    private static final FloatInt FLOAT_CONST_0_5 = new FloatInt(5, -1);

    /** approximately PI / 180 (degrees to radians) (10-base, mantissa*10**exponent) */
    public static final FloatInt PI_OVER_180 = new FloatInt(1745, -5);


    /**
     * Generate a zero FloatInt
     */
    public FloatInt() {
        mantissa = 0;
        exponent = 0;
    }

    /**
     * Generate a FloatInt, this assumes the caller wants exponent 0
     * @param m mantissa
     */
    public FloatInt(int m) {
        mantissa = m;
        exponent = 0;
    }

    /**
     * Generate a FloatInt, the caller specifies the actual mantissa
     * and exponent values.
     * @param m mantissa
     * @param e exponent
     */
    public FloatInt(int m, int e) {
        mantissa = m;
        exponent = e;
    }

    /**
     * Generate a FloatInt, from another FloatInt
     * @param f FloatInt to copy
     */
    public FloatInt(FloatInt f) {
        mantissa = f.mantissa;
        exponent = f.exponent;
    }

    /**
     * set this value to the value of the FloatInt given
     * @param f the FloatInt to copy from
     */
    public final void set(FloatInt f) {
        mantissa = f.mantissa;
        exponent = f.exponent;
    }


    /**
     * return the integer value that this FloatInt corresponds to
     * @return int value represented by this object
     */
    public final int toInt() {
        // Digits below the decimal point are truncated toward zero, so 1745e-5 gives 0 and -15e-1
        // gives -1.
        int e = exponent;
        int m = mantissa;

        // shift this FloatInt to the point where it is an integer num
        while (e != 0) {
            if (e < 0) {
                // if exponent is negative, divide by 10 and increment exp
                m = m / 10;
                e++;
            } else {
                // if exponent is positive, multiply by 10 and decrement exp
                m = m * 10;
                e--;
            }
        }
        return m;
    }

    /**
     * set this FloatInt to the value (this FloatInt + f) represents
     * @param f value to add
     */
    public final void add(FloatInt f) {
        // Only this object changes. When f has a zero mantissa, this object is left as it is, even
        // when it is not normalized.
        int m = mantissa;
        int e = exponent;
        int fm = f.mantissa;
        int fe = f.exponent;

        // nothing to add if f has 0 mantissa
        if (fm == 0) {
            return;
        }

        // get the exponents the same so we can perform the add
        // descrease the value with the larger exponent
        while (e != fe) {
            // The side with the larger exponent gains a digit while its mantissa is under
            // MAX_VALUE/100. Otherwise the other side loses its last digit. For example, 15e-1 +
            // 2e0 becomes 15e-1 + 20e-1, which is 35e-1.
            if (e > fe) {
                if (Math.abs(m) < Integer.MAX_VALUE / 100) {
                    m = m * 10;
                    e--;
                } else {
                    fm = fm / 10;
                    fe++;
                }
            } else if (e < fe) {
                if (Math.abs(fm) < Integer.MAX_VALUE / 100) {
                    fm = fm * 10;
                    fe--;
                } else {
                    m = m / 10;
                    e++;
                }
            }
        }

        // make sure we don't overflow
        if (((m > 0) && (fm > Integer.MAX_VALUE - m)) ||
            ((m < 0) && (fm < Integer.MIN_VALUE - m))) {
            // The exponents are already equal here, so one exponent step covers both mantissas
            // after each loses a digit.
            m = m / 10;
            e++;
            fm = fm / 10;
        }

        // didn't work good enough...
        if ((m > 0) && (fm > Integer.MAX_VALUE - m)) {
            // the number is too big, just approximate with zero.
            mantissa = 0;
            exponent = 0;
            return;
        } else if ((m < 0) && (fm < Integer.MIN_VALUE - m)) {
            // the number is too small, just approximate with zero.
            mantissa = 0;
            exponent = 0;
            return;
        } else {
            // no overflow, do the add
            mantissa = m + fm;
            exponent = e;
        }
    }

    /**
     * set this FloatInt to the value (this FloatInt - f) represents
     * @param f value to subtract
     */
    public final void subtract(FloatInt f) {
        // The negated copy keeps the caller's f unchanged.
        if (f.mantissa == 0) {
            return;
        }
        // this is not very efficient
        FloatInt g = new FloatInt(-f.mantissa, f.exponent);
        add(g);
    }

    /**
     * Multiply This value by another FloatInt
     * @param f the floatint to multiply
     */
    public final void multiply(FloatInt f) {

        // if f == 1, don't do anything
        if ((f.mantissa == 1) && (f.exponent == 0)) {
            // A zero on either side gives the canonical 0e0.
            return;
        } else if ((f.mantissa == 0) || (mantissa == 0)) {
            mantissa = 0;
            exponent = 0;
            return;
        }


        // for performance reasons, use a do loop that will eventually executed
        //  once 99% of the time
        boolean done = false;
        do {
            // Each pass drops the last digit of the larger mantissa until the product fits in an
            // int. For example, 50000 * 50000 becomes 5000e1 * 50000, which is 250000000e1.
            if (Math.abs(f.mantissa) > Math.abs(mantissa)) {
                // its ok if we lose a couple of significant digits here
                // copy might be the answer
                if (Integer.MAX_VALUE / Math.abs(mantissa) < Math.abs(f.mantissa)) {
                    // there might be an overflow, decrease f
                    f = new FloatInt(f);
                    // f is copied before it is cut, so the caller's object keeps its digits. This
                    // object's own mantissa is cut in place.
                    f.mantissa = f.mantissa / 10;
                    f.exponent++;
                } else {
                    // there won't be an overflow
                    done = true;
                }
            } else {
                if (Integer.MAX_VALUE / Math.abs(f.mantissa) < Math.abs(mantissa)) {
                    // there might be an overflow, decrease
                    mantissa = mantissa / 10;
                    exponent++;
                } else {
                    // there won't be an overflow
                    done = true;
                }
            }
        } while (!done);

        // The exponent steps from dropped digits are already in exponent and f.exponent, so their
        // sum is the product's exponent.
        int e = exponent + f.exponent;
        int m = mantissa;
        m = m * f.mantissa;
        exponent = e;
        mantissa = m;
    }


    /**
     * Divide This value by another FloatInt
     * @param f the floatint to divide
     */
    public final void divide(FloatInt f) {

        // check for divide by one
        if ((f.mantissa == 1) && (f.exponent == 0)) {
            return;
        }

        int tempE = exponent;
        int tempFE = f.exponent;
        int tempM = mantissa;
        int tempFM = f.mantissa;

        // A zero dividend or a zero divisor both give 0e0, and no exception is thrown.
        if (tempM == 0) {
            mantissa = 0;
            exponent = 0;
            return;
        } else if (tempFM == 0) {
            mantissa = 0;
            exponent = 0;
            return;
        }

        // This is long division that appends one decimal digit per pass. For 1/16 the passes give
        // 0, 0, 6, 62 and then 625, with the exponent going down to -4, so the result is 625e-4.
        int result = 0;
        int resultM;

        // get the division done as best as possible
        do {
            // do the division
            resultM = tempM / tempFM;
            result = result + resultM;

            // get the remainder
            tempM = tempM % tempFM;

            // if the remainder is zero, the division is complete
            if (tempM == 0) {
                break;
            }

            // if the result is over 200 Million, we are dangerously close to overflowing
            if (Math.abs(result) > Integer.MAX_VALUE / 10) {
                break;
            }


            // A remainder too large to multiply by 10 makes the divisor lose a digit instead. Both
            // moves lower the final exponent tempE - tempFE by one.
            if (Math.abs(tempM) > Integer.MAX_VALUE / 10) {
                // decrease denom order
                tempFM = tempFM / 10;
                tempFE++;
            } else {
                // increase tempM order
                tempM = tempM * 10;
                tempE--;
            }
            // increase result order
            result = result * 10;

        } while (true);

        // normalize the result
        FloatInt normResult = new FloatInt(result, tempE - tempFE);
        // The result leaves with its trailing zeros stripped.
        normResult.normalize();

        // set this FloatInt
        this.mantissa = normResult.mantissa;
        this.exponent = normResult.exponent;
    }

    /** normalize this value */
    public final void normalize() {
        // make sure mantissa can't be evenly divided by 10
        if (mantissa == 0) {
            // The guard is needed because 0 % 10 is always 0, and the loop below would never end
            // on a zero mantissa.
            return;
        }
        // For example, 1500e0 becomes 15e2.
        while ((mantissa % 10) == 0) {
            mantissa = mantissa / 10;
            exponent++;
        }
    }


    /**
     * determine if this FloatInt is greater than f
     * @param f the FloatInt to compare
     * @returns true if this > f
     */
    public final boolean isGreaterThan(FloatInt f) {
        // Exponents are aligned the same way as in add. When digits are dropped to fit, values
        // that differ only in those digits compare as not greater.
        int m = mantissa;
        int e = exponent;
        int fm = f.mantissa;
        int fe = f.exponent;

        // get the exponents the same so we can perform the compare
        while (e != fe) {
            if (e > fe) {
                if (Math.abs(m) < Integer.MAX_VALUE / 100) {
                    m = m * 10;
                    e--;
                } else {
                    fm = fm / 10;
                    fe++;
                }
            } else if (e < fe) {
                if (Math.abs(fm) < Integer.MAX_VALUE / 100) {
                    fm = fm * 10;
                    fe--;
                } else {
                    m = m / 10;
                    e++;
                }
            }
        }
        if (m > fm) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * determine if this FloatInt is less than f
     * @param f the FloatInt to compare
     * @returns true if this < f
     */
    public final boolean isLessThan(FloatInt f) {
        // This uses the same alignment as isGreaterThan, so values that differ only in dropped
        // digits compare as not less.
        int m = mantissa;
        int e = exponent;
        int fm = f.mantissa;
        int fe = f.exponent;

        // get the exponents the same so we can perform the compare
        while (e != fe) {
            if (e > fe) {
                if (Math.abs(m) < Integer.MAX_VALUE / 100) {
                    m = m * 10;
                    e--;
                } else {
                    fm = fm / 10;
                    fe++;
                }
            } else if (e < fe) {
                if (Math.abs(fm) < Integer.MAX_VALUE / 100) {
                    fm = fm * 10;
                    fe--;
                } else {
                    m = m / 10;
                    e++;
                }
            }
        }
        if (m < fm) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Set this FloatInt to the sqrt of f (f may be modified)
     * @param f the FloatInt to sqrt
     */
    public final void sqrt(FloatInt f) {

        // check for shortcut errors
        if (f.mantissa == 0) {
            mantissa = 0;
            exponent = 0;
            return;
        }

        // check for shortcut 1
        if ((f.mantissa == 1) && (f.exponent == 0)) {
            mantissa = 1;
            exponent = 0;
            return;
        }

        // check for negatives
        boolean neg = false;
        if (f.isLessThan(ZERO)) {
            neg = true;
            FloatInt x = new FloatInt(1);
            x.divide(f);
            f.set(x);
        }

        // Each division by 16 divides the root by 4. For example, 100 becomes 6.25 with
        // divideCounter at 1.
        int divideCounter = 0;
        // reduce f to a point where we can approximate easily
        while (f.isGreaterThan(new FloatInt(16))) {
            divideCounter++;
            f.divide(new FloatInt(16, 0));
        }
        // approximate the answer using iterative method to get answer

        // use the trivial algorithm:
        // approx A
        // new approx = (A + (X / A)) / 2
        // repeat three times

        // start with an approximation of 2
        FloatInt approx = new FloatInt(2);
        // The loop runs three Newton steps starting from 2, on an f that is at most 16 here. For
        // 6.25 the first step gives (2 + 3.125) / 2 = 2.5625.
        int i = 3;
        do {
            FloatInt temp = new FloatInt(f);
            temp.divide(approx);
            approx.add(temp);
            approx.multiply(FLOAT_CONST_0_5);
            i--;
        } while (i > 0);

        // multiply answer by 4 for each division by 16 to get value
        while (divideCounter > 0) {
            // This undoes the range reduction. For example, a root of about 2.5 with a count of 1
            // gives about 10.
            divideCounter--;
            approx.multiply(new FloatInt(4));
        }
        // if neg, 1 divide by sqrt
        if (neg) {
            FloatInt x = new FloatInt(1);
            x.divide(approx);
            approx.set(x);
        }
        // copy the answer
        this.mantissa = approx.mantissa;
        this.exponent = approx.exponent;
        return;
    }

   // determine distance
   final int distance(FloatInt p, FloatInt q, FloatInt r, FloatInt s)
   {
      // The arguments p and q are overwritten with intermediate results. The returned distance is
      // truncated toward zero by toInt.
      p.subtract(r);
      p.multiply(p);
      q.subtract(s);
      q.multiply(q);
      p.add(q);
      p.sqrt(p);
      return (p.toInt());
   }

}
