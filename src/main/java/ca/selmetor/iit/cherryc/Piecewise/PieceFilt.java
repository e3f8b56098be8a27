package ca.selmetor.iit.cherryc.Piecewise;

// Right is the incoming arc, left is the outgoing arc
//  lower 1 and lower 5 are weak versions that only require existence of other nodes/arcs
public enum PieceFilt {
	NONE, NAH, HTOL, HTOR, HTOL1, HTOR1, HTOL5, HTOR5, ROOT, PAIR;
	
	/**
	 * Maps i to the constant at position i+1, with the last i returning NONE; e.g. 0 gives NAH and
	 * 9 gives NONE. Other values throw.
	 */
	public static PieceFilt getValue(int i) {
                int iLen = PieceFilt.values().length;
		// Shift past NONE, which takes the last index
                if(i+1 < iLen) {
			return PieceFilt.values()[i+1];
                } else if(i+1 == iLen) {
                        return NONE;
                }
                throw new UnsupportedOperationException();
	}
}
