package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A lazy representation of a Pegasos-trained weight vector, nice and fast to
 * use, particularly when sparse...
 * 
 * 
 */

public class PegasosWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	double m_dLambda;

	/**
	 * Stored values are unscaled. A real weight is the stored value times m_dScale, so shrinking
	 * all weights costs one multiply.
	 */
	Map<Feature, Double> m_weights = new HashMap<Feature, Double>();

	/*
	 * w_t = s * sum (a_i * phi(x_i))
	 */

	double m_dScale = 1.0;

	/**
	 * Squared norm of the real weights, kept up to date incrementally rather than recomputed.
	 */
	double m_dNormSquared = 0.0;

	int m_iTime = 0;

	public PegasosWV(double dLambda)
	{
		m_dLambda = dLambda;
	}

	/**
	 * Scale starts at 1, so stored values equal wvInit's weights, and the step count continues
	 * from initTime.
	 */
	public PegasosWV(double dLambda, SimpleWV wvInit, int initTime)
	{
		m_dLambda = dLambda;
		m_dNormSquared = wvInit.squaredNorm();
		m_dScale = 1.0;
		for (Feature f : wvInit.feats())
			m_weights.put(f, wvInit.weight(f));
		m_iTime = initTime;
	}

	@Override
	public IWeightVector average()
	{
		return this;
	}

	@Override
	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			for (Feature key : m_weights.keySet())
			{
				pw.printf("%s\t%s%n", key, weight(key));
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (pw != null)
				pw.close();
		}
	}

	@Override
	public double score(IFeatureVector fv)
	{
		double dScore = 0.0;
		for (Pair<Feature, Double> pdf : fv.vals())
		{
			dScore += (pdf.snd * weight(pdf.fst));
		}
		return dScore;
	}

	@Override
	public int size()
	{
		return m_weights.size();
	}

	@Override
	public void tick()
	{
		// Shrink step only, with no gradient.
		m_iTime++;
		final double eta_t = 1.0 / (m_dLambda * m_iTime);
		double dScale = 1.0;
		// Since eta_t is 1/(lambda*t), the factor is 1 - 1/t; e.g. t = 4 gives 0.75. At t = 1 it
		// would be 0, so it is skipped.
		if (m_iTime > 1)
			dScale = (1.0 - eta_t * m_dLambda);
		m_dScale *= dScale;
		m_dNormSquared *= dScale * dScale;

	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		m_iTime++;
		final double eta_t = 1.0 / (m_dLambda * m_iTime);
		double dScale = 1.0;
		if (m_iTime > 1)
			dScale = (1.0 - eta_t * m_dLambda);
		m_dScale *= dScale;
		m_dNormSquared *= dScale * dScale;
		/*
		 * We want to do two things: 1) Scale by (1- 1/t) 2) Add some
		 * stochastic gradient
		 * 
		 * (defining s_t = (1 - 1/t) * a_t * s_t-1
		 */

		IFeatureVector fvDiff = fvGold.sub(fvResp);

		for (Pair<Feature, Double> pdf : fvDiff.vals())
		{
			// Dividing by m_dScale puts the step in stored units, so the real weight moves by
			// eta_t times the difference value.
			double dScaledUpdate = eta_t / m_dScale * pdf.snd;

			double dOldUnscaled = getOrMakeEntry(pdf.fst);

			double dNewWeight = m_dScale * (dOldUnscaled + dScaledUpdate);

			m_weights.put(pdf.fst, dOldUnscaled + dScaledUpdate);
			// For this, we have to keep a running calculation of the
			// norm...
			double dOldWeight = dOldUnscaled * m_dScale;
			// The norm is updated by swapping the old weight's square for the new one.
			m_dNormSquared -= dOldWeight * dOldWeight;

			m_dNormSquared += dNewWeight * dNewWeight;
		}

		// Then, we project the weights back onto the hypersphere
		double dBall = (1.0 / Math.sqrt(m_dLambda)) / Math.sqrt(m_dNormSquared);
		// Brings the norm down to 1/sqrt(lambda) when it is larger; e.g. lambda 0.25 and norm 4
		// give dBall 0.5. A zero norm gives an infinite dBall, so nothing happens.
		if (dBall < 1.0)
		{
			m_dScale *= dBall;
			m_dNormSquared *= (dBall * dBall);
		}

		/*
		 * Extra: keep the scale from getting too small
		 */

		if (m_dScale < 1e-20)
		{
			/*
			 * TODO this could be made faster by having a list of the active
			 * features...
			 */
			for (Map.Entry<Feature, Double> efd : m_weights.entrySet())
			{
				// Folds the scale into every stored value and resets it to 1. Real weights stay
				// the same while underflow is avoided.
				efd.setValue(efd.getValue() * m_dScale);
			}
			m_dScale = 1.0;
		}

	}

	private Double getOrMakeEntry(Feature key)
	{
		Double entry = m_weights.get(key);
		if (entry == null)
		{
			entry = new Double(0.0);
			m_weights.put(key, entry);
		}
		return entry;
	}

	@Override
	public double weight(Feature key)
	{
		Double weight = null;
		if ((weight = m_weights.get(key)) == null)
			return 0.0;
		else
			return weight * m_dScale;
	}

	@Override
	public double squaredNorm()
	{
		return m_dNormSquared;
	}

	public double lambda()
	{
		return m_dLambda;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		// Average loss plus lambda/2 times the squared norm.
		return dLoss / iTried + (m_dLambda / 2) * m_dNormSquared;
	}

	@Override
	public double weight(int i)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IWeightVector getEmpty()
	{
		return new PegasosWV(m_dLambda);
	}
}
