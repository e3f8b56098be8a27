/*
 * Builds training bundles from one hypothesis file whose lines hold an index, a tab, and text
 * parsed by OptiHyp, which supplies both the feature vector and the match statistics. Consecutive
 * lines sharing the current index form one bundle for that index's reference matcher. The gain
 * choices match the three-file stream except that positive columns are refused. The iterator reads
 * one bundle ahead, so hasNext only checks for null.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

import java.util.Iterator;
import java.util.List;

public class BundlesFromOptiHyps implements Iterable<SMTMiraNBestTrain.Bundle> {
	
	String sHypFile;
	List<BleuMatcher> lsRefs;
	int iBleuCol;
	public BundlesFromOptiHyps(String sHypFile, List<BleuMatcher> lsRefs, int iBleuCol) {
		this.sHypFile = sHypFile;
		this.lsRefs = lsRefs;
		this.iBleuCol = iBleuCol;
	}
	@Override
	public Iterator<SMTMiraNBestTrain.Bundle> iterator() {
		return new Iterator<SMTMiraNBestTrain.Bundle>() {
			BleuScorer scorer = new BleuScorer();
			double dMaxBleu = Double.NEGATIVE_INFINITY;
			Iterator<String> hypIt;
			String sLastHyp = null;
			int iCurIndex = 0;
			int iTotalLines = 0;
			int iNumEntries = 0;
			// streaming hasNext() test
			SMTMiraNBestTrain.Bundle m_bundle = null;
			{
				// A positive column is rejected before the file is opened, since each line carries
				// only the index and hypothesis text.
				if (iBleuCol > 0) {
					throw new UnsupportedOperationException("No positive columns in optihyps");
				} else if (iBleuCol == -1) {
					System.err.println("You have selected blue=-1, Percy Liang's interpolated BLEU1-4");
				} else if (iBleuCol == -2) {
					System.err.println("You have selected bleu=-2, Bleu+1 as in Lin and Och's ORANGE paper");
				} else if (iBleuCol == -3) {
					System.err.println("You have selected bleu=-3, May Bleu, or Funny Orange");
				} else {
					System.err.println("WARNING: bleu column "+iBleuCol+" has no semantics during bundle creation, hopefully you're handling it downstream?");
				}
				hypIt = new FileEnum(sHypFile).iterator();
				if (hypIt.hasNext()) {
					sLastHyp = hypIt.next(); 
				}
				m_bundle = readFromStream();
			}
			private SMTMiraNBestTrain.Bundle readFromStream() {
				// There is no gap skipping here: the assertion below requires each line's index to
				// equal iCurIndex, and iteration ends once iCurIndex reaches the number of
				// references.
				if (iCurIndex >= lsRefs.size()) {
					assert (!hypIt.hasNext());
					return null;
				}
				SMTMiraNBestTrain.Bundle bundle = new SMTMiraNBestTrain.Bundle(iCurIndex, lsRefs.get(iCurIndex));
				do {
					String[] rgsHyps = sLastHyp.split("\t");
					assert rgsHyps[0].equals(Integer.toString(iCurIndex));
					OptiHyp hyp = new OptiHyp(rgsHyps[1]);
					int[] bleuStats = hyp.match();
					assert (lsRefs.get(iCurIndex).shortestLen() == bundle.shortestLen());
					double dBleu = 0d;
					if (iBleuCol == -1) {
						dBleu = scorer.calcLiangBleu(bleuStats, bundle.reflen(bleuStats[0]));
					} else if (iBleuCol == -2) {
						dBleu = scorer.calcBleuPlusOne(bleuStats, bundle.reflen(bleuStats[0]), false);
					} else if (iBleuCol == -3) {
						dBleu = scorer.calcMayBleu(bleuStats, bundle.reflen(bleuStats[0]));
					} else if (iBleuCol > 0) {
						throw new UnsupportedOperationException("No positive columns in optihyps");
					} else {
						// bleu not available, return 0
						dBleu = 0d;
					}
					if (dBleu > dMaxBleu) {
						dMaxBleu = dBleu;
					}
					// No target text is kept for these items, so null is stored in its place.
					bundle.addItem(hyp.fv(), dBleu, bleuStats, null);
				} while (
						hypIt.hasNext() 
						&& !(sLastHyp = hypIt.next()).isEmpty()
						&& sLastHyp.startsWith(Integer.toString(iCurIndex))
						);
				// The loop stopped at end of file, on an empty line, or on a line led by another
				// index; that line stays held and opens the next bundle.
				iCurIndex++;
				// Records this bundle's best gain, then resets the running maximum so the next
				// bundle starts again from negative infinity.
				bundle.setMaxGain(dMaxBleu);
				dMaxBleu = Double.NEGATIVE_INFINITY; // reset
				iNumEntries++;
				iTotalLines += bundle.size();
				return bundle;
			}
			
			@Override
			public boolean hasNext() {
				if (m_bundle == null) return false;
				return true;
			}

			@Override
			public SMTMiraNBestTrain.Bundle next() {
				SMTMiraNBestTrain.Bundle toRet = m_bundle;
				if (m_bundle != null) {
					m_bundle = readFromStream();
					if (m_bundle == null) {
						System.err.printf("Loaded %s bundles with %s lines%n", iNumEntries, iTotalLines);
					} else if (lsRefs.size() >= 10 && iNumEntries % (lsRefs.size() / 10) == 0) {
						System.err.print((iNumEntries / (lsRefs.size() / 10)) + " ");
					}
				}
				return toRet;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
		};
	}

}
