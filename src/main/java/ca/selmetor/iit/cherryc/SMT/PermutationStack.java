package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Simple stack of spans that merges adjacent spans into blocks.
 *
 */

public class PermutationStack {

	private int m_maxOrder;
	
	public PermutationStack(int iMaxOrder){
		m_maxOrder = iMaxOrder;
	}
	
	List<Point> m_stack = new ArrayList<Point>();

	public int size() {
		return m_stack.size();
	}

	/**
	 * Push <code>pl</code> to stack
	 * @param pl the span to push
	 */
	public void push(Point pl) {
		m_stack.add(pl);
	}

	/**
	 * Reduces adjacent spans at the top of the stack into a single block,
	 * looking at most <code>m_maxOrder</code> elements deep (-1 for no limit).
	 *  
	 * @return order (> 0) of new block, or 0 if no reduction
	 */
	public int reduce(){		
		int iOrder = 1;
		int iCur = m_stack.size()-1;
		// Spans are half-open [fst, snd) pairs, so their widths sum to the width of the covering
		// block only when the merged spans are contiguous with no gap.
		int iMin = m_stack.get(iCur).fst;
		int iMax = m_stack.get(iCur).snd;
		int iSize = iMax-iMin;
		
		// The stack must not be empty; each step widens the candidate block by one more element
		// below the top.
		while (iCur > 0 && (m_maxOrder == -1 || iOrder < m_maxOrder)){
			++iOrder;
			--iCur;
			Point pCur = m_stack.get(iCur);
			iMin = Math.min(iMin, pCur.fst);
			iMax = Math.max(iMax, pCur.snd);
			iSize += pCur.snd - pCur.fst;
			// For example, (3,4) under (4,6) has widths 1+2 = 3 = 6-3, so the two spans merge
			// into (3,6) and the order is 2.
			if (iSize == iMax-iMin){
				for (int i = m_stack.size()-1; i >= iCur ; --i)
					m_stack.remove(i);
				m_stack.add(new Point(iMin,iMax));
				return iOrder;
			}
		}
		return 0;
	}

	/**
	 * @return The last element in this stack, or null if it is empty
	 */
	public Point top() {
		if (m_stack.size() > 0)
			return m_stack.get(m_stack.size()-1);
		else 
			return null;
	}

	@Override
	public String toString(){
		return m_stack.toString();
	}
}
