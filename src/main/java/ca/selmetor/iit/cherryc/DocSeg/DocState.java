package ca.selmetor.iit.cherryc.DocSeg;

/**
 * A cell on the chart for document segmentation.
 */
public class DocState
	implements Comparable<DocState>
{
	SegLabel m_label;
	int m_iLen;
	DocState m_sPrev;
	double m_dScore;
	
	/**
	 * Constructor sets values on this state.
	 */
	public DocState(SegLabel label, int iLen, DocState sPrev, double dScore)
	{
		m_label = label;
		m_iLen = iLen;
		m_sPrev = sPrev;
		m_dScore = dScore;
	}

	/**
	 * @return the label
	 */
	public SegLabel label()
	{
		return m_label;
	}

	/**
	 * @return the score
	 */
	public double score()
	{
		return m_dScore;
	}

	/**
	 * @return the length
	 */
	public int length()
	{
		return m_iLen;
	}

	/**
	 * @return the previous state
	 */
	public DocState previous()
	{
		return m_sPrev;
	}

	/**
	 * Orders states by score.
	 */
	@Override
	public int compareTo(DocState o)
	{
		return Double.compare(score(), o.score());
	}
}
