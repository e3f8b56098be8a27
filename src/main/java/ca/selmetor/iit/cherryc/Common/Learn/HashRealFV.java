/*
 * Sparse real-valued feature vector backed by an insertion-ordered map from Feature to value; a
 * feature missing from the map reads as 0 through val. The single-feature append adds to any
 * existing value and drops the entry once the sum's magnitude falls to 1e-6 or below. sub, add and
 * scale each build a new vector and feed every value through that append, so entries that cancel
 * vanish from the result. log, exp, scalarAdd, logAppend, normalize and logAndScale change values
 * in place. The IFeatureVector overloads assert, then cast their argument to HashRealFV, so any
 * other implementation fails with ClassCastException.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple feature vector implementation - holds what have been observed
 * 
 */

public class HashRealFV implements IFeatureVector
{
	/**
	 * Insertion order is kept, so vals, toString and prettyPrint list features in the order they
	 * were first added.
	 */
	Map<Feature, Double> m_features;

	/**
	 * Cut-off used by append(Feature,double): appending 0.5 and then -0.5 leaves |0.0| <= 1e-6, so
	 * the feature is removed rather than stored as zero.
	 */
	private static final double EPS = 1e-6;

	/**
	 * Built lazily by makeEmpty and then handed to every caller as the same instance.
	 */
	private static HashRealFV EMPTY = null;

	public HashRealFV()
	{
		m_features = new LinkedHashMap<Feature, Double>();
	}

	public HashRealFV(HashRealFV fvOther)
	{
		// Copies the entries into a new map, so appends to either vector do not change the other's
		// values.
		m_features = new LinkedHashMap<Feature, Double>(fvOther.m_features);
	}

	/**
	 * Adds each of toAppend's values into this vector; unlike append(Feature,double), sums are
	 * stored even when they cancel to zero.
	 */
	public void append(HashRealFV toAppend)
	{
		for (Map.Entry<Feature, Double> efd : toAppend.m_features.entrySet())
		{
			Double dExistingVal = m_features.get(efd.getKey());
			if (dExistingVal != null)
			{
				m_features
						.put(efd.getKey(), dExistingVal + efd.getValue());
			} else
			{
				m_features.put(efd.getKey(), efd.getValue());
			}
		}
	}

	/**
	 * Add a feature with a given value
	 * 
	 * @param key
	 * @param dVal
	 */

	public void append(Feature key, double dVal)
	{
		// TODO let users set the eps epsilon
		if (m_features.containsKey(key))
		{
			double dCur = m_features.get(key);
			if (Math.abs(dCur + dVal) > EPS)
				m_features.put(key, dCur + dVal);
			else
				m_features.remove(key);
		} else
			m_features.put(key, dVal);
	}

	/**
	 * Simply add a feature (implicitly, add a count of 1)
	 * 
	 * @param key
	 */

	public void append(Feature key)
	{
		// Counting use: three calls leave the feature at 3.0.
		append(key, 1.0);
	}

	@Override
	public Iterable<Pair<Feature, Double>> vals()
	{
		// Builds a snapshot list, so a list already returned does not change when this vector is
		// changed later.
		List<Pair<Feature, Double>> lpfd = new ArrayList<Pair<Feature, Double>>(
				m_features.size());
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
			lpfd.add(Pair.of(efd.getKey(), efd.getValue()));
		return lpfd;
	}

	@Override
	public IFeatureVector sub(IFeatureVector fvToSub)
	{
		// Works on a copy so this vector is unchanged; each negated value goes through append, so
		// {a:2} minus {a:2} gives an empty vector.
		HashRealFV fvToRet = new HashRealFV(this);
		for (Pair<Feature, Double> pfd : fvToSub.vals())
		{
			fvToRet.append(pfd.fst, -pfd.snd);
		}
		return fvToRet;
	}

	public String prettyPrint()
	{
		StringBuilder sb = new StringBuilder();
		for (Pair<Feature, Double> pdf : vals())
		{
			sb.append(String.format("%s\t%s%n", pdf.fst, pdf.snd));
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Pair<Feature, Double> pdf : vals())
		{
			// Puts a space before every entry but the first, giving output such as "a:1.000000
			// b:-0.500000".
			if (sb.length() > 1)
				sb.append(" ");
			sb.append(String.format("%s:%1.6f", pdf.fst, pdf.snd));
		}
		return sb.toString();
	}

	public HashRealFV add(HashRealFV fvToAdd)
	{
		HashRealFV fvToRet = new HashRealFV(this);
		for (Map.Entry<Feature, Double> efd : fvToAdd.m_features.entrySet())
			fvToRet.append(efd.getKey(), efd.getValue());
		return fvToRet;
	}

	@Override
	public void log()
	{
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
		{
			// Values must be positive: Math.log turns 0 into negative infinity and a negative
			// value into NaN.
			assert efd.getValue() > 0;
			efd.setValue(Math.log(efd.getValue()));
		}
	}

	@Override
	public void scalarAdd(double d)
	{
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
			efd.setValue(efd.getValue() + d);
	}

	public void logAppend(HashRealFV toAppend)
	{
		for (Map.Entry<Feature, Double> efd : toAppend.m_features.entrySet())
		{
			Double dExistingVal = m_features.get(efd.getKey());
			// Shared features are merged with MathUtils.log_add; features new to this vector are
			// copied unchanged.
			if (dExistingVal != null)
			{
				m_features.put(efd.getKey(),
						MathUtils.log_add(dExistingVal, efd.getValue()));
			} else
			{
				m_features.put(efd.getKey(), efd.getValue());
			}
		}
	}

