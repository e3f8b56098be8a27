/*
 * Holds one labeled example: a string label and a feature vector. arrayify replaces the sparse
 * vector with a dense one and assigns an integer label index.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

public abstract class MultiInstance
{
	String m_sLabel = "";
	IFeatureVector m_fv;
	/**
	 * -1 marks an instance that has not been arrayified; labelEquals and arrayify both test for
	 * it.
	 */
	int m_iLabel = -1;

	public MultiInstance(String label, HashRealFV fv)
	{
		this.m_sLabel = label;
		this.m_fv = fv;
	}

	public MultiInstance(int ilabel, String sLabel, ArrayRealFV fv)
	{
		this.m_iLabel = ilabel;
		this.m_sLabel = sLabel;
		this.m_fv = fv;
	}

	public IFeatureVector fv()
	{
		return m_fv;
	}

	public String label()
	{
		return m_sLabel;
	}

	public int ilabel()
	{
		return m_iLabel;
	}

	public boolean labelEquals(MultiInstance other)
	{
		// Only this instance's index is tested: if it is -1 the string labels are compared,
		// otherwise the indices are, even when the other instance's index is -1.
		if (m_iLabel == -1)
		{
			return m_sLabel.equals(other.m_sLabel);
		} else if (m_iLabel == other.m_iLabel)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public void arrayify(Vocabulary<String> lvoc, Vocabulary<Feature> fvoc)
	{
		arrayify(lvoc, fvoc, true);
	}

	public void arrayify(Vocabulary<String> lvoc, Vocabulary<Feature> fvoc, boolean bAddIfNotPresent)
	{
		// Has an effect only once; later calls leave the instance unchanged.
		if (m_iLabel == -1)
		{
			// Requires the vector to be a HashRealFV, which holds for instances built with the
			// string-label constructor.
			HashRealFV fv = (HashRealFV) m_fv;
			this.m_fv = new ArrayRealFV(fv, fvoc, bAddIfNotPresent);
			m_iLabel = lvoc.lookupIndex(m_sLabel, bAddIfNotPresent);
		}
	}
}
