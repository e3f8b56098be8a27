package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds per-cluster source features; every feature name is suffixed with the cluster ID so each
 * cluster learns its own weights.
 */
public class SourceFeatureGenerator 
{
	// The factory to produce actual features
	private FeatureFactory m_ff;
	
	// Vocabulary mapping features to indices
	private Vocabulary<Feature> m_voc;
	
	/**
	 * An enum for source features
	 */
	private enum SrcFeat
	{
		BIAS // an always on feature
	}
	
	public SourceFeatureGenerator(FeatureFactory ff, Vocabulary<Feature> voc)
	{
		m_ff = ff;
		m_voc = voc;
	}

	/**
	 * Generate a list of all features associated with this instance
	 * 
	 * @param i the word cluster ID that is fired by this source word
	 * @return the features built for every source feature type
	 */
	public List<Feature> feats(int i)
	{
		List<Feature> toRet = new ArrayList<Feature>();
		String sCluster = Integer.toString(i);
		for (SrcFeat s : SrcFeat.values())
		{
			// One feature per SrcFeat value, in enum order, so adding a value adds a feature here
			// automatically.
			toRet.add(m_ff.build(s.toString(), sCluster));
		}
		return toRet;
	}
	
	/**
	 * Generate the feature vector associated with this source feature
	 * generator
	 * 
	 * @param src the source words
	 * @param iCluster the word cluster ID
	 * @return featurevector representing this source's features
	 */
	public ArrayRealFV getFeats(List<String> src, int iCluster)
	{
		HashRealFV fv = new HashRealFV();
		String sCluster = Integer.toString(iCluster);
		for (SrcFeat ft : SrcFeat.values())
		{
			Feature f = m_ff.build(ft.toString(), sCluster);
			switch(ft)
			{
			// BIAS is appended with no condition, so it fires for every cluster.
			case BIAS:
				fv.append(f);
				break;
			default:
				assert false : "Should be no unhandled cases";
				break;
			}
		}
		// Converts through m_voc, which maps each built feature to its index.
		return new ArrayRealFV(fv, m_voc);
	}
}
