/*
 * Carries one hyperedge's score and feature vector for the graph algorithms. prettyPrint returns
 * null.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo;

public class StrEditEI implements IEdgeInfo { 
	double m_score;
	HashRealFV m_fv;

	public StrEditEI( double dScore, HashRealFV fv ) { m_score = dScore; m_fv = fv; }

	@Override
	public HashRealFV fv() { return m_fv; }

	@Override
	public String prettyPrint() { return null; }

	@Override
	public double score() { return m_score; }
}
