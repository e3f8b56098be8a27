/*
 * Records an edit alignment as an ordered list of ops, each holding a source string, a target
 * string and a score. It keeps a running sum of the scores and prints the ops as two aligned rows.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StrEditAlignment {
	public class StrEditOp {
		String src;
		String tgt;
		int maxLen; 
		double score; 

		StrEditOp( String s, String t, double scr ) {
			src = s;
			tgt = t;
			// Both rows pad each op to the longer of its two strings so the columns line up. Ops
			// ("ab", "x") and ("-", "y") print at widths 2 and 1.
			maxLen = Math.max( s.length(), t.length() );
			score = scr;
		}

		public String   src()   { return src   ; }
		public String   tgt()   { return tgt   ; }
		public double  score() { return score ; }

		String  printSrc()   { return WordUtils.padLeft( src , maxLen ); }
		String  printTgt()   { return WordUtils.padLeft( tgt , maxLen ); }
	}

	List< StrEditOp > m_ops = new ArrayList< StrEditOp >();
	double            m_score = 0.0;
	public void addOp( String sSrc, String sTgt, double score ) {
		m_ops.add( new StrEditOp( sSrc, sTgt, score ) );
		m_score += score;
	}
	
	/**
	 * Callers get a read-only view, so ops are added only through addOp.
	 */
	public List< StrEditOp > ops() { return Collections.unmodifiableList( m_ops ); }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for ( StrEditOp op : m_ops ) {
			if ( bFirst ) bFirst = false;
			else sb.append( " " );

			sb.append( op.printSrc() );  
		}

		sb.append( String.format( "%n" ) );
		bFirst = true;
		for ( StrEditOp op : m_ops ) {
			if ( bFirst ) bFirst = false;
			else sb.append( " " );

			sb.append( op.printTgt() );  
		}

		return sb.toString();
	}

	public double score() {
		return m_score;
	}
}
