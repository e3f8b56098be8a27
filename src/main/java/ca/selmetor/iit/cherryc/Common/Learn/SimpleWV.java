/*
 * Keeps fixed feature weights in a hash map keyed by Feature. They are filled by reading a
 * whitespace-separated "feature weight" file or by summing scaled files through Combiner. Scoring
 * looks up each feature of a vector and treats an absent feature as weight zero. Integer-indexed
 * access, tick and online updates throw.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixed feature weights kept in a hash, the feature-keyed twin of ArraySimpleWV. Files hold one
 * "feature<TAB>weight" line per feature.
 */
public class SimpleWV implements IWeightVector, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Sums scaled "feature weight" files into one vector.
	 */
	public static class Combiner implements IWVCombiner {
		FeatureFactory m_ff;
		SimpleWV m_wv = new SimpleWV();

		public Combiner(FeatureFactory ff) {
			m_ff = ff;
		}

		/**
		 * Lines with fewer than two tokens are skipped. A non-numeric weight throws
		 * NumberFormatException here, whereas the constructor reports it and goes on. Repeated
		 * features add up: 0.5 read at scale 2 plus 1 read at scale 1 gives 2.
		 */
		public void foldInSavedModel(String sFile, double dScale) {
			for (String sLine : new FileEnum(sFile)) {
				String[] rgsToks = sLine.split("\\s+");
				if (rgsToks.length < 2) continue;
				m_wv.add(m_ff.build(rgsToks[0]), dScale * Double.parseDouble(rgsToks[1]));
			}
		}

		public IWeightVector doneFolding() {
			return m_wv;
		}
	}

	Map<Feature, Double> m_weights = new HashMap<Feature, Double>();

	public SimpleWV() {
	}

	/**
	 * A later line for the same feature replaces the earlier weight instead of adding to it.
	 */
	public SimpleWV(String sModelFile, FeatureFactory ff) {
		for (String sLine : new FileEnum(sModelFile)) {
			String[] rgsToks = sLine.split("\\s+");
			if (rgsToks.length < 2) continue;
			try {
				m_weights.put(ff.build(rgsToks[0]), Double.parseDouble(rgsToks[1]));
			} catch (NumberFormatException e) {
				System.err.println("Error, could not parse line " + sLine);
			}
		}
	}

	/**
	 * An absent feature starts from zero, so the first add creates the entry with weight d.
	 */
	public void add(Feature f, double d) {
		m_weights.put(f, weight(f) + d);
	}

	public Iterable<Feature> feats() {
		return m_weights.keySet();
	}

	public IWeightVector average() {
		return this;
	}

	public void saveToFile(String sFileName) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			// Entries are written in hash-map iteration order, not sorted.
			for (Map.Entry<Feature, Double> efd : m_weights.entrySet())
				pw.printf("%s\t%s%n", efd.getKey(), efd.getValue());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	public double score(IFeatureVector fv) {
		double dScore = 0.;
		for (Pair<Feature, Double> pdf : fv.vals())
			dScore += pdf.snd * weight(pdf.fst);
		return dScore;
	}

	public double weight(Feature key) {
		Double d = m_weights.get(key);
		return d == null ? 0. : d;
	}

	public int size() {
		return m_weights.size();
	}

	/**
	 * Sums over stored entries only, so a feature stored with weight zero adds nothing.
	 */
	public double squaredNorm() {
		double dNorm = 0.;
		for (double d : m_weights.values())
			dNorm += d * d;
		return dNorm;
	}

	/**
	 * Only dLoss is used, as in ArraySimpleWV: the loss plus half the squared norm.
	 */
	public double obj(int iRight, double iTried, double dLoss) {
		// iRight and iTried are ignored.
		return dLoss + 0.5 * squaredNorm();
	}

	public IWeightVector getEmpty() {
		return new SimpleWV();
	}

	// Not supported
	public void tick() { throw new UnsupportedOperationException(); }
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) { throw new UnsupportedOperationException(); }
	public double weight(int i) { throw new UnsupportedOperationException(); }
}
