/*
 * Scores an instance's sparse feature vector against each label in a label set by conjoining every
 * feature with the label through appendToAll, then scoring the result with the weight vector.
 * decode keeps the best-scoring label, and rank returns every label sorted by score. getFeats
 * builds the same conjoined vector for the instance's own label, so training can compare gold and
 * predicted vectors. Labels are compared as strings, and no label indices are used.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairSndComparer;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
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
import java.util.Set;

public class HashMultiDecoder implements IMultiDecoder, Serializable
{
	private static final long serialVersionUID = 1L;

	FeatureFactory m_ff;
	/**
	 * Iteration follows the set's own order, which decides ties in decode and the order of tied
	 * entries in rank.
	 */
	Set<String> m_labels;
	IWeightVector m_wv;

	public HashMultiDecoder(Set<String> labels, IWeightVector wv, FeatureFactory ff)
	{
		this.m_labels = labels;
		this.m_ff = ff;
		this.m_wv = wv;
	}

	@Override
	public AnnotatedMultiInstance decode(BaseMultiInstance inst)
	{
		String sMaxLabel = null;
		HashRealFV fvMax = null;
		double dMaxScore = Double.NEGATIVE_INFINITY;
		for (String sLabel : m_labels)
		{
			// The instance must still hold a HashRealFV; an arrayified instance would fail this
			// cast.
			HashRealFV fvCur = ((HashRealFV) inst.fv()).appendToAll(sLabel, m_ff);
			double dScore = m_wv.score(fvCur);
			if (dScore > dMaxScore)
			{
				dMaxScore = dScore;
				fvMax = fvCur;
				sMaxLabel = sLabel;
			}
		}
		// With an empty label set, both the label and the vector returned are null.
		return new AnnotatedMultiInstance(sMaxLabel, fvMax);
	}

	@Override
	public List<Pair<AnnotatedMultiInstance, Double>> rank(BaseMultiInstance inst)
	{
		List<Pair<AnnotatedMultiInstance, Double>> lpad = new ArrayList<Pair<AnnotatedMultiInstance, Double>>();
		for (String sLabel : m_labels)
		{
			HashRealFV fvCur = ((HashRealFV) inst.fv()).appendToAll(sLabel, m_ff);
			double dScore = m_wv.score(fvCur);
			lpad.add(Pair.of(new AnnotatedMultiInstance(sLabel, fvCur), dScore));
		}
		// Best label first; index 1 exists only when there are at least two labels.
		Collections.sort(lpad, Collections.reverseOrder(new PairSndComparer<AnnotatedMultiInstance, Double>()));
		return lpad;
	}

	@Override
	public AnnotatedMultiInstance getFeats(BaseMultiInstance inst)
	{
		// Built the same way as each decode candidate, so a trainer can set the gold vector
		// against a predicted one.
		return new AnnotatedMultiInstance(inst.label(),
				((HashRealFV) inst.fv()).appendToAll(inst.label(), m_ff));
	}

	@Override
	public IWeightVector weights()
	{
		return m_wv;
	}

	@Override
	public HashMultiDecoder getAverage()
	{
		// The label set and feature factory are passed by reference to the averaged decoder.
		return new HashMultiDecoder(m_labels, m_wv.average(), m_ff);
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
			// The label set, weights and feature factory are serialized with the decoder; errors
			// are printed and not rethrown.
			out.writeObject(this);
			out.close();

		} catch (IOException ex)
		{
			System.err.println("Error saving grammar");
			ex.printStackTrace();
		}
	}

	public static HashMultiDecoder load(String sFileIn)
	{
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try
		{
			fis = new FileInputStream(sFileIn);
			in = new ObjectInputStream(fis);
			HashMultiDecoder dt = (HashMultiDecoder) in.readObject();
			in.close();
			return dt;

		} catch (IOException ex)
		{
			ex.printStackTrace();
		} catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		// Returned after any read or class-resolution failure.
		return null;
	}
}
