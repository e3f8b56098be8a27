/*
 * Scores an instance's dense feature vector once for each label in a fixed label vocabulary, then
 * picks or ranks labels by the weight vector's score. Label i's copy of the vector is built with
 * offset i times the feature vocabulary size, so the weights form one block per label. decode,
 * rank and getFeats all use this offset rule, so a gold vector and a predicted vector index the
 * same weights. The decoder writes itself whole, weights and both vocabularies, through Java
 * object streams.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairSndComparer;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArrayMultiDecoder implements IMultiDecoder, Serializable
{
	private static final long serialVersionUID = 1L;

	IWeightVector m_wv;
	Vocabulary<Feature> m_featVoc;
	Vocabulary<String> m_labelVoc;
	/**
	 * Fixed at construction, so labels added to the vocabulary afterwards are never scored.
	 */
	int m_numLabels;

	public ArrayMultiDecoder(IWeightVector wv, Vocabulary<Feature> fvoc, Vocabulary<String> lvoc)
	{
		this.m_wv = wv;
		this.m_featVoc = fvoc;
		this.m_labelVoc = lvoc;
		// Checked only when assertions are enabled; with no labels, decode's loop never runs and
		// it keeps label -1 and a null vector.
		assert(m_labelVoc.size() != 0) : "Label voc should already be populated";
		m_numLabels = lvoc.size();
	}

	@Override
	public AnnotatedMultiInstance decode(BaseMultiInstance inst)
	{
		ArrayRealFV fv = (ArrayRealFV) inst.fv();
		int iMaxLabel = -1;
		ArrayRealFV fvMax = null;
		double dMaxScore = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < m_numLabels; i++)
		{
			// Example: with 500 features, label 2's copy is built with offset 1000.
			ArrayRealFV fvCur = new ArrayRealFV(fv, i * m_featVoc.size());
			double dScore = m_wv.score(fvCur);
			// Strict comparison keeps the lowest-indexed label when scores tie.
			if (dScore > dMaxScore)
			{
				dMaxScore = dScore;
				fvMax = fvCur;
				iMaxLabel = i;
			}
		}

		return new AnnotatedMultiInstance(iMaxLabel, m_labelVoc.lookup(iMaxLabel), fvMax);
	}

	@Override
	public List<Pair<AnnotatedMultiInstance, Double>> rank(BaseMultiInstance inst)
	{
		ArrayRealFV fv = (ArrayRealFV) inst.fv();
		List<Pair<AnnotatedMultiInstance, Double>> lpad = new ArrayList<Pair<AnnotatedMultiInstance, Double>>();

		for (int i = 0; i < m_numLabels; i++)
		{
			ArrayRealFV fvCur = new ArrayRealFV(fv, i * m_featVoc.size());
			double dScore = m_wv.score(fvCur);
			lpad.add(Pair.of(new AnnotatedMultiInstance(i, m_labelVoc.lookup(i), fvCur), dScore));
		}
		// Highest score comes first; Collections.sort is stable, so tied labels keep index order.
		Collections.sort(lpad, Collections.reverseOrder(new PairSndComparer<AnnotatedMultiInstance, Double>()));

		return lpad;
	}

	@Override
	public AnnotatedMultiInstance getFeats(BaseMultiInstance inst)
	{
		ArrayRealFV fv = (ArrayRealFV) inst.fv();
		// Relies on the integer label, so the instance must already be arrayified; an index of -1
		// would give a negative offset.
		return new AnnotatedMultiInstance(inst.ilabel(), inst.m_sLabel, new ArrayRealFV(fv, inst.ilabel() * m_featVoc.size()));
	}

	@Override
	public IMultiDecoder getAverage()
	{
		// Both vocabularies are shared with this decoder; only the weights are replaced by their
		// average.
		return new ArrayMultiDecoder(m_wv.average(), m_featVoc, m_labelVoc);
	}

	@Override
	public void save(String sFileOut)
	{
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try
		{
			fos = new FileOutputStream(sFileOut);
			out = new ObjectOutputStream(fos);
			// Java serialization writes the weights and both vocabularies along with the decoder,
			// so each must be Serializable.
			out.writeObject(this);
			out.close();

		} catch (IOException ex)
		{
			// The failure is printed and not rethrown, so the caller cannot tell that the save
			// failed.
			System.err.println("Error saving grammar");
			ex.printStackTrace();
		}
	}

	public static ArrayMultiDecoder load(String sFileIn)
	{
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try
		{
			fis = new FileInputStream(sFileIn);
			in = new ObjectInputStream(fis);
			ArrayMultiDecoder dt = (ArrayMultiDecoder) in.readObject();
			in.close();
			return dt;

		} catch (IOException ex)
		{
			ex.printStackTrace();
		} catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		// Reached on any read or class-resolution failure, so callers must check for null.
		return null;
	}

	@Override
	public IWeightVector weights()
	{
		return this.m_wv;
	}

	public Vocabulary<Feature> featVoc()
	{
		return this.m_featVoc;
	}

	public Vocabulary<String> labelVoc()
	{
		return this.m_labelVoc;
	}
}
