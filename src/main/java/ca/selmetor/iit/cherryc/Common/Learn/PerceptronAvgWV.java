/*
 * Read-only averaged view of a PerceptronWV. Each weight is the wrapped vector's total for that
 * feature divided by its iteration count; before any iteration it is the current weight instead.
 * Scoring, squaredNorm and saveToFile all go through that averaged weight, while tick, update and
 * weight(int) throw. The view keeps a reference rather than a copy, so further training of the
 * wrapped vector changes what it reports.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class PerceptronAvgWV implements IWeightVector, Serializable
{

	private static final long serialVersionUID = 1L;

	PerceptronWV m_pwv;

	public PerceptronAvgWV(PerceptronWV pwv)
	{
		m_pwv = pwv;
	}

	@Override
	public IWeightVector average()
	{
		return this;
	}

	@Override
	public double score(IFeatureVector fv)
	{
		double dScore = 0;
		for (Pair<Feature, Double> pdf : fv.vals())
		{
			dScore += pdf.snd * weight(pdf.fst);
		}
		return dScore;
	}

	@Override
	public double weight(Feature key)
	{
		// Avoids dividing by zero iterations; otherwise a total of 6 after 3 iterations reads as
		// 2.0.
		if (m_pwv.numIt() == 0)
		{
			// From before any updates were even read...
			return m_pwv.weight(key);
		} else
		{
			return m_pwv.total(key) / m_pwv.numIt();
		}
	}

	@Override
	public void tick()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			// Writes one tab-separated feature and averaged-weight line for each key of the
			// wrapped vector.
			for (Feature key : m_pwv.keys())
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
	public int size()
	{
		return m_pwv.size();
	}

	@Override
	public double squaredNorm()
	{
		double dNormSquared = 0;
		// Sums the squares of the averaged weights of every key of the wrapped vector, not of its
		// current weights.
		for (Feature f : m_pwv.keys())
		{
			final double dWt = this.weight(f);
			dNormSquared += (dWt * dWt);
		}
		return dNormSquared;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		return m_pwv.obj(iRight, iTried, dLoss);
	}

	@Override
	public double weight(int i)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IWeightVector getEmpty()
	{
		// Returns a plain PerceptronWV, not an averaged view.
		return new PerceptronWV();
	}
}
