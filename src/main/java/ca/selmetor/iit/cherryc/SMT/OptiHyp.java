package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A hypothesis kept in the learning memory: a BLEU match array paired with a feature vector.
 *
 */
public class OptiHyp {

	private ArrayRealFV m_fv;
	private int[] m_match;

	/**
	 * Creates a hypothesis. It associates a feature vector to a match array
	 * @param fv the feature vector
	 * @param match the match array
	 */
	public OptiHyp(IFeatureVector fv, int[] match) {
		// Only ArrayRealFV is accepted; the vector is rebuilt from its string form, so later
		// changes to the caller's vector do not reach this hypothesis.
		if (fv instanceof ArrayRealFV){
			m_fv = new ArrayRealFV(fv.toString());
			// The match array must hold exactly six counts, the same length the string constructor
			// and toString rely on; it is copied so the caller may reuse its array.
			if (match.length == 6)
				m_match = Arrays.copyOf(match, match.length);
			else
				throw new IllegalArgumentException("Error in FV constructor: " + Arrays.toString(match));
		} else {
			throw new IllegalArgumentException("OptiHyp expects an ArrayRealFV");
		}
	}
	
	/**
	 * Creates a hypothesis from its serialized form
	 * @param s the serialized form of the hypothesis
	 * @see #toString()
	 */
	public OptiHyp (String s) {
		// The expected format is "m0 m1 m2 m3 m4 m5;featureVector", as produced by toString, so
		// the feature vector text must itself contain no semicolon.
		String[] rgsToks = s.split(";", -1);
		// These checks only run with assertions enabled; otherwise a malformed line fails later
		// with an index or number format exception.
		assert rgsToks.length == 2 : "Incorrectly formated OptiHyp: " + s;
		String[] rgsMatchToks = rgsToks[0].split(" ");
		assert rgsMatchToks.length == 6 : "Error in String constructor: " + rgsMatchToks[1];
		m_match = new int[rgsMatchToks.length];
		
		for (int i = 0; i < rgsMatchToks.length; i++) 
			m_match[i] = Integer.parseInt(rgsMatchToks[i]);
		
		m_fv = new ArrayRealFV(rgsToks[1]);
	}
	
	
	/**
	 * Model score minus scaled BLEU: a high loss marks a hypothesis the model likes but BLEU does
	 * not. For example, score 2.0, BLEU 0.3 and factor 10 give a loss of -1.0.
	 */
	private double loss(IWeightVector wv, BleuScorer scorer, int iReflen, double dBleuFactor){
		return wv.score(m_fv) - dBleuFactor * scorer.calcBleu(m_match, iReflen);
	}

	/**
	 * Model score plus scaled BLEU: a high gain marks a hypothesis both the model and BLEU favour.
	 * With score 2.0, BLEU 0.3 and factor 10 the gain is 5.0.
	 */
	private double gain(IWeightVector wv, BleuScorer scorer, int iReflen, double dBleuFactor){
		return wv.score(m_fv) + dBleuFactor * scorer.calcBleu(m_match, iReflen);
	}
	
	
	/**
	 * Scores are recomputed on every comparison, so sorting or taking a maximum costs one model
	 * score and one BLEU computation per hypothesis per comparison.
	 */
	public static Comparator<OptiHyp> getLossComparator(final IWeightVector wv, final BleuScorer scorer, final int iReflen,
			final double dBleuFactor) {
		return new Comparator<OptiHyp>() {
			@Override
			public int compare(OptiHyp o1, OptiHyp o2) {
				return Double.compare(o1.loss(wv, scorer, iReflen, dBleuFactor), o2.loss(wv, scorer, iReflen, dBleuFactor));
			}
		};
	}

	public static Comparator<OptiHyp> getGainComparator(final IWeightVector wv, final BleuScorer scorer, final int iReflen,
			final double dBleuFactor) {
		return new Comparator<OptiHyp>() {
			@Override
			public int compare(OptiHyp o1, OptiHyp o2) {
				return Double.compare(o1.gain(wv, scorer, iReflen, dBleuFactor), o2.gain(wv, scorer, iReflen, dBleuFactor));
			}
		};
	}
	
