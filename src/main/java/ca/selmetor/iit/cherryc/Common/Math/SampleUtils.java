package ca.selmetor.iit.cherryc.Common.Math;

import java.util.Random;

public class SampleUtils {

    /** 
     * Return the index of an item to sample, proportionally to each item's weight, 
     * from an array of weights. Higher dInvTemp will encourage peaky sampling
     * @param rgdOptions weights of the items
     * @param dInvTemp inverse temperature each weight is raised to
     * @param rng random source
     */
    public static int sampleFromArray(double[] rgdOptions, double dInvTemp, Random rng) {

        // Weights must be non-negative and not all zero, or dTotal is 0 and every ratio is NaN.
        double[] rgdProbs = new double[rgdOptions.length];

        double dTotal = 0.0;
        for (int i=0; i < rgdOptions.length; i++) {
            // a peaked probability distribution!
            rgdProbs[i] = Math.pow(rgdOptions[i], dInvTemp);
            dTotal += rgdProbs[i];
        }

        double dRand = rng.nextDouble();

        double dAccum = 0.0;
        for (int i = 0; i < rgdProbs.length; i++) {
            dAccum += rgdProbs[i] / dTotal;
            // Walks the cumulative normalised mass; rounding can leave the final sum just under 1,
            // so a draw may miss every bucket and fall through to index 0.
            if (dRand < dAccum) {
                return i;
            }
        }
        assert false;
        return 0;
    }
}
