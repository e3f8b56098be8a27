/*
 * Holds one example: a pattern x, a boolean label, a latent z, an optional active latent and, for
 * parsed lines, the filters allowed as gold. The index set at parse time is the key other code
 * uses for per-example score rows and costs. ReadFromFile streams examples from a file whose first
 * line is skipped, and each "ROOT" line starts a new dependency tree whose facts, with a running
 * token offset, are attached to the examples that follow it.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PieceExample {
	PiecePattern m_x;
	boolean m_y;
	PieceLatent m_z;
	PieceLatent m_activeZ = null;
	PieceFilt[] m_validGoldZs;
	int m_index = 0;
	
	// Used when creating
	public PieceExample(PiecePattern x, boolean y, PieceLatent z) {
		m_x = x;
		m_y = y;
		m_z = z;
		m_validGoldZs = null;
		// i.e., "NONE"
		m_activeZ = null;
	}
	
	public PieceExample(PiecePattern x, boolean y, PieceLatent z, DepTreeFacts dtf) {
		m_x = x;
		m_y = y;
		m_z = z;
		m_validGoldZs = null;
		m_x.addFacts(dtf);

		// i.e., "NONE"
		m_activeZ = null;
	}

	/**
	 * Meant only for negative examples, which the assertion enforces when assertions are enabled.
	 */
	public PieceExample(PiecePattern x, boolean y, PieceLatent z, PieceLatent activeZ) {
		m_x = x;
		m_y = y;
		m_z = z;
		m_validGoldZs = null;
                // Must be false, not activeZ.impliesLabel()
                assert(!y);
		m_activeZ = activeZ;
	}
	
	/**
	 * Expects six space-separated tokens: mod, head, label "1" or "-1", comma-separated PieceFilt
	 * names, comma-separated root ids, and a sixth token that is not read. For example, mod 3,
	 * head 5, label -1, filters "HTOL,PAIR" and roots "4" give y false, valid gold filters [HTOL,
	 * PAIR] and roots [4]. Empty list tokens give empty lists, and z is always NONE.
	 */
	public PieceExample(String sLine) {
		String[] rgsToks = sLine.split(" ");
		assert(rgsToks.length == 6) : String.format("Error: %s toks in example line %s%n", rgsToks.length, sLine);
		List<Integer> roots = new ArrayList<Integer>();
                for(String sRoot : rgsToks[4].split(",")) {
                        if(!sRoot.isEmpty()) {
				roots.add(Integer.parseInt(sRoot));
                        }
                }
		// The roots list is never null, even when empty, so PiecePattern.roots() returns it rather
		// than deriving roots from tags.
		m_x = new PiecePattern(Integer.parseInt(rgsToks[0]), Integer.parseInt(rgsToks[1]), roots);
                if(rgsToks[2].equals("1")) {
			m_y = true;
                } else if(rgsToks[2].equals("-1")) {
			m_y = false;
                } else {
			assert(false);
                }
		// TODO: Support real latents
		m_z = new PieceLatent(PieceFilt.NONE);
		String[] rgsFiltToks = rgsToks[3].split(",");
		List<PieceFilt> filts = new ArrayList<PieceFilt>();
		for(String sLat : rgsFiltToks) {
			if(!sLat.isEmpty()) {
				filts.add(PieceFilt.valueOf(sLat));
			}
		}
                m_validGoldZs = filts.toArray(new PieceFilt[0]);
	}
	

	public PieceExample(String sLine, int iIndex) {
		this(sLine);
		m_index = iIndex;
	}
	
	public PieceExample(String sLine, int iIndex, DepTreeFacts dtf) {
		this(sLine, iIndex);
		m_x.addFacts(dtf);
	}
	
	public PiecePattern x() { return m_x; }
	public boolean y() { return m_y; }
	public PieceLatent z() { return m_z; }
	public void setLatent(PieceLatent zbar) {
		m_z = zbar;
	}
	public static Iterable<PieceExample> ReadFromFile(final String sFileName) {
		// Integer.MAX_VALUE - 1 keeps the later iMaxRead + 1 from overflowing.
		return ReadFromFile(sFileName, Integer.MAX_VALUE - 1);
	}
	public static Iterable<PieceExample> ReadFromFile(final String sFileName, final int iMaxRead) {
		
		return new Iterable<PieceExample>() {
			@Override
			public Iterator<PieceExample> iterator() {
				return new Iterator<PieceExample>() {
					int iNumInst = 0;
                                        int iOffset = 0;
                                        DepTreeFacts dtf = null;
					final Iterator<String> m_fe = new FileEnum(sFileName, "", iMaxRead+1).iterator();
					// Skip first line
					{ m_fe.next(); }
					
					@Override
					public boolean hasNext() { return m_fe.hasNext(); }
					@Override
					public PieceExample next() {
						// Returns null rather than throwing once the file is exhausted.
						if(m_fe.hasNext()) {
							String sCur = m_fe.next();
							// ROOT lines signify the beginning of a new tree
                                                        // and are prefixed.
                                                        while(sCur.startsWith("ROOT")) {
                                                            if(dtf != null) {
                                                                // Offsets are cumulative: after trees of lengths 10
                                                                // and 7, the third tree starts at offset 17.
                                                                iOffset += dtf.length();
                                                            }
                                                            DepTree dt = new DepTree(sCur);
								dt.stripRoot();
								dtf = new DepTreeFacts(dt, iOffset);
                                                            sCur = m_fe.next();
							}

							// Indices restart at 0 for each new iterator and count only example
							// lines, not ROOT lines.
							return new PieceExample(sCur, iNumInst++, dtf);
						} else {
							return null;
						}
					}
					@Override
					public void remove() { throw new UnsupportedOperationException(); }
				};
			}
		};
	}

	public int index() {
		return m_index;
	}
	
	/**
	 * Requires an example parsed from a line, because the other constructors leave m_validGoldZs
	 * null.
	 */
	public boolean containsFilter(PieceFilt filter) {
		return Arrays.asList(m_validGoldZs).contains(filter);
	}

	public void setIndex(int i) {
    	m_index = i;
	}

	public int goldRoot() { return m_x.goldRoot(); }
	public PieceLatent activeZ() { return m_activeZ; }
}