	public static Comparator<OptiHyp> getModelComparator(final IWeightVector wv) {
		return new Comparator<OptiHyp>() {
			@Override
			public int compare(OptiHyp o1, OptiHyp o2) {
				return Double.compare(wv.score(o1.m_fv), wv.score(o2.m_fv));
			}
		};
	}

	public static Comparator<OptiHyp> getBleuComparator(final BleuScorer scorer, final int iReflen) {
		return new Comparator<OptiHyp>() {
			@Override
			public int compare(OptiHyp o1, OptiHyp o2) {
				return Double.compare(scorer.calcBleu(o1.m_match, iReflen), scorer.calcBleu(o2.m_match, iReflen));
			}
		};
	}

	/**
	 * Gets the (maximal) OptiHyp based on the provided features, matching vector learning memory and evaluation function.
	 * If <tt>bAddMax</tt> is true and the memory is not null, the created hypothesis is added to it when the memory is
	 * empty or when the hypothesis beats the memory's maximum.
	 * @param candFv the feature vector
	 * @param candMatch the matching vector
	 * @param c learning memory. Can be null.
	 * @param comp evaluation function
	 * @param bAddMax Whether the generated hypothesis should be added to the memory.
	 * @return The maximal OptiHyp; the one built from the given features if the memory is null or empty or if it beats
	 * the memory's maximum, otherwise the maximal hypothesis in the learning memory.
	 * @see #getMaxHyp(IFeatureVector, int[], Collection, Comparator)
	 * @see #getStoreMaxHyp(IFeatureVector, int[], Collection, Comparator)
	 */
	private static OptiHyp getMaxHyp(IFeatureVector candFv,
			int[] candMatch, Collection<OptiHyp> c, Comparator<OptiHyp> comp,
			boolean bAddMax) {
		// The candidate is built before the null check, so a bad feature vector type or match
		// length throws even when there is no memory.
		OptiHyp oh = new OptiHyp(candFv, candMatch);
		if (c == null)
			return oh;
		
		if (c.isEmpty()) {
			if (bAddMax)
				c.add(oh);
			return oh;
		}

		// Ties keep the memory's maximum: the candidate is returned and stored only when it is
		// strictly greater.
		OptiHyp maxMem = Collections.max(c, comp);
		if (comp.compare(oh, maxMem) > 0) {
			// Because memories are sets, storing a candidate equal to an existing hypothesis
			// leaves the set unchanged.
			if (bAddMax)
				c.add(oh);
			return oh;
		}
		
		return maxMem;
	}
	
	/**
	 * Gets the (maximal) OptiHyp based on the provided features, matching vector learning memory and evaluation function.
	 * The created hypothesis will be added to the memory if it is the maximal one.
	 * @param candFv the feature vector
	 * @param candMatch the matching vector
	 * @param c learning memory.
	 * @param comp evaluation function
	 * @return The maximal OptiHyp; the one built from the given features, or an existing hypothesis in the learning memory.
	 * @see #getMaxHyp(IFeatureVector, int[], Collection, Comparator)
	 * @see #getMaxHyp(IFeatureVector, int[], Collection, Comparator, boolean)
	 */
	public static OptiHyp getStoreMaxHyp(IFeatureVector candFv,
			int[] candMatch, Collection<OptiHyp> c, Comparator<OptiHyp> comp) {
		return getMaxHyp(candFv, candMatch, c, comp, true);
	}

