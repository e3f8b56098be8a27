/*
 * Copies each token's part-of-speech tag out of a dependency tree and flags whether the tag is one
 * of a fixed set of finite-verb or modal tags. It also records which token has no head. The offset
 * passed in is stored unchanged and returned by offset().
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Parser.DepTree;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DepTreeFacts
{
	/**
	 * Tags that count as a possible root: posRoot(i) is true only for these four.
	 */
	static Set<String> possibleRoot = new HashSet<String>( Arrays.asList(
			"VBD", "VBZ", "VBP", "MD" ) );
	int    m_iOffset;
	String[] m_rgsPos;
	boolean[] m_posRoot;
	int    m_iRoot;
	
	public DepTreeFacts( final DepTree dt, final int iOffset )
	{
		m_iOffset = iOffset;
		m_rgsPos = new String[dt.length()];
		m_posRoot = new boolean[dt.length()];
		for( int i = 0; i < dt.length(); ++i )
		{
			m_rgsPos[i] = dt.sentence().tag( i );
			m_posRoot[i] = possibleRoot.contains( dt.sentence().tag( i ) );
			// If several tokens have head -1 the last one is kept; if none has, m_iRoot stays at
			// its default of 0.
			if( dt.head( i ) == -1 )
				m_iRoot = i;
		}
	}
	
	public int length() { return m_rgsPos.length; }    
	public int offset() { return m_iOffset; }
	public String[] tags() { return m_rgsPos; }
	public boolean posRoot( final int i ) { return m_posRoot[i]; }
	public int     root() { return m_iRoot; }
}
