package ca.selmetor.iit.cherryc.DocSeg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dynamic programming chart for 
 * segmenting encoder-decoder style documents
 * which map a word in the decoder side of the
 * input data to a label in the input side of the
 * input data.
 */
public class DocChart 
{
	/**
	 * One map per sentence index, keyed by label index, so each cell keeps at most one state per
	 * label.
	 */
	List<Map<Integer, DocState>> m_chart = new ArrayList<>();
	
	/**
	 * Constructor creates an empty chart.
	 */
	public DocChart(int length)
	{
		for(int i=0; i<length; i++)
			m_chart.add(new HashMap<>());
	}

	/**
	 * Get states assigned to this chart position.
	 */
	public Collection<DocState> getStates(int iIndex) 
	{
		// Index -1 is the virtual start before sentence 0, holding one fake state with label index
		// -1 and score 0.
		if(iIndex==-1)
		{
			ArrayList<DocState> toRet = new ArrayList<>();
			toRet.add(makeFake());
			return toRet;
		}
		
		return m_chart.get(iIndex).values();
	}

	/**
	 * Get state corresponding to this chart position.
	 */
	public DocState getState(int iIndex, int iLabelIndex)
	{
		if(iIndex==-1)
		{
			return makeFake();
		}
		
		return m_chart.get(iIndex).get(iLabelIndex);
	}

	
	/** 
	 * Make a fake state for -1 position on the chart.
	 */
	private DocState makeFake() {
		// Label index -1 makes the first real label chosen be index 0; a null previous state marks
		// the path start.
		return new DocState(new SegLabel(-1), 0, null, 0.0);
	}

	/**
	 * Set state in chart.
	 */
	public void setState(int iIndex, int iLabelIndex, DocState s)
	{
		m_chart.get(iIndex).put(iLabelIndex, s);
	}
	
	/**
	 * Sort and prune chart to this many entries.
	 */
	public void pruneTo(int iIndex, int iBeam)
	{
		Map<Integer, DocState> entry = m_chart.get(iIndex);
		// Sort entries
		ArrayList<DocState> lStates = new ArrayList<>(entry.values());
		Collections.sort(lStates);
		
		// Remove the lowest scoring entries
		for(int i=0; i<lStates.size()-iBeam; i++)
			entry.remove(lStates.get(i).label().index());
	}

	/**
	 * Get state with the maximum score for this beam position.
	 */
	public DocState getMaxState(int i) 
	{
		List<DocState> lds = new ArrayList<>(getStates(i));
		Collections.sort(lds);
		// Ascending sort puts the best state last; an empty cell makes this throw.
		assert(lds.get(lds.size()-1).score() >= lds.get(0).score());
		return lds.get(lds.size()-1);
	}
}
