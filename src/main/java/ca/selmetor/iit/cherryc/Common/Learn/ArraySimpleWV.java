/*
 * Holds a dense linear weight vector as a list of doubles indexed by integer feature code, for
 * scoring and saving only: tick, update and weight(Feature) throw. Weights come from a
 * code-and-value model file, from a feature-string file mapped through a vocabulary, from an array
 * or list, or from a SimpleWV. saveToFile writes the tab-separated format that the first
 * constructor and the Combiner read back.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArraySimpleWV implements IWeightVector, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Sums several saved models into one vector: each foldInSavedModel call adds its file's
	 * weights times dScale, and doneFolding turns the totals into an ArraySimpleWV.
	 */
	public static class Combiner implements IWVCombiner {
		List<Double> weights = new ArrayList<Double>();
		
		public void foldInSavedModel(String sFile, double dScale) {
			for (String sLine : new FileEnum(sFile)) {
				String[] rgsToks = sLine.split("\\s+");
				int iFeat = Integer.parseInt(rgsToks[0]);
				double dVal = Double.parseDouble(rgsToks[1]);
				while (weights.size() <= iFeat) weights.add(0.);
				weights.set(iFeat, weights.get(iFeat) + dVal * dScale); 
			}
		}

		@Override
		public IWeightVector doneFolding() {
			return new ArraySimpleWV(ArrayUtils.makeDoubleArray(weights));
		}
	}
	
	double m_C = 1.;
	List<Double> m_weights = new ArrayList<Double>();
	
	public ArraySimpleWV(String sModelFile) {
		int iLoaded = 0;
		for (String sLine : new FileEnum(sModelFile)) {
			String[] sToks = sLine.split("\\s+");
			try {
				int iFtCode = Integer.parseInt(sToks[0]);
				// Pads to iFtCode entries and then appends, so the value lands at index iFtCode
				// when lines come in increasing code order; a line whose tokens are not numbers is
				// reported and skipped.
				while (m_weights.size() < iFtCode)
					m_weights.add(0.);
				m_weights.add(Double.parseDouble(sToks[1]));
				++iLoaded;
			} catch (NumberFormatException e) {
				System.err.println("Error, could not parse line " + sLine);
			}
		}
		System.err.printf("Loaded %s features, sqrd_norm %1.4f%n", iLoaded, squaredNorm());
	}


	public ArraySimpleWV(String sModelFile, FeatureFactory ff, Vocabulary<Feature> fvoc) {
		int iLoaded = 0;
		for (String sLine : new FileEnum(sModelFile)) {
			String[] sToks = sLine.split("\\s+");
			try {
				Feature f = ff.build(sToks[0]);
				int iFtCode = fvoc.lookupIndex(f);
				// Pads past the looked-up index and then overwrites it, so a later line for the
				// same feature replaces an earlier one.
				while (m_weights.size() <= iFtCode)
					m_weights.add(0.);
				m_weights.set(iFtCode, Double.parseDouble(sToks[1]));
				++iLoaded;
			} catch (NumberFormatException e) {
				System.err.println("Error, could not parse line " + sLine);
			}
		}
		System.err.println("Loaded " + iLoaded + " features, sqrd_norm " + squaredNorm());
	}
	

	public ArraySimpleWV(double[] weights) {
		for (double d : weights) 
			m_weights.add(d);
	}

	public ArraySimpleWV(double dC, List<Double> weights) {
		m_C = dC;
		for (double d : weights)
			m_weights.add(d);
	}


	public ArraySimpleWV(SimpleWV wvInit, FeatureFactory ff, Vocabulary<Feature> voc) {
		for (Feature f : wvInit.feats()) {
			int iFtCode = voc.lookupIndex(f);
			while (m_weights.size() <= iFtCode)
				m_weights.add(0.);
			m_weights.set(iFtCode, wvInit.weight(f));
		}
		assert size() == wvInit.size();
	}


	public IWeightVector average() {
		return this;
	}

	public void saveToFile(String sFileName) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			int i=0;
			for (double val : m_weights) {
				// Zero weights are not written, so reloading the file restores them only as
				// padding.
				if (!MathUtils.almostEqual(val, 0.))
					pw.printf("%s\t%s%n", i, val);
				++i;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	public double score(IFeatureVector fv1) {
		assert fv1 instanceof ArrayRealFV;
		ArrayRealFV fv = (ArrayRealFV)fv1;
		double dScore = 0.;
		int[] feats = fv.feats();
		double[] vals = fv.values();
		for (int i=0; i<fv.size(); ++i) {
			// Codes beyond the stored weights add nothing instead of failing.
			if (feats[i] < m_weights.size()) {
				dScore += vals[i] * m_weights.get(feats[i]);
			}
		}
		return dScore;
	}

	public int size() {
		return m_weights.size();
	}

	public double squaredNorm() {
		double dNorm = 0.;
		for (double val : m_weights)
			dNorm += val*val;
		return dNorm;
	}

	// Not supported
	public void tick() { throw new UnsupportedOperationException(); }
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) { throw new UnsupportedOperationException(); }
	public double weight(Feature key) { throw new UnsupportedOperationException(); }

	

	public double obj(int iRight, double iTried, double dLoss) {
		// Computes C*loss + ½‖w‖²; with C=1, loss 2 and weights [1,2] this is 2 + 0.5*5 = 4.5, and
		// iRight and iTried play no part.
		return m_C * dLoss + 0.5*squaredNorm();
	}
	

	public double weight(int i) {
		// Negative codes are rejected, and codes past the end read as 0.
		if (i < 0) throw new IllegalArgumentException();
		if (i < m_weights.size())
			return m_weights.get(i);
		else
			return 0.;
	}


	public IWeightVector getEmpty() {
		// Keeps m_C but starts with no weights.
		List<Double> l = Collections.emptyList();
		return new ArraySimpleWV(m_C, l);
	}

}