	public void updateMax(HashRealFV toAppend)
	{
		// Adds all values from newly arriving vector, but where they
		// overlap, it takes the largest value
		Set<Feature> shared =
				new HashSet<Feature>(toAppend.m_features.keySet());
		// Both sets are taken from the key set as it was before any put, so the two loops below do
		// not affect each other: {a:1,b:5} updated with {b:3,c:2} gives {a:1,b:5,c:2}.
		shared.retainAll(m_features.keySet());
		// updates all shared to the max; then adds values from new features
		Set<Feature> novel = new HashSet<Feature>(toAppend.m_features.keySet());
		novel.removeAll(m_features.keySet());

		for (Feature key : shared)
			m_features.put(key, Math.max(m_features.get(key),
					toAppend.m_features.get(key)));
		for (Feature key : novel)
			m_features.put(key, toAppend.m_features.get(key));
	}

	public double val(Feature f)
	{
		Double dRet = m_features.get(f);
		if (dRet != null)
			return dRet;
		else
			return 0.0;
	}

	public Set<Feature> keys()
	{
		// Returns the map's live key set, so removing a key from it removes that feature from this
		// vector.
		return m_features.keySet();
	}

	public FeatureMatrix outerProduct(HashRealFV fvOther)
	{
		FeatureMatrix fm = new FeatureMatrix();
		// Visits every pair of a feature from this vector and a feature from fvOther, so the
		// matrix gets size() times fvOther.size() appends.
		for (Pair<Feature, Double> pfd1 : vals())
		{
			for (Pair<Feature, Double> pfd2 : fvOther.vals())
			{
				fm.append(pfd1.fst, pfd2.fst,
						pfd1.snd + pfd2.snd);
			}
		}
		return fm;
	}

	@Override
	public void exp()
	{
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
			efd.setValue(Math.exp(efd.getValue()));
	}

	@Override
	public void appendToArray(double[] mGrad, Vocabulary<Feature> voc)
	{
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
		{
			assert !voc.stillGrowing();
			// The vocabulary must no longer be growing; a feature it does not know gives a
			// negative index and is skipped, and every known feature adds its value into mGrad at
			// its index.
			final int index = voc.lookupIndex(efd.getKey(), false);
			if (index >= 0)
			{
				mGrad[voc.lookupIndex(efd.getKey())] +=
						efd.getValue();
			}
		}

	}

	@Override
	public int size()
	{
		return m_features.size();
	}

	public double l1()
	{
		double il1 = 0;
		for (Pair<Feature, Double> pfd : vals())
		{
			il1 += Math.abs(pfd.snd);
		}
		return il1;
	}

	/**
	 * Tags every feature in the vector with the given feature
	 * 
	 * @param sToAppend a feature to append to every other feature in the vector
	 * <i>f</i>._sToAppend
	 * @return another feature vector
	 */

	public HashRealFV appendToAll(String sToAppend, FeatureFactory ff)
	{
		HashRealFV fv = new HashRealFV();
		Feature fToAppend = ff.build(sToAppend);
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
		{
			// Each key is combined with the feature built from sToAppend; values go through
			// append, so keys that combine into equal features have their values summed.
			fv.append(ff.build(efd.getKey(), fToAppend), efd.getValue());
		}
		return fv;
	}

	@Override
	public HashRealFV logAndScale(double dWeight)
	{
		// Changes this vector and returns it; the order matters: 1.0 with dWeight 2 gives log 1 +
		// 2 = 2.0, whereas adding first would give log 3.
		log();
		scalarAdd(dWeight);
		return this;
	}

	@Override
	public double l2()
	{
		double dl2 = 0;
		for (Pair<Feature, Double> pfd : vals())
			dl2 += pfd.snd * pfd.snd;
		return Math.sqrt(dl2);
	}

	public void normalize()
	{
		// Divides every value by the L2 norm: {3,4} has norm 5 and becomes {0.6,0.8}.
		double dNorm = l2();
		for (Map.Entry<Feature, Double> efd : m_features.entrySet())
		{
			efd.setValue(efd.getValue() / dNorm);
		}

		assert MathUtils.almostEqual(l2(), 1.0) : l2() + "!=" + 1.0;
	}

	public static HashRealFV makeEmpty()
	{
		if (EMPTY == null)
			EMPTY = new HashRealFV();
		return EMPTY;
	}

	@Override
	public IFeatureVector copy()
	{
		return new HashRealFV(this);
	}

	@Override
	public void logAppend(IFeatureVector mFv)
	{
		assert (mFv instanceof HashRealFV);

		logAppend((HashRealFV) mFv);

	}

	public HashRealFV scale(double dScale)
	{
		HashRealFV fvToRet = new HashRealFV();
		for (Pair<Feature, Double> pfd : vals())
		{
			// Products go through append, so scaling by 0 gives an empty vector, since every
			// product is within 1e-6 of zero.
			fvToRet.append(pfd.fst, dScale * pfd.snd);
		}
		return fvToRet;
	}

	@Override
	public FeatureMatrix outerProduct(IFeatureVector fvOther)
	{
		assert (fvOther instanceof HashRealFV);
		return outerProduct((HashRealFV) fvOther);
	}

	@Override
	public void append(IFeatureVector toAppend)
	{
		assert (toAppend instanceof HashRealFV);
		append((HashRealFV) toAppend);
	}

	@Override
	public ArrayRealFV arrayify(Vocabulary<Feature> voc)
	{
		return new ArrayRealFV(this, voc);
	}

	@Override
	public IFeatureVector add(IFeatureVector toAdd)
	{
		assert (toAdd instanceof HashRealFV);
		return add((HashRealFV) toAdd);
	}

}
