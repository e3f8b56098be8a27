/*
 * Holds a linear model's weights, indexed through a feature vocabulary, in two phases. While
 * unlocked, looking up a feature may add it to the vocabulary, and the weight list grows with
 * zeros on demand. lock() freezes the vocabulary and copies the weights into a plain array; after
 * that an index of -1 weighs 0.0, and the array operations (wtArray, setFromArray, setFromArrayWV,
 * perturbe) can be used. score() sums value times weight over either a hash-based or an
 * array-based feature vector, while tick, update and average throw.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Weight vector indexed through a feature vocabulary.
 * 
 * Note we use class Vocabulary<Feature> for "inner workings".
 *
 */
public class SortedWeightVector implements IWeightVector, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Gives each feature a dense index; the same index addresses m_weights before lock() and
	 * m_wtArray after it.
	 */
	Vocabulary<Feature> m_voc = new Vocabulary<Feature>();
	List<Double> m_weights = new ArrayList<Double>();

	/**
	 * Stays null until lock(), which also sets m_weights to null, so every read has to branch on
	 * m_bLocked first.
	 */
	double[] m_wtArray = null;
	boolean m_bLocked = false;

	public double weight(Feature fIn) {
		// Passing !m_bLocked lets the lookup add new features only while the vector is unlocked.
		int iIndex = m_voc.lookupIndex(fIn, !m_bLocked);
		return weight(iIndex);
	}

	public double weight(int iIndex) {
		if (m_bLocked) {
			if (iIndex == -1)
				return 0.0;
			return m_wtArray[iIndex];
		}
		// Pads with zeros so an index the vocabulary handed out but never weighted reads as 0.0;
		// for example, size 3 and index 5 append three zeros.
		while (m_weights.size() <= iIndex)
			m_weights.add(0.0);
		return m_weights.get(iIndex);
	}

	public double score(IFeatureVector fvIn) {
		double dScore = 0.0;
		if (fvIn instanceof HashRealFV) {
			for (Pair<Feature, Double> pdf : ((HashRealFV) fvIn).vals()) {
				dScore += pdf.snd * weight(pdf.fst);
			}
			return dScore;
		} else {
			// Any vector that is not a HashRealFV is treated as an ArrayRealFV, and any other type
			// fails this cast.
			ArrayRealFV fv = (ArrayRealFV) fvIn;
			int[] feats = fv.feats();
			double[] vals = fv.values();
			// For example, feats {4,7}, vals {2.0,0.5} and weights 1.5 and -4.0 give 3.0 - 2.0 =
			// 1.0.
			for (int i = 0; i < fv.size(); i++)
				dScore += vals[i] * weight(feats[i]);
			return dScore;
		}
	}

	public void saveToFile(String sFileName) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			// Walks the whole vocabulary, so while unlocked this also pads the weight list for
			// features that never got a weight.
			for (int i = 0; i < size(); i++) {
				pw.printf("%s\t%s%n", m_voc.lookup(i).toString(), weight(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	public void lock() {
		m_bLocked = true;
		m_voc.stopGrowth();
		// The vocabulary is frozen before the copy, and m_weights is dropped after it, so the
		// unlocked branch of weight(int) must not run again.
		m_wtArray = new double[m_weights.size()];
		for (int i = 0; i < m_weights.size(); i++)
			m_wtArray[i] = m_weights.get(i);
		m_weights = null;
	}

	public int size() {
		return m_voc.size();
	}

	public double[] wtArray() {
		assert m_bLocked : "Array operations supported only for locked vector";
		return m_wtArray;
	}

	public void setFromArray(double[] rgdNewWeights) {
		assert m_bLocked : "Array operations supported only for locked vector";
		// The lengths must match because the weights are copied index for index.
		assert rgdNewWeights.length == m_wtArray.length;
		for (int i = 0; i < m_wtArray.length; i++)
			m_wtArray[i] = rgdNewWeights[i];
	}

	public void setFromArrayWV(IWeightVector newWeights) {
		assert m_bLocked : "Array operations supported only for locked vector";
		assert newWeights.size() == m_wtArray.length;
		for (int i = 0; i < m_wtArray.length; i++)
			m_wtArray[i] = newWeights.weight(i);
	}

	public Vocabulary<Feature> voc() {
		return m_voc;
	}

	/* ****************************************************************************
	 * Operations not supported by this vector.
	 *
	 */
	public void tick() {
		throw new UnsupportedOperationException();
	}

	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		throw new UnsupportedOperationException();
	}

	public IWeightVector average() {
		throw new UnsupportedOperationException();
	}

	// --------------------------------------------

	public double squaredNorm() {
		double dNormSquared = 0.0;
		// For example, weights {3.0, 4.0} give 25.0; no square root is taken.
		for (int i=0; i < size(); i++) {
			double dWt = weight(i);
			dNormSquared += dWt*dWt;
		}
		return dNormSquared;
	}

	public double obj(int iRight, double iTried, double dLoss) {
		return iRight / iTried;
	}

	public double[] weights() {
		return wtArray();
	}

	public IWeightVector getEmpty() {
		return new EmptyWV();
	}

	public void perturbe(Random rnd) {
		assert m_bLocked;
		
		double dNorm = squaredNorm();
		// The noise scales with the squared norm, so 25.0 gives 0.00025 per unit of dDiff.
		double dNoise = dNorm / 100000.0;
		
		for (int i=0; i < m_wtArray.length; i++) {
			double dDiff = ((0.5*rnd.nextDouble()) - 1.0);
			m_wtArray[i] += dDiff * dNoise;
		}
	}

}