	/**
	 * Gets the (maximal) OptiHyp based on the provided features, matching vector learning memory and evaluation function.
	 * The created hypothesis will not be added to the memory. If the learning memory is empty, it will have no effect.
	 * @param candFv the feature vector
	 * @param candMatch the matching vector
	 * @param c learning memory.
	 * @param comp evaluation function
	 * @return The maximal OptiHyp; the one built from the given features, or an existing hypothesis in the learning memory.
	 * @see #getMaxHyp(IFeatureVector, int[], Collection, Comparator)
	 * @see #getMaxHyp(IFeatureVector, int[], Collection, Comparator, boolean)
	 */
	public static OptiHyp getMaxHyp(IFeatureVector candFv, int[] candMatch,
			Collection<OptiHyp> c, Comparator<OptiHyp> comp) {
		return getMaxHyp(candFv, candMatch, c, comp, false);
	}

	/**
	 * Loads the memory from a file
	 * @param sMemFile the memory file in its serialized form (one line per hypothesis, tab-separated line-number and serialized hypothesis)
	 * @param iNumExs the total number of examples of the set to be loaded by the memory (used for initialization)
	 * @return the previously saved memory
	 * @see #saveMemory(List, String)
	 */
	public static List<Set<OptiHyp>> loadMemory(String sMemFile, int iNumExs) {
		// Every example index gets an empty set up front, so callers can index any example even if
		// the file is missing or has no line for it.
		List<Set<OptiHyp>> memory = new ArrayList<Set<OptiHyp>>(iNumExs);
		for (int i = 0; i < iNumExs; i++)
			memory.add(new HashSet<OptiHyp>());
		
		// A missing file is not an error; the memory simply starts empty.
		if (new File(sMemFile).exists()) {
			for(String sLine : new FileEnum(sMemFile)) {
				String[] rgsToks = sLine.split("\t");
				assert rgsToks.length == 2 : "Error formatting hypothesis memory: " + sLine;
				int iIndex = Integer.parseInt(rgsToks[0]);
				// An index at or above iNumExs fails the assertion when assertions are enabled and
				// otherwise throws from memory.get.
				assert iIndex < iNumExs : "Error, index "+ iIndex + " out of range (>=) " + iNumExs;
				OptiHyp oh = new OptiHyp(rgsToks[1]);
				memory.get(iIndex).add(oh);
			}
		}
		
		return memory;
	}

	
	/**
	 * Saves the memory to a file
	 * @param memory the memory to be saved
	 * @param sOutFile the file to save the memory to. The memory will be saved one line per hypothesis, tab-separated line-number and serialized hypothesis
	 * @see #loadMemory(String, int)
	 */
	public static void saveMemory(List<Set<OptiHyp>> memory, String sOutFile) {
		if (memory != null) {
			List<String> toWrite = new ArrayList<String>();
			for (int i = 0; i < memory.size(); i++) {
				for(OptiHyp oh : memory.get(i)) {
					// Each line is "exampleIndex<TAB>serializedHypothesis", the format loadMemory
					// splits on the tab.
					toWrite.add(i + "\t" + oh.toString());				
				}
			}
			
			ItWriter.write(toWrite, sOutFile);
		}

	}

	/**
	 * Serializes the OptiHyp to a String
	 * @return a string representation
	 *  @see #OptiHyp(String)
	 */
	@Override
	public String toString() {
		// The format must stay in step with the string constructor: six space-separated match
		// counts, a semicolon, then the feature vector text.
		return TokUtils.appendTokens(m_match, " ") + ";" + m_fv.toString();
	}

	/**
	 * OptiHyp are considered equals if they contain the same matching vector and feature vector
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof OptiHyp) {
			OptiHyp oh = (OptiHyp) o;
			if (!Arrays.equals(m_match, oh.m_match))
				return false;
			else if (!m_fv.equals(oh.m_fv))
				return false;
			else
				return true;
		} 
		
		return false;
	}

	/**
	 * Built from the same two fields equals compares, so hypotheses that compare equal hash alike
	 * and collapse in the memory's hash sets.
	 */
	@Override
	public int hashCode() {
		int iHash = Arrays.hashCode(m_match);
		iHash *= 37;
		iHash += m_fv.hashCode();
		return iHash;
	}
	
	public ArrayRealFV fv(){return m_fv;}
	
	public int[] match() {return m_match;}
}
