/*
 * Pairs a filter with a token position, which is -1 when not given. Only ROOT prints its token, as
 * in "ROOT:4", and impliesLabel is true for every filter except NONE.
 */
package ca.selmetor.iit.cherryc.Piecewise;

public class PieceLatent {
	public PieceFilt filt;
	public int tok;
	
	public PieceLatent(PieceFilt filter) {
		filt = filter;
		tok = -1;
	}
	
	public PieceLatent(PieceFilt filter, int t) {
		filt = filter;
		tok = t;
	}
	@Override
	public String toString() {
		if (filt != PieceFilt.ROOT) {
			return filt.toString();
		} else {
			return filt.toString() + ":" + tok;
		}
	}
	// TODO: Fix this for root filters
	public boolean impliesLabel() {
		if(filt != PieceFilt.NONE) { return true; }
		return false;
	}
}
