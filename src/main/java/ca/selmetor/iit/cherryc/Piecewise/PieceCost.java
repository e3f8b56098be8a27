/*
 * Gives every example a fixed cost chosen by its boolean label, one value for true and one for
 * false, and reports the larger of the two as the maximum cost.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;

public class PieceCost implements ICostFunc<PieceExample>
{
	double m_trueCost;
	double m_falseCost;
	double m_maxCost;
	
	public PieceCost( double trueCost, double falseCost )
	{
		m_trueCost = trueCost;
		m_falseCost = falseCost;
		m_maxCost = Math.max( m_trueCost, m_falseCost );
	}
	
	public double cost( PieceExample t )
	{
		if( t.y() )
			return m_trueCost;
		else
			return m_falseCost;
	}
	
	public double maxCost() { return m_maxCost; }
}
