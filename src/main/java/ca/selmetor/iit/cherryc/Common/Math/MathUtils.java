/*
 * Static numeric helpers: addition in log space, vector dot products, norms and cosine similarity,
 * min and max over arrays and collections, mean and sample standard deviation, geometric sampling,
 * a sigmoid, and guarded logarithms. Some methods build on others: cosineSim uses dotProd and
 * l2norm, and l2norm uses selfDotProd. GTorAE, safelog and xlogx all rely on the fixed 1e-9
 * tolerance of almostEqual. The only shared state is the mutable static gap threshold read by
 * log_add.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import java.util.Collection;
import java.util.Random;

public class MathUtils {

    /**
     * Numerically stable way to add things in log-space
     */
	static double dLogBig = 50;
    public static double log_add(double x, double y) {
    	// Both arguments at negative infinity would make dMax-dMin NaN, so that case returns
    	// negative infinity directly.
    	if (Double.isInfinite(x) && x < 0 && Double.isInfinite(y) && y < 0) return Double.NEGATIVE_INFINITY;
    	
        double dMin = x;
        double dMax = y;
        if (dMin>dMax) {
            dMin = y;
            dMax = x;
        }
        
    	// With one argument at negative infinity the gap is infinite, so the finite one comes back
    	// unchanged.
    	if (dMax-dMin > dLogBig) return dMax;
    		
        // Factors out the smaller term, log(exp(a)+exp(b)) = min + log(1+exp(max-min)); the gap check
        // above keeps exp's argument between 0 and 50. E.g. log_add(log 2, log 3) = log 5.
        double dRet = dMin + Math.log(1+Math.exp(dMax-dMin));

        // Asserts run only when assertions are enabled with -ea.
        assert (Double.isNaN(dRet) == false);
        assert (Double.isInfinite(dRet) == false);
        return dRet;
    }

    public static int sign(int x) {
        if (x<0) return -1;
        if (x>0) return 1;
        return 0;
    }

    public static double l2norm(double[] array) {
        return Math.pow(selfDotProd(array), 0.5);
    }

    public static double selfDotProd(double[] array) {
        double dNorm = 0.0;
        for (int i=0; i < array.length; i++) dNorm += array[i]*array[i];
        return dNorm;
    }

    /**
     * Compute the dot product of two double[] of equal length
     */
    public static double dotProd(double[] a1, double[] a2) {
        assert (a1.length == a2.length);
        double dNorm = 0.0;
        for (int i=0; i < a1.length; i++) dNorm += a1[i]*a2[i];
        return dNorm;
    }

    public static double cosineSim(double[] a1, double[] a2) {
        // A zero vector makes the denominator 0, so the result is NaN.
        return dotProd(a1, a2) / (l2norm(a1)*l2norm(a2));
    }

    public static int min(int[] array) {
        // An empty array returns Integer.MAX_VALUE.
        int iMin = Integer.MAX_VALUE;
        for (int iNum: array) {
            if (iNum < iMin) iMin = iNum;
        }
        return iMin;
    }

    public static int max(int[] array) {
        // An empty array returns Integer.MIN_VALUE.
        int iMax = Integer.MIN_VALUE;
        for (int iNum: array) {
            if (iNum > iMax) iMax = iNum;
        }
        return iMax;
    }

    public static double max(Collection<Double> c) {
        // An empty collection returns -Double.MAX_VALUE, and NaN entries never replace the running
        // maximum.
        double dMax = -Double.MAX_VALUE;
        for (Double dNum: c) {
            if (dNum > dMax) dMax = dNum;
        }
        return dMax;
    }

    public static double max(double[] dc) {
        double max = -Double.MAX_VALUE;
        for (double num: dc) 
            if (num > max) 
                max = num;
        return max;
    }

    public static int sample_geometric(double p, Random rng) {
        // Inverse-transform draw counting failures before the first success. For example, p=0.5
        // and a draw of 0.3 give log 0.3 / log 0.5 = 1.74, which floors to 1.
        return (int)Math.floor(Math.log(rng.nextDouble()) / Math.log(1-p));
    }

    public static boolean almostEqual(double d, double e) {
    	// The tolerance is absolute, not relative, so large values that differ in their last bits
    	// can still compare unequal.
    	if (Math.abs(d-e) < 1e-9) {
    		return true;
    	}
    	return false;
    }

    public static int maxIndex(double[] dc) {
        double max = -Double.MAX_VALUE;
        // Ties keep the first index. An empty array, or one holding only NaN or negative infinity,
        // returns 0.
        int maxIndex = 0;
        int curIndex = 0;
        for (double num: dc)  {
            if (num > max) {
                max = num;
                maxIndex = curIndex;
            }
            curIndex++;
        }
        return maxIndex;
    }
    
    public static boolean almostEqual(double[] p1, double[] p2) {
    	if (p1.length != p2.length) 
    		return false;
    	for (int i=0; i < p1.length; i++)
    		if (almostEqual(p1[i], p2[i]) == false) 
    			return false;
    	return true;
    }

    public static double mean(double[] dValues) {
        double dMean = 0.0;
        for (double d: dValues) 
            dMean += d;
        // An empty array gives 0.0/0, which is NaN.
        return dMean/dValues.length;
    }

    public static <T extends Number> double mean(Collection<T> tValues) {
        double dMean = 0.0;
        for (T t: tValues) 
            dMean += t.doubleValue();
        return dMean/tValues.size();
    }
    
    public static <T extends Number> double stddev(Collection<T> tValues) {
    	double dMean = mean(tValues);
    	double dSum = 0.0;
    	for (T t: tValues) 
    		dSum += Math.pow(t.doubleValue()-dMean, 2);
    	// Sample deviation with n-1 in the denominator; a single value gives 0/0, which is NaN.
    	return Math.sqrt(dSum/(tValues.size()-1));
    }
    
    public static double min(double[] dc) {
        double min = Double.MAX_VALUE;
        for (double num: dc) 
            if (num < min) 
                min = num;
        return min;
    }
    
    public static double sigmoid(double dTime, double dCenter, double dTemp) {
    	// Gives 0.5 at dTime == dCenter. With a positive dTemp it rises toward 1 as dTime grows,
    	// and a larger dTemp makes the step sharper.
    	return 1.0 / (1.0 + Math.exp(dTemp*(dCenter-dTime)));
    }


    public static boolean GTorAE(double d1, double d2) {
    	if (d1 > d2 || almostEqual(d1,d2)) { 
    		return true;
    	}
    	return false;
    }
    
    public static double safelog(double x) {
    	// Any value within 1e-9 of zero, including tiny negatives, maps to -30 instead of negative
    	// infinity.
    	if (almostEqual(x, 0)) 
    		return -30;
    	assert x > 0 : "Safe log failed with x < 0 : " + x;
    	return Math.log(x);
    }
    
    /**
     * return x log(x)
     * if x is 0, the limit is also 0, so return 0
     */
    public static double xlogx(double x) {
    	if (almostEqual(x, 0))
    		return 0;
    	return x * Math.log(x); 
    }
}
