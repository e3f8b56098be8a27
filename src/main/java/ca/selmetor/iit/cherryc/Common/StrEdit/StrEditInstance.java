/*
 * Holds one pair's token lists, its edit hypergraph and the codebook that maps node codes back to
 * (position, op) states. Viterbi and k-best parses yield single-derivation graphs, which
 * hypToAlign turns into StrEditAlignment objects. forwardBackward exposes the inside-outside sums.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.List;

public class StrEditInstance {
	List< String > 					m_src;
	List< String > 					m_tgt;
	
	HyperGraph< StrEditEI >			m_graph;

	Vocabulary< StrEditNode >		m_codeBook;
	
	public StrEditInstance( List< String > s, List< String > t, HyperGraph< StrEditEI > hg, Vocabulary< StrEditNode > nodeCodeBook ) {
		m_src = s;
		m_tgt = t;

		m_graph = hg;
		m_codeBook = nodeCodeBook;
	}

	public HyperGraph< StrEditEI > hypherGraph() {
		return m_graph;
	}

	public Vocabulary< StrEditNode > codeBook() {
		return m_codeBook;
	}

	public StrEditAlignment align() {
		HyperGraph< StrEditEI > vit = hypherGraph().viterbiParse();
		return hypToAlign( vit );
	}

	/**
	 * Pairs each alignment with the Double that kbestParse returns for its derivation.
	 */
	public List< Pair< StrEditAlignment, Double>> kBestAlign(int k ) {
		List< Pair< StrEditAlignment, Double>> lpad = new ArrayList< Pair< StrEditAlignment, Double>>();
		List< Pair< HyperGraph< StrEditEI >, Double >> lphd = hypherGraph().kbestParse(k);
		for ( Pair< HyperGraph< StrEditEI >, Double > phd : lphd )
			lpad.add( Pair.of( hypToAlign( phd.fst ), phd.snd ) );
		return lpad;
	}

	/**
	 * Walks the derivation children first, and each node has one incoming edge. The childless
	 * start edge adds nothing, and the bounds check drops the edge into the final node. A step
	 * from (1,0) to (2,1) yields source token s[1] and target token t[0], and a side that did not
	 * advance prints as "-".
	 */
	private StrEditAlignment hypToAlign( HyperGraph< StrEditEI > vit ) {
		StrEditAlignment align = new StrEditAlignment();
		for ( HyperNode< StrEditEI > hn : vit.nodesInsideOrder() ) {
			assert( hn.edges().size() == 1 );
			IHyperEdge< StrEditEI > hEdge = hn.edges().get(0);
			List< HyperNode< StrEditEI > > lChildren = hEdge.children();
			assert( lChildren.size() <= 1 );
			if ( lChildren.size() == 1 ) {
				HyperNode< StrEditEI > hnChild = lChildren.get(0);
				
				Point pFirst = m_codeBook.lookup( hnChild.code() ).position();
				Point pSecond = m_codeBook.lookup( hn.code() ).position();
				
				// skip nodes that extend past the end of the source / target
				if ( pSecond.fst > m_src.size() || pSecond.snd > m_tgt.size() ) continue; 
				
				String sSrc = "-";
				String sTgt = "-";
				
				if ( pFirst.fst < pSecond.fst ) sSrc = TokUtils.appendTokens( m_src.subList( pFirst.fst , pSecond.fst ), "" );
				if ( pFirst.snd < pSecond.snd ) sTgt = TokUtils.appendTokens( m_tgt.subList( pFirst.snd , pSecond.snd ), "" );
			
				// The op's score is the edge weight, so the alignment total is the sum of the kept
				// edges' weights.
				align.addOp( sSrc, sTgt, hEdge.weight() );
			}
		}	
		return align;
	}

	public ForBackSummary forwardBackward(Ring r) {
		return hypherGraph().insideOutside(r);
	}
}
