/*
 * Reads a text file as consecutive five-line records and turns each into a numbered pair of
 * sentences with HTML tags removed. The first line of a record is parsed as the index, the second
 * and fourth become the port and revised sentences after stripHtml, and all five raw lines are
 * kept for toString. ReadFromFile yields the records lazily, reading one record ahead so that
 * hasNext only checks whether a full record is waiting.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An HtmlSentPair is a port and revised sentence pair
 * read from an HTML file.
 */
public class HtmlSentPair {

	String[] rgsLines;
	String sPort;	// port sentence
	String sRev;	// edit sentence
	int iIndex;
	
	public static final int LINES = 5;
	
	public HtmlSentPair(String[] rgsLines) {
		// The first line must be an integer or parseInt throws NumberFormatException; the array
		// needs at least four entries.
		iIndex = Integer.parseInt(rgsLines[0]);
		sPort = stripHtml(rgsLines[1]);
		sRev = stripHtml(rgsLines[3]);
		this.rgsLines = rgsLines;
	}
	
	/**
	 * Drops every character from a < through the next >, so <b>le</b> chat becomes le chat; an
	 * unclosed < discards the rest of the string.
	 */
	private String stripHtml(String string) {
		StringBuilder sb = new StringBuilder();
		boolean inTag = false;
		for (char c : string.toCharArray()) {
			if (!inTag) {
				if (c == '<') inTag = true;
				else sb.append(c);
			} else if (c == '>') {
				inTag = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Prints every raw line but the first (the index), each followed by the platform line
	 * separator.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for (String s : rgsLines) {
			if (bFirst) {
				bFirst = false;
			} else {
				sb.append(s);
				sb.append(String.format("%n"));
			}
		}
		return sb.toString();
	}
	
	public static Iterable<HtmlSentPair> ReadFromFile(final String sFile) {
		return new Iterable<HtmlSentPair>() {
			@Override
			public Iterator<HtmlSentPair> iterator() {
				return new Iterator<HtmlSentPair>() {
					Iterator<String> m_fe;
					List<String> m_lines;
					{
						// Each iterator() call opens the file anew and reads the first record
						// ahead.
						m_fe = new FileEnum(sFile, "UTF8").iterator();
						m_lines = new ArrayList<>(LINES);
						for (int i = 0; i < LINES; ++i) {
							String sLine = m_fe.next();
							if (sLine != null) m_lines.add(sLine);
						}
						// Fewer than five non-null lines ends the iteration, so a trailing partial
						// record is dropped.
						if (m_lines.size() < LINES) m_lines = null;
					}
					@Override
					public boolean hasNext() {
						if (m_lines != null) return true;
						return false;
					}

					@Override
					public HtmlSentPair next() {
						// Once the records run out, this returns null.
						HtmlSentPair h = null;
						if (m_lines != null) {
							h = new HtmlSentPair(m_lines.toArray(new String[0]));
							m_lines = new ArrayList<>(LINES);
							for (int i = 0; i < LINES; ++i) {
								String sLine = m_fe.next();
								if (sLine != null) m_lines.add(sLine);
							}
							if (m_lines.size() < LINES) m_lines = null;
							return h;
						}
						return h;
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
	
}
