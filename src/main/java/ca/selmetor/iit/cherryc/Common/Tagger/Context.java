/*
 * Keeps the last fixed number of target tokens as an n-gram padded at the front with a start
 * symbol. Successors are built by shifting in an operation's target tokens. equals and hashCode
 * compare the tokens, so contexts can serve as map keys.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.Arrays;

public class Context {
	String [] m_ngram;
	int m_unpadLen;
	
	public Context(int iLen, String sStart) {
		m_ngram = new String [iLen];
		Arrays.fill(m_ngram, sStart);
		m_unpadLen = 0;
	}

	public static Context ExpandContext(Context prev, Operation op) {
		// A zero-length context is returned as is rather than copied.
		if (prev.isEmpty())
			return prev;
		else 
			return new Context(prev, op);
	}
	
	public boolean isEmpty() {
		if (m_ngram.length == 0)
			return true;
		else
			return false;
	}
	public int unpadLen() {
		return m_unpadLen;
	}
	
	public Context(Context prev, Operation op) {
		this(prev, op.tgtArray());

		final int iTgt = op.tgtSize();
		assert(iTgt <= 0 || op.tgt().isEmpty() == false);
	}
	
	public Context(Context prev, String [] rgsTgt) {
		int iLen = prev.ngramLen();
		m_ngram = new String [iLen];
		int iTgt = rgsTgt.length;
		// Counts the real tokens, capped at the n-gram length.
		m_unpadLen = Math.min(iLen, prev.m_unpadLen + iTgt);

		// Shifts left by the token count and writes the new tokens at the end, keeping only the
		// last iLen when more arrive. For example, length 3 with [S,S,a] plus [b,c] gives [a,b,c].
		if (iLen > 0) {
			for (int i = iTgt; i < iLen; ++i) {
				m_ngram[i-iTgt] = prev.m_ngram[i];
			}
			if (iTgt > 0) {
			
				for (int i = Math.max(0,  iTgt - iLen); i < iTgt; ++i){
					m_ngram[iLen + i - iTgt] = rgsTgt[i];
				}
			}
		}
	}
	
	public int ngramLen() {
		return m_ngram.length;
	}
	
	public String [] ngram() { return m_ngram; }
	
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Context))
			return false;
		
		Context cOther = (Context) obj;
		if (ngramLen() != cOther.ngramLen())
			return false;
		
		int iLen = ngramLen();
		for (int i = 0; i < iLen; ++i) {
			if (!m_ngram[i].equals(cOther.m_ngram[i]))
				return false;
		}
		
		return true;
	}
	
	public int hashCode() {
		int iHashCode = 0;
		for (int i = 0; i < ngramLen(); ++i) {
			iHashCode *= 37;
			iHashCode += m_ngram[i].hashCode();
		}
		
		return iHashCode;
	}
	
	public String toString() {
		return TokUtils.appendTokens(m_ngram,  " ");
	}
};
