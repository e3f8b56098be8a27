/*
 * Keeps Feature-keyed perceptron weights together with each feature's weight summed over every
 * iteration, which an averaged view divides by the iteration count. update advances the iteration
 * counter and adds the gold-minus-response difference. Combiner merges several saved files by
 * summing their scaled weights, totals and iteration counts, and doneFolding must come last so
 * that every total counts as current.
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
 * Feature-keyed perceptron weights with running totals for averaging, the hash twin of
 * ArrayPerceptronWV. Totals are brought up to date lazily, when a feature is touched.
 * Files hold the number of features, the iteration count, then "feature<TAB>weight<TAB>total"
 * lines.
 */
public class PerceptronWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	static class WeightInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		double weight = 0.;
		double total = 0.;
		int lastUpdated = 0;

		/**
		 * Adds the weight held since the last touch to the total, then delta once for this
		 * iteration, as ArrayPerceptronWV.update(int,int,double) does.
		 */
		void update(int iNumIt, double delta)
		{
			// Example: a weight of 2 last touched at iteration 3, updated at iteration 7 with
			// delta 1, adds 4 * 2 + 1 = 9 to the total; the weight becomes 3 and lastUpdated
			// becomes 7.
			total += (iNumIt - lastUpdated) * weight + delta;
			weight += delta;
			lastUpdated = iNumIt;
		}

		double total(int iNumIt)
		{
			// Reads without changing state. Continuing the example, with total 9, weight 3 and
			// last touch at 7, asking at iteration 10 gives 9 + 3 * 3 = 18.
			return total + (iNumIt - lastUpdated) * weight;
		}
	}

	public static class Combiner implements IWVCombiner
	{
		FeatureFactory m_ff;
		PerceptronWV wv = null;
		boolean bStillFolding = true;
		/**
		 * Example: two files with 5 iterations each at scale 0.5 sum to 5, whereas rounding each
		 * file's 2.5 first would give 3 + 3 = 6.
		 */
		double dNumIt = 0;

		public Combiner(FeatureFactory ff)
		{
			m_ff = ff;
		}

		@Override
		public void foldInSavedModel(String sLoadFile, double dScale)
		{
			if (!bStillFolding)
				throw new AssertionError("Attempted to fold a finished combiner");
			if (wv == null)
				wv = new PerceptronWV();
			int iLine = 0;
			for (String sLine : new FileEnum(sLoadFile))
			{
				if (iLine == 1)
				{
					// Summed before rounding, as in ArrayPerceptronWV.Combiner.
					dNumIt += dScale * Integer.parseInt(sLine.trim());
					wv.iNumIt = (int) Math.round(dNumIt);
				}
				else if (iLine > 1)
				{
					String rgsToks[] = sLine.split("\t");
					// When the same feature appears in several files, its entries land in one
					// WeightInfo, so its weight and total become scaled sums.
					WeightInfo winfo = wv.getOrMakeWeightInfo(m_ff.build(rgsToks[0]));
					winfo.weight += dScale * Double.parseDouble(rgsToks[1]);
					winfo.total += dScale * Double.parseDouble(rgsToks[2]);
				}
				++iLine;
			}
		}

		@Override
		public PerceptronWV doneFolding()
		{
			if (bStillFolding)
			{
				if (wv == null)
				{
					System.err.println("Warning: PerceptronWV.Combiner didn't fold in anything");
					wv = new PerceptronWV();
				}
				bStillFolding = false;
				// Loaded totals cover every iteration, so each feature is marked current.
				for (WeightInfo winfo : wv.m_weights.values())
					winfo.lastUpdated = wv.iNumIt;
			}
			return wv;
		}
	}

	Map<Feature, WeightInfo> m_weights = new HashMap<Feature, WeightInfo>();

	protected int iNumIt = 0;

	public PerceptronWV()
	{
	}

	/**
	 * Reads the saveToFile format. The leading feature count is ignored, and features are rebuilt
	 * through ff.
	 */
	public PerceptronWV(String sLoadFile, FeatureFactory ff)
	{
		int iLine = 0;
		for (String sLine : new FileEnum(sLoadFile))
		{
			if (iLine == 1)
				iNumIt = Integer.parseInt(sLine.trim());
			else if (iLine > 1)
			{
				String rgsToks[] = sLine.split("\t");
				WeightInfo winfo = getOrMakeWeightInfo(ff.build(rgsToks[0]));
				winfo.weight = Double.parseDouble(rgsToks[1]);
				winfo.total = Double.parseDouble(rgsToks[2]);
				// Saved totals were brought up to iNumIt before writing.
				winfo.lastUpdated = iNumIt;
			}
			++iLine;
		}
	}

	/**
	 * Creates a zeroed entry on first touch, so a feature seen only in a response still gets
	 * tracked.
	 */
	protected WeightInfo getOrMakeWeightInfo(Feature f)
	{
		WeightInfo winfo = m_weights.get(f);
		if (winfo == null)
		{
			winfo = new WeightInfo();
			m_weights.put(f, winfo);
		}
		return winfo;
	}

	public int numIt()
	{
		return iNumIt;
	}

	/**
	 * The running total of f's weight over all iterations so far; 0 for an unknown feature.
	 */
	public double total(Feature f)
	{
		WeightInfo winfo = m_weights.get(f);
		return winfo == null ? 0. : winfo.total(iNumIt);
	}

	public Iterable<Feature> keys()
	{
		return m_weights.keySet();
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		// Incremented before the loop, so each delta is credited to the new iteration.
		iNumIt++;
		for (Pair<Feature, Double> pdf : fvGold.sub(fvResp).vals())
			getOrMakeWeightInfo(pdf.fst).update(iNumIt, pdf.snd);
	}

	@Override
	public void tick()
	{
		++iNumIt;
	}

	@Override
	public IWeightVector average()
	{
		return new PerceptronAvgWV(this);
	}

	@Override
	public double score(IFeatureVector fv)
	{
		double dScore = 0.;
		for (Pair<Feature, Double> pdf : fv.vals())
			dScore += pdf.snd * weight(pdf.fst);
		return dScore;
	}

	@Override
	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			pw.println(m_weights.size());
			pw.println(iNumIt);
			// Totals are written caught up to iNumIt, which is why the loading constructor can set
			// lastUpdated to iNumIt.
			for (Map.Entry<Feature, WeightInfo> efw : m_weights.entrySet())
				pw.printf("%s\t%s\t%s%n", efw.getKey(), efw.getValue().weight,
						efw.getValue().total(iNumIt));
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
	public double weight(Feature key)
	{
		WeightInfo winfo = m_weights.get(key);
		return winfo == null ? 0. : winfo.weight;
	}

	@Override
	public int size()
	{
		return m_weights.size();
	}

	@Override
	public double squaredNorm()
	{
		double dNorm = 0.;
		for (WeightInfo winfo : m_weights.values())
			dNorm += winfo.weight * winfo.weight;
		return dNorm;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss)
	{
		// Accuracy serves as the objective; dLoss is ignored.
		return iRight / iTried;
	}

	@Override
	public double weight(int i)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IWeightVector getEmpty()
	{
		return new PerceptronWV();
	}
}
