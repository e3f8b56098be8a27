/*
 * Serves wherever a weight vector with no features is needed: every score, weight, norm and
 * objective is zero, average and getEmpty return this same instance, and tick does nothing.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A weight vector with no features, and always score zero.
 */
public class EmptyWV implements IWeightVector {

	public IWeightVector average() { return this; }

	public double obj(int iRight, double iTried, double dLoss) {
		return 0;
	}

	public void saveToFile(String sFileName) {
		PrintWriter pw = null;
		try {
			// Opening the writer creates or truncates the file, so saving leaves an empty model
			// file.
			pw = new PrintWriter(new FileWriter(sFileName));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
	}


	public double score(IFeatureVector extractFeatures) { return 0.; }
	public int size() { return 0; }
	public double squaredNorm() { return 0; }
	public void tick() {}
	/**
	 * Updating is the one operation rejected.
	 */
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) { throw new UnsupportedOperationException(); }
	public double weight(Feature key) { return 0.; }
	public double weight(int i) { return 0; }
	public IWeightVector getEmpty() {
		return this;
	}

}
