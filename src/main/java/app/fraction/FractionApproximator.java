/*
 * Finds a fraction close to a double. It brackets the absolute value between two fractions and
 * narrows the bracket with mediants, in the manner of a Stern–Brocot search. approximate clamps
 * out-of-range input, strips the sign and picks integer or unit-fraction bounds. It then keeps
 * replacing the bound on x's side with the mediant, tracking the candidate with the smallest
 * absolute error. It stops at an error of 1e-8 or less, after 100 steps, or when a mediant is no
 * closer than the bound it would replace, and restores the sign.
 */
package app.fraction;

public abstract class FractionApproximator extends Number {

    /**
     * Pairs a fraction with its absolute distance from the target, which is the value the search
     * compares.
     */
    private static class Candidate {

        public final Fraction fraction;
        public final double error;

        private Candidate(Fraction fraction, double error) {
            this.fraction = fraction;
            this.error = error;
        }

        public static final Candidate create(Fraction fraction, double target) {
            return new Candidate(fraction, Math.abs(fraction.doubleValue() - target));
        }

        @Override
        public String toString() {
            return fraction.toString();
        }
    }

    public static final Fraction approximate(double x) {
        // Values at or beyond the int limits return the limit as a whole number; the low limit is
        // Integer.MIN_VALUE+1, whose magnitude still fits in an int.
        if (x >= Integer.MAX_VALUE) {
            return new Fraction(Integer.MAX_VALUE, 1);
        } else if (x <= Integer.MIN_VALUE+1) {
            return new Fraction(Integer.MIN_VALUE+1, 1);
        }

        Fraction lower, upper;

        boolean signFlag = false;
        if (x < 0) {
            x = Math.abs(x);
            signFlag = true;
        }

        if (x == 0) {
            return new Fraction(0, 1);
        } else if (x >= 1) {
            // integer bounds
            //
            final int w = (int)x;
            // Example: x = 2.5 gives bounds 2/1 and 3/1; x = 3.0 gives 2/1 and 3/1, and since the
            // upper bound has zero error the loop never runs.
            if (w < x) {    // fractional part is not 0
                lower = new Fraction(w, 1);
                upper = new Fraction(w+1, 1);
            } else {    // fractional part is 0
                lower = new Fraction(w-1, 1);
                upper = new Fraction(w, 1);
            }
        } else {    // 0 < x < 1
            // unit fraction
            //
            final int d = (int)(1/x);
            // Example: x = 0.3 gives d = 3 and bounds 1/4 and 1/3; the first mediant 2/7 replaces
            // 1/4, and the next mediant, 3/10, meets the error threshold.
            if (1.0/(double)d < x) {
                lower = new Fraction(1, d);
                upper = new Fraction(1, d-1);
            } else {    // 1.0/(double)d >= x
                lower = new Fraction(1, d+1);
                upper = new Fraction(1, d);
            }
        }

        Candidate lowerCandidate = Candidate.create(lower, x);
        Candidate upperCandidate = Candidate.create(upper, x);
        Candidate bestSoFar = lowerCandidate.error < upperCandidate.error ? lowerCandidate : upperCandidate;

        final double ERROR_THRESHOLD = 1.0e-8;
        final int MAX_ITERATION = 100;
        int i = 0;
        while (bestSoFar.error > ERROR_THRESHOLD && i < MAX_ITERATION) {
            // mediant
            final Fraction m = Fraction.of((long)lower.numerator+upper.numerator, (long)lower.denominator+(long)upper.denominator);
            final Candidate mediantCandidate = Candidate.create(m, x);

            if (x < m.doubleValue()) {
                // If the mediant is no closer than the bound it would replace, the search stops
                // and returns the best candidate found so far.
                if (upperCandidate.error <= mediantCandidate.error) {   // no improvement
                    break;
                }
                upperCandidate = mediantCandidate;
                upper = m;
            } else {
                if (lowerCandidate.error <= mediantCandidate.error) {   // no improvement
                    break;
                }
                lowerCandidate = mediantCandidate;
                lower = m;
            }

            if (mediantCandidate.error < bestSoFar.error) {
                bestSoFar = mediantCandidate;
            }
            ++i;
        }

        if (signFlag) {
            return bestSoFar.fraction.negate();
        } else {
            return bestSoFar.fraction;
        }
    }
}
