package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An MT hypothesis describing a sentence, a list of phrase matches
 * leading to a weighted feature vector, and a model score.
 */
public class MTHype {

	double m_dScore;
	double m_dModelScore;
	List<String> m_lsToks;
	ArrayRealFV m_fv;
	int[] m_match;
	/**
	 * Shared by every new hypothesis; addFeats replaces m_fv with the result of add, so the shared
	 * instance is left as it is only if add returns a new vector.
	 */
	public static ArrayRealFV emptyfv = new ArrayRealFV();
	
	/** Create a new MTHype.
	 * @param score
	 */
	public MTHype(double score) {
		m_dScore = score;
		m_dModelScore = 0;
		m_lsToks = new ArrayList<>();
		m_fv = emptyfv;
	}
	
	/** Add the given phrase of tokens to this MTHype
	 * @param phrase
	 */
	public void addPhrase(String[] phrase) {
		m_lsToks.addAll(Arrays.asList(phrase));
	}
	
	/** Add the given features to this MTHype
	 * @param fv
	 */
	public void addFeats(ArrayRealFV fv) {
		if (m_fv == null) m_fv = new ArrayRealFV();
		m_fv = m_fv.add(fv);
	}
	
	/** Add the given value to this MTHype's model score
	 * @param s the value
	 */
	public void addModelScore(double s) {
		m_dModelScore += s;
	}
	
	public String toString() {
		return String.format("%s ||| %1.8f",
			TokUtils.appendTokens(m_lsToks, " "), m_dScore);
	}

	/**
	 * @return an UnmodifiableList of tokens in this hypothesis
	 */
	public List<String> toks() {
		return Collections.unmodifiableList(m_lsToks);
	}
	
	/**
	 * @return the features of this MTHype
	 */
	public IFeatureVector feats() {
		return m_fv;
	}
	
	/**
	 * @return the model score
	 */
	public double modelScore() {
		return m_dModelScore;
	}
	
	/** Accumulate the given match counts; the last entry is always reset to 0.
	 * @param matches
	 */
	public void addMatch(int [] matches) {
		if (m_match != null) {
			for (int i = 0; i < matches.length - 1; ++i) {
				m_match[i] += matches[i];
			}
		} else {
			// The first call copies the array, so the caller's array is never changed; later calls
			// must pass arrays at least as long as that first one.
			m_match = Arrays.copyOf(matches, matches.length);
		}
		// This clears the last slot on every call, so the last entry is never summed across calls.
		m_match[matches.length-1] = 0;
	}
	
	/**
	 * @return the accumulated match counts
	 */
	public int[] matches() {
		return m_match;
	}
	
}
