package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

import java.io.Serializable;

/**
 * Averaged view over an ArrayPerceptronWV, the array twin of PerceptronAvgWV. It reads the totals
 * as they are, so ArrayPerceptronWV.average() brings them up to date before making it. tick and
 * update throw.
 */
public class ArrayPerceptronAvgWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This reads m_pwv's arrays directly, so further training of m_pwv changes this view.
	 */
	ArrayPerceptronWV m_pwv;

	public ArrayPerceptronAvgWV(ArrayPerceptronWV pwv)
	{
		m_pwv = pwv;
	}

	@Override
	public IWeightVector average()
	{
		return this;
	}

	@Override
	public double weight(int i)
	{
		if (i < 0) throw new IllegalArgumentException();
		// Indices past the trained size read as 0.
		if (i >= m_pwv.m_size) return 0.;
		// With no iterations, dividing by numIt would be 0/0, so the raw weight is used.
		if (m_pwv.m_numIt == 0)
			return m_pwv.m_weights[i];
		// For example, a total of 6 over 3 iterations averages to 2.
		return m_pwv.m_totals[i] / m_pwv.m_numIt;
	}

	@Override
	public double score(IFeatureVector fv)
	{
		ArrayRealFV rfv = (ArrayRealFV) fv;
		int[] feats = rfv.feats();
		double[] vals = rfv.values();
		double dScore = 0.;
		for (int i = 0; i < rfv.size(); ++i)
			dScore += vals[i] * weight(feats[i]);
		return dScore;
	}

	/**
	 * Writes one "index<TAB>weight" line per non-zero averaged weight (the ArraySimpleWV form).
	 */
	@Override
	public void saveToFile(String sFileName)
	{
		saveToFile(sFileName, null);
	}

	/**
	 * With a vocabulary, writes "feature<TAB>weight" lines (the SimpleWV form) instead.
	 */
	public void saveToFile(String sFileName, Vocabulary<Feature> voc)
	{
		WeightVectors.saveNonZero(this, voc, sFileName);
	}

	@Override
	public int size()
	{
		return m_pwv.size();
	}

	@Override
	public double squaredNorm()
	{
		// The norm is recomputed over every index on each call.
		double dNorm = 0.;
		for (int i = 0; i < size(); ++i)
			dNorm += weight(i) * weight(i);
		return dNorm;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		return m_pwv.obj(iRight, iTried, dLoss);
	}

	@Override
	public IWeightVector getEmpty()
	{
		// Returns a fresh trainable ArrayPerceptronWV, not an averaged view.
		return new ArrayPerceptronWV(size());
	}

	@Override
	public void tick() { throw new UnsupportedOperationException(); }

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) { throw new UnsupportedOperationException(); }

	@Override
	public double weight(Feature key) { throw new UnsupportedOperationException(); }
}
