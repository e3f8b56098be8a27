package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

import java.io.Serializable;

/**
 * PegasosWV over a dense array of weights, for ArrayRealFV input. Stored values are unscaled: a
 * real weight is the stored value times m_dScale, so shrinking all weights costs one multiply.
 */
public class ArrayPegasosWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	double m_dLambda;

	double[] m_weights;

	double m_dScale = 1.0;

	double m_dNormSquared = 0.0;

	int m_iTime = 0;

	public ArrayPegasosWV(int iSize, double dLambda)
	{
		m_dLambda = dLambda;
		m_weights = new double[iSize];
	}

	/**
	 * Scale starts at 1, so stored values equal wvInit's weights, and the step count at 0.
	 */
	public ArrayPegasosWV(int iSize, double dLambda, ArraySimpleWV wvInit)
	{
		this(iSize, dLambda);
		for (int i = 0; i < iSize; ++i)
			m_weights[i] = wvInit.weight(i);
		// The norm is taken from wvInit, on the assumption that it matches the copied weights.
		m_dNormSquared = wvInit.squaredNorm();
	}

	/**
	 * The shrink step: since eta_t is 1/(lambda*t), the factor is 1 - 1/t, skipped at t = 1.
	 */
	private double shrink()
	{
		m_iTime++;
		// For example, lambda 0.1 at t = 5 gives eta_t = 1 / 0.5 = 2.
		final double eta_t = 1.0 / (m_dLambda * m_iTime);
		if (m_iTime > 1)
		{
			// At t = 4 the factor is 1 - 1/4 = 0.75. At t = 1 it would be 0 and would wipe out
			// every weight.
			double dScale = (1.0 - eta_t * m_dLambda);
			m_dScale *= dScale;
			// The squared norm scales by the factor squared, for example 0.75 * 0.75 = 0.5625.
			m_dNormSquared *= dScale * dScale;
		}
		return eta_t;
	}

	@Override
	public void tick()
	{
		shrink();
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		// Every update shrinks before it adds, so t counts updates and ticks together.
		final double eta_t = shrink();
		// Both vectors must be ArrayRealFV, since their difference is cast to one.
		ArrayRealFV fvDiff = (ArrayRealFV) fvGold.sub(fvResp);
		int[] feats = fvDiff.feats();
		double[] vals = fvDiff.values();
		for (int i = 0; i < fvDiff.size(); ++i)
		{
			double dOldUnscaled = m_weights[feats[i]];
			// Dividing by the scale makes the real weight move by exactly eta_t * vals[i].
			double dNewUnscaled = dOldUnscaled + eta_t / m_dScale * vals[i];
			m_weights[feats[i]] = dNewUnscaled;
			// The norm is updated by swapping the old weight's square for the new one.
			double dOld = dOldUnscaled * m_dScale, dNew = dNewUnscaled * m_dScale;
			m_dNormSquared += dNew * dNew - dOld * dOld;
		}

		// Project the weights back onto the ball of radius 1/sqrt(lambda).
		double dBall = (1.0 / Math.sqrt(m_dLambda)) / Math.sqrt(m_dNormSquared);
		if (dBall < 1.0)
		{
			m_dScale *= dBall;
			m_dNormSquared *= (dBall * dBall);
		}

		// Keep the scale from getting too small by folding it into the stored values.
		if (m_dScale < 1e-20)
		{
			// Folding keeps every real weight the same while resetting the scale to 1.
			for (int i = 0; i < m_weights.length; ++i)
				m_weights[i] *= m_dScale;
			m_dScale = 1.0;
		}
	}

	@Override
	public IWeightVector average()
	{
		// No averaging is done. The current weights are the result.
		return this;
	}

	@Override
	public double score(IFeatureVector fv)
	{
		ArrayRealFV rfv = (ArrayRealFV) fv;
		int[] feats = rfv.feats();
		double[] vals = rfv.values();
		double dScore = 0.;
		for (int i = 0; i < rfv.size(); ++i)
			dScore += vals[i] * m_weights[feats[i]];
		return dScore * m_dScale;
	}

	/**
	 * Writes one "index<TAB>weight" line per non-zero weight, in index order (the ArraySimpleWV
	 * form).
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
	public double weight(int i)
	{
		if (i < 0) throw new IllegalArgumentException();
		// Indices past the array read as 0 rather than throwing.
		return i < m_weights.length ? m_weights[i] * m_dScale : 0.;
	}

	@Override
	public int size()
	{
		return m_weights.length;
	}

	@Override
	public double squaredNorm()
	{
		return m_dNormSquared;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		// Average loss plus lambda/2 times the squared norm.
		return dLoss / iTried + (m_dLambda / 2) * m_dNormSquared;
	}

	@Override
	public double weight(Feature key)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IWeightVector getEmpty()
	{
		// Only lambda carries over. The weights, scale and step count start fresh.
		return new ArrayPegasosWV(m_weights.length, m_dLambda);
	}
}
