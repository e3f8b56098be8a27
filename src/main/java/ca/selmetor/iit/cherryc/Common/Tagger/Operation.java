/*
 * One tagging step that maps a source string to a target string, with the word count of each found
 * by counting spaces. An empty source marks a no-op, which Derivation skips when it builds the
 * input and the output. Equality and hashing use only the source and target, so sizes and the
 * phrasal flag do not affect them.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import java.io.Serializable;

public class Operation implements Serializable {
	private static final long serialVersionUID = 2L;
	
	String m_sSrc, m_sTgt;
	int m_srcSize = 1;
	int m_tgtSize = 1;
	
	boolean m_isPhrasal = true;
	
	/**
	* used primarily by Derivation to complete a sequence of predicted lables
	* with (word || no_op) -> < /s > 
	* @param sTgt
	*/
    public Operation(String sTgt) {
        m_sSrc = "";
        m_sTgt = sTgt;
        // Source size is 0 here, unlike the two-argument constructor with an empty source, which
        // leaves it at 1. Target size is 1 plus one per space, so "</s>" gives 1 and a blank
        // target gives 0.
        m_srcSize = 0;
        if (!m_sTgt.trim().isEmpty()) {
        	for (char c : m_sTgt.toCharArray())
        		if (c== ' ')
        			m_tgtSize++;
        } else
        	m_tgtSize = 0;
    }
    
    /**
     * Most common constructor. An empty source makes a no op.
     * @param sSrc
     * @param sTgt
     */
    public Operation(String sSrc, String sTgt) {
        m_sSrc = sSrc;
        m_sTgt = sTgt;
        
        // Source size is the number of spaces plus 1, so "New York" gives 2 and "" gives 1 even
        // though that makes a no-op; a double space adds an extra count.
        for (char c : m_sSrc.toCharArray())
        	if (c == ' ')
        		m_srcSize++;
        
        if (!m_sTgt.trim().isEmpty()) {
        	for (char c : m_sTgt.toCharArray())
    			if (c == ' ')
    				++m_tgtSize;
        } else
        	m_tgtSize = 0;
    }
    
    /**
     * Same as the two-argument constructor but also sets the phrasal flag, which otherwise
     * defaults to true.
     */
    public Operation(String sSrc, String sTgt, boolean isPhrasal) {
        m_sSrc = sSrc;
        m_sTgt = sTgt;
        
        for (char c : m_sSrc.toCharArray())
        	if (c == ' ')
        		m_srcSize++;
        
        m_isPhrasal = isPhrasal;

    	if (!m_sTgt.trim().isEmpty()) {
    		for (char c : m_sTgt.toCharArray())
    			if (c == ' ')
    				++m_tgtSize;
    	} else
    		m_tgtSize = 0;
    }
    
    public boolean isNoOp() {
        return m_sSrc.isEmpty();
    }

    public String tgt() {
        return m_sTgt;
    }

    public String src() {
        return m_sSrc;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof Operation))
            return false;
        
        Operation tOther = (Operation)obj;
        
        if (!m_sSrc.equals(tOther.m_sSrc))
            return false;
        if (!m_sTgt.equals(tOther.m_sTgt))
            return false;
        
        return true;
    }
    
    public int hashCode() {
        // Computes 37·src.hashCode() + tgt.hashCode(), using the same two fields as equals.
        int iHashCode = 0;
        iHashCode += m_sSrc.hashCode();
        iHashCode *= 37;
        iHashCode += m_sTgt.hashCode();
        return iHashCode;
    }
    
    public String toString() {
        return m_sSrc + "->" + m_sTgt;
    }

	public int srcSize() {
		return m_srcSize;
	}
	
	public int tgtSize() {
		return m_tgtSize;
	}
	
	public boolean isPhrasal() {
		return m_isPhrasal;
	}

	/**
	 * An empty target gives an empty array and a single-word target is returned whole; otherwise
	 * the trimmed target is split on single spaces, so "N V" gives [N, V].
	 */
	public String[] tgtArray() {
		if (m_sTgt.isEmpty())
			return new String[0];
		else if (m_tgtSize == 1)
			return new String[] {m_sTgt};
		else
			return m_sTgt.trim().split(" ");
	}
}
