/*
 * Reads a lattice file with one line of look-ahead, so hasNext stays true until the file runs out.
 * Lines of the form (from (to "comment" score)) become edges. Any other line is taken whole as a
 * root node name, and only the first line is expected to be one.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.io.IOException;
import java.util.Iterator;

public class CarmelLineParser
{

	public static Iterable<CarmelLine> parse(final String sFile) {
		return new Iterable<CarmelLine>() {
			public Iterator<CarmelLine> iterator() {
				return new Iterator<CarmelLine>() {
					Iterator<String> m_fe;
					CarmelLine m_line;
					{
						// The first line is read here, when the iterator is created, and is
						// expected to name the root node.
						m_fe = new FileEnum(sFile, "UTF8").iterator();
						try {
							m_line = parseLine(m_fe);
						} catch (IOException e) {
							System.err.println("Error parsing carmel line");
						}
						assert(m_line.isRoot());
					}

					private CarmelLine parseLine(Iterator<String> mFe) throws IOException {
						String sLine = null;
						if (mFe.hasNext()) {
							sLine = mFe.next();
							CarmelLine toRet = new CarmelLine();
							int iLen = sLine.length();
							// Example: (A (B "c" 0.5)) yields from A, to B, comment c and score
							// 0.5.
							if (sLine.charAt(0) == '(' && sLine.charAt(iLen- 1) == ')') {
								// find the indexs of the spaces
								int iFirstSpace = sLine.indexOf(' ');
								int iSecondSpace = sLine.indexOf(' ', iFirstSpace+1);
								int iFirstQuote = sLine.indexOf('"', iSecondSpace+1);
								int iLastQuote = sLine.lastIndexOf('"');

								// extract the ends, nodeids and comments using the indexes
								toRet.from = sLine.substring(1, iFirstSpace);
								toRet.to = sLine.substring(iFirstSpace+2, iSecondSpace);
								toRet.comment = sLine.substring(iFirstQuote+1, iLastQuote);	
								// Skipping the closing quote and the space, and dropping the last
								// two characters (the two closing parentheses), leaves only the
								// score text.
								toRet.score = Double.parseDouble(sLine.substring(iLastQuote + 2, iLen - 2));
							} else {
								toRet.from = sLine;
							}
							return toRet;
						} else {
							return null;
						}
					}

					// Returns the buffered line and reads the next one ahead; once the file has
					// ended it returns null.
					public CarmelLine next() {
						CarmelLine result = m_line;
						if( m_line != null ) {
							try {
								m_line = parseLine(m_fe);
							} catch (IOException e) {
								System.err.println("Error parsing carmel line");
							}
							if(m_line != null) { assert(!m_line.isRoot()); }
						}
						return result;
					}

					public boolean hasNext() {
						if( m_line != null ) {
							return true;
						} else {
							return false;
						}
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
}
