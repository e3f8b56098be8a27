/*
 * Builds, for one source/target token pair and class label, a hypergraph whose derivations are the
 * edit sequences between the two lists, each edge scored by the scorer. A node (i, j, k) means i
 * source and j target tokens have been consumed and k was the last op. sub advances both sides,
 * ins advances the source and del advances the target. A start node with a childless edge begins
 * every path, and a final node past both ends closes it. The graph and its node codebook are
 * returned as a StrEditInstance.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;

import java.util.ArrayList;
import java.util.List;

public class StrEditAligner {
	Vocabulary< String > m_opVoc;
	boolean m_bRedundant;
	StrEditScorer m_scorer;
	
	public StrEditAligner( StrEditScorer scorer, Vocabulary< String > opVocab, boolean bRedundant) {
		m_opVoc = opVocab;
		// Growth stops here, so later lookups cannot add names. The code treats an op looked up as
		// -1 as absent and skips its edges.
		m_opVoc.stopGrowth();
		m_scorer = scorer;
		m_bRedundant = bRedundant;

	}

	private class HNode extends HyperNode< StrEditEI > { 
		public HNode( int index, String symbol ) { super(index, symbol); }
		public HNode( int index, int code, String symbol ) { super(index, code, symbol); }
		public HyperNode< StrEditEI > toHyperNode() { return this; } 

		/**
		 * Returns a one-element child list for a single-tail edge.
		 */
		private List< HyperNode< StrEditEI > > singleton() {
			List< HyperNode< StrEditEI > > l = new ArrayList< HyperNode< StrEditEI > >();
			l.add( this );
			return l;
		}
	}

	public StrEditInstance getIntance( List< String > s, List< String > t, String sClass ) {
		// Indexed [source pos][target pos][op index]. A null cell means no such state, and the
		// edge loops check for that before linking.
		HNode[][][] nodeMap = new HNode[ s.size() + 1 ][ t.size() + 1 ][ m_opVoc.size() ];
		Vocabulary< StrEditNode > nodeCodebook = new Vocabulary< StrEditNode >();
		int iStart = m_opVoc.lookupIndex( "start", false );
		int iSub = m_opVoc.lookupIndex( "sub", false );
		int iIns = m_opVoc.lookupIndex( "ins", false );
		int iDel = m_opVoc.lookupIndex( "del", false );
		
		assert( iStart != -1);	
		
		// Primes the scorer with this pair before any score call below.
		m_scorer.prime( s, t );
		// Each node's index is its position in lNodes. Nodes are appended in the order start, ins
		// column, del row, interior row by row, then final, so every child comes before its
		// parents.
		List< HyperNode< StrEditEI > > lNodes = new ArrayList< HyperNode< StrEditEI > >();
		{
			StrEditNode sen = new StrEditNode( 0, 0, iStart );
			HNode n = new HNode( lNodes.size(), nodeCodebook.lookupIndex( sen ), sen.toString() );
			nodeMap[0][0][iStart] = n;
			lNodes.add( n );
		}

		if ( iIns != -1 )
			for ( int i = 1; i < s.size() + 1; i++ ) {
				StrEditNode sen = new StrEditNode( i, 0, iIns );
				HNode n = new HNode( lNodes.size(), nodeCodebook.lookupIndex( sen ), sen.toString() );
				nodeMap[i][0][iIns] = n;
				lNodes.add( n );
			}
		if ( iDel != -1 )
			for ( int j = 1; j < t.size() + 1; j++ ) {
				StrEditNode sen = new StrEditNode( 0, j, iDel );
				HNode n = new HNode( lNodes.size(), nodeCodebook.lookupIndex( sen ), sen.toString() );
				nodeMap[0][j][iDel] = n;
				lNodes.add( n );
			}

		// Interior states exist for every op except start. For s = "ab", t = "c" with four ops,
		// the graph holds 1 start + 2 ins + 1 del + 6 interior + 1 final = 11 nodes.
		for ( int i = 1; i < s.size() + 1; i++ ) {
			for ( int j = 1; j < t.size() + 1; j++ ) {
				for( int k  = 0; k < m_opVoc.size(); k++ ) {
					if ( k != iStart ) {
						StrEditNode sen = new StrEditNode( i, j, k );
						HNode n = new HNode( lNodes.size(), nodeCodebook.lookupIndex( sen ), sen.toString() );
						nodeMap[i][j][k] = n;
						lNodes.add( n );
					}
				}
			}
		}

		StrEditNode senFinal = new StrEditNode( s.size() + 1, t.size() + 1, iStart );
		HNode hnFinal = new HNode( lNodes.size(), nodeCodebook.lookupIndex( senFinal ), senFinal.toString() ); 
		lNodes.add( hnFinal );
		final HyperGraph< StrEditEI > hg = new HyperGraph< StrEditEI >( hnFinal, lNodes );

		// The start edge has no children and passes -1, -1 and an empty op as its previous state.
		StrEditEI eScore = m_scorer.score( -1, -1, "", 0, 0, m_opVoc.lookup( iStart ), m_opVoc.lookup( iStart ), sClass );
		hg.addEdge( nodeMap[ 0 ][ 0 ][ iStart ], new ArrayList< HyperNode< StrEditEI > >( 0 ), eScore );

		for ( int i = 0; i < s.size() + 1; i++ ) {
			for ( int j = 0; j < t.size() + 1; j++ ) {
				for ( int iPrevState = 0; iPrevState < m_opVoc.size(); iPrevState++ ) {
					if ( iSub != -1 ) {
						if ( i > 0 && j > 0 ) {
							if ( nodeMap[ i - 1 ][ j - 1 ][iPrevState] != null ) {
								StrEditEI eScore1 = m_scorer.score( i - 1, j - 1,  m_opVoc.lookup( iPrevState ), i, j, m_opVoc.lookup( iSub ), m_opVoc.lookup( iSub ), sClass );
								hg.addEdge( nodeMap[ i ][ j ][iSub], nodeMap[ i - 1 ][ j - 1 ][iPrevState].singleton(), eScore1 );
							}
						}
					}
					if ( iIns != -1 ) {
						if ( i > 0 ) {						
							if ( nodeMap[ i - 1 ][ j ][iPrevState]!= null ) {
								StrEditEI eScore1 = m_scorer.score( i - 1, j,  m_opVoc.lookup( iPrevState ), i, j, m_opVoc.lookup( iIns ), m_opVoc.lookup( iIns ), sClass );
								hg.addEdge( nodeMap[ i ][ j ][iIns], nodeMap[ i - 1 ][ j ][iPrevState].singleton(), eScore1 );
							}
						}
					}
					if ( iDel != -1 ) {
						// With redundant mode off, a del may not follow an ins, so an adjacent
						// ins/del pair can only be derived del first.
						if ( j > 0 && ( m_bRedundant || iPrevState != iIns ) ) {
							if ( nodeMap[ i ][ j - 1 ][iPrevState] != null ) {
								StrEditEI eScore1 = m_scorer.score( i, j - 1,  m_opVoc.lookup( iPrevState ), i, j, m_opVoc.lookup( iDel ), m_opVoc.lookup( iDel), sClass  );
								hg.addEdge( nodeMap[ i ][ j ][iDel], nodeMap[ i ][ j - 1 ][ iPrevState].singleton(), eScore1 );
							}
						}
					}
				}
			}
		}

		// Every state at (|s|, |t|) links to the final node. Each such edge is scored as a move to
		// (|s|+1, |t|+1) with the start op.
		for ( int iPrevState = 0; iPrevState < m_opVoc.size(); iPrevState++ ) {
			if ( nodeMap[ s.size() ][ t.size() ][iPrevState] != null ) {
				StrEditEI eScore1 = m_scorer.score( s.size(), t.size(),  m_opVoc.lookup( iPrevState ), s.size() + 1, t.size() + 1, m_opVoc.lookup( iStart ), m_opVoc.lookup( iStart ), sClass );
				hg.addEdge( hnFinal, nodeMap[ s.size() ][ t.size() ][iPrevState].singleton(), eScore1 );
			}
		}

		return new StrEditInstance( s, t, hg, nodeCodebook );
	}
}
