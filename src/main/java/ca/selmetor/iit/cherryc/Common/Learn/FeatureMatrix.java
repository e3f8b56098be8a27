/*
 * Stores a sparse matrix of values keyed by ordered feature pairs in a hash map. Entries are added
 * one at a time or merged from another matrix, by plain addition or by log-space addition. exp
 * replaces every entry with its exponential in place, which multiply expects before it weights
 * each entry by the second feature's weight. appendToArray adds the entries into a dense array
 * through a vocabulary.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FeatureMatrix {
	public class FPair extends Pair<Feature, Feature> {
		public FPair(Feature fst, Feature snd) {
			super(fst, snd);
		}
	}

	Map<FPair, Double> m_features = new HashMap<FPair, Double>();
	static final double EPS = 1e-6;

	public void append(Feature f1, Feature f2, double dVal) {
		FPair key = new FPair(f1, f2);
		// A repeated pair trips the assertion; with assertions off, the first value is kept and
		// the new one is dropped.
		if (m_features.containsKey(key)) {
			assert false;
		} else {
			m_features.put(key, dVal);
		}
	}

	public void scalarAdd(double d) {
		for (Pair<FPair,Double> pdf : vals())
			m_features.put(pdf.fst, pdf.snd + d);
	}

	public void exp() {
		// Replacing the values of existing keys during entry-set iteration is not a structural
		// change, so the iteration stays valid.
		for (Map.Entry<FPair, Double> efd : m_features.entrySet())
			m_features.put(efd.getKey(), Math.exp(efd.getValue()));
	}


	public void appendToArray(double[][] mArray, Vocabulary<Feature> voc) {
		for (Map.Entry<FPair, Double> efd : m_features.entrySet()) {
			// mArray must be large enough for the indices the vocabulary returns, and each value
			// is added to what the array already holds.
			mArray[voc.lookupIndex(efd.getKey().fst)][voc.lookupIndex(efd.getKey().snd)] 
							+= efd.getValue();
		}
	}

	public Collection<Pair<FPair,Double>> vals() {
		Collection<Pair<FPair,Double>> lpfd = new ArrayList<Pair<FPair,Double>>(); 
		for (Map.Entry<FPair,Double> entry : m_features.entrySet()) 
			lpfd.add(Pair.of(entry.getKey(), entry.getValue()));
		return lpfd;
	}

	/** Log add. */
	public void logAppend(FeatureMatrix toAppend) {
		// Incoming keys are split into those already present and new ones before anything changes,
		// so each key is handled exactly once.
		Set<FPair> shared = new HashSet<FPair>(toAppend.m_features.keySet());
		shared.retainAll(m_features.keySet());
		Set<FPair> novel = new HashSet<FPair>(toAppend.m_features.keySet());
		novel.removeAll(m_features.keySet());

		for (FPair key : shared) 
			m_features.put(key, MathUtils.log_add(m_features.get(key), toAppend.m_features.get(key)));
		for (FPair key : novel)
			m_features.put(key, toAppend.m_features.get(key));
	}

	/** Real arithmetic add. */
	public void append(FeatureMatrix toAppend) {
		Set<FPair> shared = new HashSet<FPair>(toAppend.m_features.keySet());
		shared.retainAll(m_features.keySet());
		Set<FPair> novel = new HashSet<FPair>(toAppend.m_features.keySet());
		novel.removeAll(m_features.keySet());

		for (FPair key : shared) 
			m_features.put(key, m_features.get(key) + toAppend.m_features.get(key));
		for (FPair key : novel)
			m_features.put(key, toAppend.m_features.get(key));
	}

	/** Expects this to be exp'd! */
	public HashRealFV multiply(IWeightVector w) {
		HashRealFV fv = new HashRealFV();
		for (Pair<FPair,Double> pffd : vals()) {
			// Each pair (f1,f2) with value v contributes w.weight(f2)*v under f1; ArraySimpleWV
			// throws on weight(Feature), so w must be a vector that supports it.
			fv.append(pffd.fst.fst, w.weight(pffd.fst.snd) * pffd.snd);
		}
		return fv;
	}

}
