package ca.selmetor.iit.cherryc.Common.Learn;

import java.util.ArrayList;
import java.util.List;

/**
 * This class serves to accumulate successive updates of the weights Helpful for
 * implementing the averaged perceptron.
 */
public class WeightAccumulator {

	int numCollected;
	List<Double> totals = new ArrayList<Double>();

	public WeightAccumulator() {
		numCollected = 0;
	}

	/**
	 * Grows totals to the largest vector seen; shorter vectors leave later entries unchanged, yet
	 * still count toward the divisor.
	 */
	public void accumulate(IWeightVector wv) {
		while (totals.size() < wv.size()) {
			totals.add(0.0);
		}

		for (int i = 0; i < wv.size(); ++i) {
			totals.set(i, totals.get(i) + wv.weight(i));
		}
		++numCollected;
	}

	/**
	 * Divides by the count of all vectors accumulated. With no calls the arrays are empty, so
	 * nothing is divided.
	 */
	public ArraySimpleWV average() {
		double[] avg = new double[totals.size()];
		for (int i = 0; i < totals.size(); ++i) {
			avg[i] = totals.get(i) / numCollected;
		}
		return new ArraySimpleWV(avg);
	}
}
