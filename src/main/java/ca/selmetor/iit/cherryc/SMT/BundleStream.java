/*
 * Streams training bundles from three line-aligned files: features, scores and UTF8 target text,
 * each line led by a sentence index. The iterator primes one line per file, then readFromStream
 * groups consecutive lines sharing the current index into one bundle for that index's reference
 * matcher, with a feature vector, gain and match statistics for each item. The next bundle is read
 * ahead, so hasNext only checks it for null and next swaps in the following one. Each iterator()
 * call reopens the files with its own cursor.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.Iterator;
import java.util.List;

public class BundleStream implements Iterable<SMTMiraNBestTrain.Bundle> {
	
	String sFeatFile;
	String sBleuFile;
	String sTgtFile;
	List<BleuMatcher> lsRefs;
	Vocabulary<Feature> voc;
	/**
	 * Chooses the gain: -1, -2 and -3 pick a BleuScorer formula over the match statistics, a
	 * positive value reads that space-separated field of the score line, and anything else gives
	 * 0.
	 */
	int iBleuCol;
	public BundleStream(String sFeatFile, String sBleuFile, String sTgtFile, List<BleuMatcher> lsRefs, Vocabulary<Feature> voc, int iBleuCol) {
		this.sFeatFile = sFeatFile;
		this.sBleuFile = sBleuFile;
		this.sTgtFile = sTgtFile;
		this.lsRefs = lsRefs;
		this.voc = voc;
		this.iBleuCol = iBleuCol;
	}
	@Override
	public Iterator<SMTMiraNBestTrain.Bundle> iterator() {
		return new Iterator<SMTMiraNBestTrain.Bundle>() {
			final String[] rgsEmpty = {};
			BleuScorer scorer = new BleuScorer();
			// Largest gain in the bundle being built; negative infinity lets the first item always
			// replace it, and it is reset after each bundle.
			double dMaxBleu = Double.NEGATIVE_INFINITY;
			Iterator<String> featIt;
			Iterator<String> bleuIt;
			Iterator<String> tgtIt;
			String sLastFeat = null;
			String sLastBleu = null;
			String sLastTgt = null;
			int iCurIndex = 0;
			int iTotalLines = 0;
			int iNumEntries = 0;
			// streaming hasNext() test
			SMTMiraNBestTrain.Bundle m_bundle = null;
			{
				if (iBleuCol > 0) {
					System.err.println("You have selected an actual bleu column: #"+iBleuCol+", here's hoping it exists");
				} else if (iBleuCol == -1) {
					System.err.println("You have selected blue=-1, Percy Liang's interpolated BLEU1-4");
				} else if (iBleuCol == -2) {
					System.err.println("You have selected bleu=-2, Bleu+1 as in Lin and Och's ORANGE paper");
				} else if (iBleuCol == -3) {
					System.err.println("You have selected bleu=-3, May Bleu, or Funny Orange");
				} else {
					System.err.println("WARNING: bleu column "+iBleuCol+" has no semantics during bundle creation, hopefully you're handling it downstream?");
				}
				// One line per file is held in advance because the loop condition in
				// readFromStream consumes the first line of the next bundle before it sees the
				// index change.
				featIt = new FileEnum(sFeatFile).iterator();
				bleuIt = new FileEnum(sBleuFile).iterator();
				tgtIt = new FileEnum(sTgtFile, "UTF8").iterator();
				if (featIt.hasNext()) {
					sLastFeat = featIt.next(); 
				}
				if (bleuIt.hasNext()) {
					sLastBleu = bleuIt.next(); 
				}
				if (tgtIt.hasNext()) {
					sLastTgt = tgtIt.next(); 
				}
				m_bundle = readFromStream();
			}
			private SMTMiraNBestTrain.Bundle readFromStream() {
				if (iCurIndex >= lsRefs.size()) {
					assert (!featIt.hasNext());
					assert (!bleuIt.hasNext());
					assert (!tgtIt.hasNext());
					return null;
				}
				int iFeatIndex = Integer.parseInt(sLastFeat.split("\t")[0]);
				// The held line already went into the previous bundle, so the files are used up.
				if (iFeatIndex < iCurIndex) {
					return null;
				}
				if (iCurIndex != iFeatIndex) {
					System.err.println("Warning: missing index "+iCurIndex);
					iCurIndex = iFeatIndex;
				}
				SMTMiraNBestTrain.Bundle bundle = new SMTMiraNBestTrain.Bundle(iCurIndex, lsRefs.get(iCurIndex));
				do {
					String[] rgsFeats = sLastFeat.split("\t");
					String[] rgsBleus = sLastBleu.split(" ");
					String[] rgsTgts = sLastTgt.split("\t");
					assert rgsFeats[0].equals(rgsBleus[0]);
					assert rgsFeats[0].equals(rgsTgts[0]);
					assert rgsFeats[0].equals(Integer.toString(iCurIndex));
					HashRealFV fv = new HashRealFV();
					// Two tab fields mean sparse id:val pairs, so '0\t3:1.5 7:2' sets features 3
					// and 7; more fields are dense, so '0\t1.5\t-2' sets features 0 and 1. A
					// single bare value after the index lands in the sparse branch.
					if (rgsFeats.length == 2) {
						for (String sFeat : rgsFeats[1].split(" ")) {
							String[] rgsColon = sFeat.split(":");
							assert rgsColon.length == 2 : "Expected space separated feat:val pairs";
							fv.append(voc.lookup(Integer.parseInt(rgsColon[0])), Double.parseDouble(rgsColon[1]));
						}
					} else {
						for (int i = 1; i < rgsFeats.length; i++) {
							fv.append(voc.lookup(i - 1), Double.parseDouble(rgsFeats[i]));
						}
					}
					IFeatureVector ifv = new ArrayRealFV(fv, voc);
					int[] bleuStats = lsRefs.get(iCurIndex).match(
							rgsEmpty,
							TokUtils.whiteSpaceTokenize(
									rgsTgts[1]));
					assert (lsRefs.get(iCurIndex).shortestLen() == bundle.shortestLen());
					double dBleu = 0d;
					if (iBleuCol == -1) {
						dBleu = scorer.calcLiangBleu(bleuStats, bundle.reflen(bleuStats[0]));
					} else if (iBleuCol == -2) {
						dBleu = scorer.calcBleuPlusOne(bleuStats, bundle.reflen(bleuStats[0]), false);
					} else if (iBleuCol == -3) {
						dBleu = scorer.calcMayBleu(bleuStats, bundle.reflen(bleuStats[0]));
					} else if (iBleuCol > 0) {
						// Field 0 is the index, so with the line '3 0.25 0.4' and iBleuCol 2 the
						// gain is 0.4.
						dBleu = Double.parseDouble(rgsBleus[iBleuCol]);
					} else {
						// bleu not available, return 0
						dBleu = 0d;
					}
					if (dBleu > dMaxBleu) {
						dMaxBleu = dBleu;
					}
					bundle.addItem(ifv, dBleu, bleuStats, rgsTgts[1]);
				} while (
						featIt.hasNext() 
						&& bleuIt.hasNext()
						&& tgtIt.hasNext()
						&& !(sLastFeat = featIt.next()).isEmpty()
						&& !(sLastBleu = bleuIt.next()).isEmpty()
						&& !(sLastTgt = tgtIt.next()).isEmpty()
						&& sLastFeat.startsWith(Integer.toString(iCurIndex))
						&& sLastBleu.startsWith(Integer.toString(iCurIndex))
						&& sLastTgt.startsWith(Integer.toString(iCurIndex))
						);
				// The loop stopped at the end of a file, on an empty line, or on lines no longer
				// starting with the current index; in that last case the held lines open the next
				// bundle.
				iCurIndex++;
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
