/*
 * Builds sparse feature vectors for a semi-Markov tagger that labels whole token spans [iStart,
 * iEnd] with an Operation. extractEmFeats makes the span's emission vector from four sources:
 * span-independent features, per-token base features conjoined with the target, begin and end
 * features, and whole-span context features switched by the bits of m_iConMask. extractTransFeats
 * pairs the history n-gram with the target, and getScoreCache hands this extractor to
 * PhraseTagScoreCache. If determineValid is called first, it fills vocabularies, and
 * extractSingleWordBase then maps unseen words and tags to ":nil:".
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Between calls it keeps only its configuration and the vocabularies built by determineValid, with
 * no per-input state.
 */
public class SemiMarkovFeatureExtractor implements ITagFeatureExtractor, Serializable {
	private static final long serialVersionUID = 1L;

	static Set<String> m_preps = new HashSet<String>(
			Arrays.asList(new String[] { "in", "with", "of", "to", "on","at" }));
	static List<Pattern> m_abbrevs = Arrays.asList(new Pattern[] {
			Pattern.compile("^[B-HJ-Z]$"),
			Pattern.compile("^[A-Z][A-Z]$"),
			Pattern.compile("^[A-Z][A-Z][A-Z]$"),
			Pattern.compile("^[A-Z][A-Z][A-Z][A-Z]$"),
	});

	/**
	 * Returned by order(), the tagger's history length.
	 */
	int m_iOrder;
	/**
	 * Cap on the span length written into the extra size-marked operation; 0 turns that operation
	 * off.
	 */
	int m_iAppendSizeMax;
	// -1: no context features
	// 1: aux spans overlapping, containing or matching the segment
	// 2: bag of words before/after spans
	// 4: context label seqence for each span
	// 8: has an unbalanced bracket
	// 16: concat of components
	// 32: preposition counts
	// 64: func word pattern
	// 128: func word bi-grams
	// 256: aux tag pairs
	int m_iConMask;
	FeatureFactory m_ff;
	/**
	 * Null means no vocabulary filtering; once set, words with no count here become ":nil:".
	 */
	Counter<String> m_valid = null;
	/**
	 * One counter per aux tag stream, indexed like input.getAuxArray(i).
	 */
	List<Counter<String>> m_valid_aux = null;

	/**
	 * Counts every word, and every tag of each aux stream, over the training derivations, then
	 * prunes each counter with iMinFreq and reports the pruned and remaining sizes on stderr.
	 */
	public void determineValid(Iterable<Derivation> lTrain, int iMinFreq) {
		m_valid = new Counter<String>();
		for (Derivation d : lTrain) {
			for (String sWord : d.input().inSeq()) {
				m_valid.increment(sWord);
			}
			for (int i = 0; i < d.input().numAux(); i++) {
				// Made only when some derivation has aux streams, and grown when a derivation has
				// more streams than seen so far.
				if (m_valid_aux == null)
					m_valid_aux = new ArrayList<Counter<String>>();
				if (m_valid_aux.size() <= i)
					m_valid_aux.add(new Counter<String>());

				for (String sAux : d.input().getAuxTags().get(i))
					m_valid_aux.get(i).increment(sAux);
			}
		}
		// The counts left after pruning form the vocabulary that extractSingleWordBase checks.
		int iPruned = m_valid.pruneByFreq(iMinFreq);
		System.err.printf("Words: pruned %s, left %s%n", iPruned, m_valid
				.keySet().size());
		if (m_valid_aux != null) {
			int iAux = 0;
			for (Counter<String> c : m_valid_aux) {
				iPruned = c.pruneByFreq(iMinFreq);
				System.err.printf("Aux %s: pruned %s, left %s%n", iAux,
						iPruned, c.keySet().size());
				iAux++;
			}
		}
	}

	public SemiMarkovFeatureExtractor(int iOrder, int iAppendSizeMax,
			int iConMask, FeatureFactory ff) {
		m_iOrder = iOrder;
		m_iAppendSizeMax = iAppendSizeMax;
		m_iConMask = iConMask;
		m_ff = ff;
	}

	/**
	 * Context features stay on with mask 0, because only -1 turns them off, but no bit-specific
	 * span feature fires.
	 */
	public SemiMarkovFeatureExtractor(int iOrder, FeatureFactory ff) {
		m_iOrder = iOrder;
		m_iAppendSizeMax = 0;
		m_iConMask = 0;
		m_ff = ff;
	}

	public int appendSizeMax() {
		return m_iAppendSizeMax;
	}

	/**
	 * The operation, and for a phrasal one a second operation whose target carries the span
	 * length, capped at m_iAppendSizeMax. For example, a 5-token span with a cap of 3 gives
	 * "con_3", and a 2-token span gives "con_2". A cap of 0 adds none.
	 */
	public List<Operation> withSizeOp(int iStart, int iEnd, Operation op) {
		if (m_iAppendSizeMax > 0 && op.isPhrasal()) {
			Integer iSize = Math.min(iEnd - iStart + 1, m_iAppendSizeMax);
			return Arrays.asList(new Operation[] { op,
					new Operation(op.src(), "con_" + iSize.toString(), op.isPhrasal()) });
		}
		return Arrays.asList(new Operation[] { op });
	}

	@Override
	public String eos() {
		return "%EOS%";
	}

	@Override
	public int order() {
		return m_iOrder;
	}

	/**
	 * Any position outside the sentence maps to the same "%EOS%" that eos() returns. For example,
	 * at index 0 both Wi-1 and Wi-2 read "%EOS%".
	 */
	private String getSrc(int i, String[] rgsSrc) {
		if (i < 0)
			return "%EOS%";
		if (i >= rgsSrc.length)
			return "%EOS%";
		return rgsSrc[i];
	}

	/**
	 * The cached base path is not supported; callers must use the four-argument extractEmFeats.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public HashRealFV extractEmBase(Input input, int iStart, int iEnd) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IFeatureVector extractEmFeats(Input input, int iStart, int iEnd,
			Operation opIn) {
		HashRealFV fv = new HashRealFV();
		// A no-op operation has no emission features at all.
		if (opIn.isNoOp())
			return fv;

		// Every feature below is produced once per operation, the size-marked copy included.
		List<Operation> ops = withSizeOp(iStart, iEnd, opIn);

		// NB: start/end context features
		for (Operation op : ops) {
			fv.append(extractConFreeFeats(input, op));
			// In a one-token span the same token gets both start and end features.
			for (int i = iStart; i <= iEnd; i++) {
				IFeatureVector fvBase = extractSingleWordBase(input, i);
				fv.append(appendTgt(fvBase, op));
				if (i == iStart)
					fv.append(extractStartFeats(fvBase, input, iStart, op));
				if (i == iEnd)
					fv.append(extractEndFeats(fvBase, input, iEnd, op));
			}
			fv.append(extractCompleteConFeats(input, iStart, iEnd, op));
		}

		return fv;
	}

	@Override
	public IFeatureVector extractTransFeats(Input input, int iStart, int iEnd,
			Operation op, Context con) {

		HashRealFV fv = new HashRealFV();

		// NB: all history gets same features.
		if (con.ngramLen() > 0) {
			// Each offset gives a different join of the history from TokUtils.appendTokens, so a
			// history of length 2 yields two TRN features, each paired with the target.
			for (int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++) {
				String sCon = TokUtils.appendTokens(con.ngram(), "~", iOffSet);
				fv.append(m_ff.build(new String[] { "TRN", sCon, op.tgt() }));
			}
		}

		// Runs after the TRN features are added, and its result goes into the same vector.
		for (String sDom : input.domains())
			fv.append(fv.appendToAll(sDom, m_ff));

		return fv;
	}

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeightVector weights) {
		return new PhraseTagScoreCache(input, this, weights);
	}

	public IFeatureVector extractConFreeFeats(Input input, Operation op) {
		HashRealFV fv = new HashRealFV();
		if (op.isNoOp())
			return fv;

		// The bare target feature is always present for a non-no-op operation.
		fv.append(m_ff.build("TRN", op.tgt()));

		if (m_iConMask != -1) {
			// section header
			if (!input.isHeader() && !input.header().isEmpty())
				for (String sWord : input.header().subList(0,
						input.header().size() - 1))
					fv.append(m_ff.build(new String[] { "HEAD_WD", sWord,
							op.tgt() }));

			for (String sFeat : input.getSentFeats())
				fv.append(m_ff.build(new String[] { "SNT", sFeat, op.tgt() }));
		}

		// domains
		for (String sDom : input.domains())
			fv.append(fv.appendToAll(sDom, m_ff));

		return fv;
	}

	public IFeatureVector extractSingleWordBase(Input input, int iIndex) {
		HashRealFV fv = new HashRealFV();

		// basic word features
		String[] rgsSrc = input.inSeqArray();
		// Words are replaced in this array before any feature reads it, so window and
		// prefix/suffix features also see ":nil:". A rare word thus gives prefixes ":", ":n",
		// ":ni", ":nil".
		if (m_valid != null)
			for (int i = 0; i < rgsSrc.length; i++) {
				if (!m_valid.hasCountFor(rgsSrc[i]))
					rgsSrc[i] = ":nil:";
			}
		fv.append(m_ff.build("Wi", getSrc(iIndex, rgsSrc)));

		// With mask -1 the vector holds only the Wi feature.
		if (m_iConMask != -1) {
			fv.append(m_ff.build("Wi-2", getSrc(iIndex - 2, rgsSrc)));
			fv.append(m_ff.build("Wi-1", getSrc(iIndex - 1, rgsSrc)));
			fv.append(m_ff.build("Wi+1", getSrc(iIndex + 1, rgsSrc)));
			fv.append(m_ff.build("Wi+2", getSrc(iIndex + 2, rgsSrc)));

			for (int i = 0; i < input.numAux(); i++) {
				// basic features for each tag stream
				String[] rgsSrcTags = input.getAuxArray(i);
				// The loop runs to the word count, so each aux array must be at least as long as
				// the sentence. m_valid_aux must also hold a counter for stream i.
				if (m_valid_aux != null)
					for (int j = 0; j < rgsSrc.length; j++) {
						if (!m_valid_aux.get(i).hasCountFor(rgsSrcTags[j]))
							rgsSrcTags[j] = ":nil:";
					}
				// The stream index goes into every key, so equal tags from different streams give
				// different features.
				String sAuxNum = Integer.toString(i);
				fv.append(m_ff.build("Ti~" + sAuxNum,
						getSrc(iIndex, rgsSrcTags)));
				fv.append(m_ff.build("Ti-2~" + sAuxNum,
						getSrc(iIndex - 2, rgsSrcTags)));
				fv.append(m_ff.build("Ti-1~" + sAuxNum,
						getSrc(iIndex - 1, rgsSrcTags)));
				fv.append(m_ff.build("Ti+1~" + sAuxNum,
						getSrc(iIndex + 1, rgsSrcTags)));
				fv.append(m_ff.build("Ti+2~" + sAuxNum,
						getSrc(iIndex + 2, rgsSrcTags)));

				// Tag pairs 
				if ((m_iConMask & 256) > 0 && i < input.numAux() - 1) {
					fv.append(m_ff.build(new String[] { "Ti~Ti+1~" + sAuxNum, getSrc(iIndex, rgsSrcTags),
						getSrc(iIndex+1, rgsSrcTags)}));
					fv.append(m_ff.build(new String[] { "Ti-1~Ti~" + sAuxNum, getSrc(iIndex-1, rgsSrcTags),
							getSrc(iIndex, rgsSrcTags)}));
				}
			}

			// aux tokenizer features
			for (int i = -1; i <= 1; i++) {
				String sKey = "TK" + i;
				if (iIndex + i < 0 || iIndex + i >= input.length())
					continue;

				for (String sFeat : input.getAuxTokFeats().get(iIndex + i))
					fv.append(m_ff.build(sKey, sFeat));
			}

			// sub-word substrings
			for (int iMod = 0; iMod <= 0; iMod++) {
				int iPos = iIndex + iMod;
				if (iPos < 0 || iPos >= rgsSrc.length)
					continue;

				String sSrc = rgsSrc[iPos];
				int iLen = sSrc.length();
				String sPre = "PRE_" + Integer.toString(iMod);
				String sSuf = "SUF_" + Integer.toString(iMod);
				// Affixes of length 1 to 4, limited by word length. "cold" gives PRE_0 c, co, col,
				// cold and SUF_0 d, ld, old, cold, and a two-letter word gives only lengths 1 and
				// 2.
				for (int iPref = 1; iPref <= 4; iPref++) {
					if (sSrc.length() >= iPref) {
						fv.append(m_ff.build(sPre, sSrc.substring(0, iPref)));
						fv.append(m_ff.build(sSuf,
								sSrc.substring(iLen - iPref, iLen)));
					}
				}
			}

			// domains
			for (String sDom : input.domains())
				fv.append(fv.appendToAll(sDom, m_ff));

			return fv;
		}

		return fv;
	}

	/**
	 * Builds each base feature paired with the target feature and keeps the base feature's value.
	 */
	public IFeatureVector appendTgt(IFeatureVector fvBase, Operation op) {
		HashRealFV fv = new HashRealFV();
		Feature fTgt = m_ff.build(op.tgt());
		for (Pair<Feature, Double> pfd : fvBase.vals())
			fv.append(m_ff.build(pfd.fst, fTgt), pfd.snd);
		return fv;
	}

	/**
	 * Joins the base feature's string, a position label and the target. Base values are not passed
	 * on.
	 */
	public HashRealFV appendTgt(IFeatureVector fvBase, Operation op,
			String sLabel) {
		HashRealFV fv = new HashRealFV();
		for (Pair<Feature, Double> pfd : fvBase.vals())
			fv.append(m_ff.build(new String[] { pfd.fst.toString(), sLabel,
					op.tgt() }));
		return fv;
	}

	public HashRealFV extractStartFeats(IFeatureVector fvBase, Input input,
			int iStart, Operation op) {
		HashRealFV fv = new HashRealFV();

		// Targets starting with "O_" get no BEGIN copies.
		if (!op.tgt().startsWith("O_"))
			fv.append(appendTgt(fvBase, op, "BEGIN"));

		// NTRIGGER_L
		if (input.getAuxSpans().size() > 2 && iStart > 0) {
			SpanLabel<String> sl = input.getAuxSpans().get(2).get(iStart - 1);
			if (sl != null && sl.right() == iStart - 1)
				fv.append(m_ff.build(new String[] { "NTRIG_L", sl.label(),
						op.tgt() }));
		}

		return fv;
	}

	public HashRealFV extractEndFeats(IFeatureVector fvBase, Input input,
			int iEnd, Operation op) {
		HashRealFV fv = new HashRealFV();

		// Targets starting with "O_" get no END copies.
		if (!op.tgt().startsWith("O_"))
			fv.append(appendTgt(fvBase, op, "END"));

		// NTRIGGER_R
		if (input.getAuxSpans().size() > 2 && iEnd < input.length() - 1) {
			SpanLabel<String> sl = input.getAuxSpans().get(2).get(iEnd + 1);
			if (sl != null && sl.left() == iEnd + 1)
				fv.append(m_ff.build(new String[] { "NTRIG_R", sl.label(),
						op.tgt() }));
		}

		return fv;
	}

	public HashRealFV extractCompleteConFeats(Input input, int iStart,
			int iEnd, Operation op) {
		HashRealFV fv = new HashRealFV();
		List<String> lConSeq;

		if (m_iConMask > -1) {
			int iAux = 0;
			// Each list is indexed by token position, and a non-null entry is a span whose left
			// and right bounds are checked against the segment.
			for (List<SpanLabel<String>> lSpans : input.getAuxSpans()) {
				String sAuxNum = Integer.toString(iAux++);
				// iAux has already been incremented, so span streams 0 and 1 give span features.
				if (iAux <= 2) {
					// Each relation below gives two features, one with the span label and one also
					// with the span text, spaces turned into underscores. A span can fire several:
					// for segment 3..5, a span 3..5 gives CONTAINS, MATCHES, BEGINS and ENDS.
					if ((m_iConMask & 1) > 0 || (m_iConMask & 2) > 0) { // 1,2 => auxspans
						for (int iCur = iStart; iCur <= iEnd;) {
							SpanLabel<String> sl = lSpans.get(iCur);
	
							if (sl != null) {
								if (sl.left() < iStart) {
									if ((m_iConMask & 1) > 0) {
										fv.append(m_ff.build(new String[] { "AUX_OVER_LEFT", sAuxNum, sl.label(),
												op.tgt() }));
										fv.append(m_ff.build(new String[] { "AUX_OVER_LEFT", sAuxNum, sl.label(),
												sl.src().replace(' ', '_'), op.tgt() }));
									}
									if ((m_iConMask & 2) > 0) {
										// Bit 2 adds each word of the span that lies left of the
										// segment. A span 2..4 over segment 3..5 adds the word at
										// position 2.
										for (int i = sl.left(); i < iStart; i++) {
											fv.append(m_ff.build(new String[] { "AUX_OLEFT_WD", sAuxNum, sl.label(),
													input.inSeq().get(i), op.tgt() }));
										}
									}
								}
								if (sl.right() > iEnd) {
									if ((m_iConMask & 1) > 0) {
										fv.append(m_ff.build(new String[] { "AUX_OVER_RIGHT", sAuxNum, sl.label(),
												op.tgt() }));
										fv.append(m_ff.build(new String[] { "AUX_OVER_RIGHT", sAuxNum, sl.label(),
												sl.src().replace(' ', '_'), op.tgt() }));
									}
									if ((m_iConMask & 2) > 0) {
										for (int i = iEnd + 1; i <= sl.right(); i++) {
											fv.append(m_ff.build(new String[] { "AUX_ORIGHT_WD", sAuxNum, sl.label(),
													input.inSeq().get(i), op.tgt() }));
										}
									}
								}
								if (sl.left() >= iStart && sl.right() <= iEnd) {
									if ((m_iConMask & 1) > 0) {
										fv.append(m_ff.build(new String[] { "AUX_CONTAINS", sAuxNum, sl.label(),
												op.tgt() }));
										fv.append(m_ff.build(new String[] { "AUX_CONTAINS", sAuxNum, sl.label(),
												sl.src().replace(' ', '_'), op.tgt() }));
									}
								}
								if (sl.left() == iStart && sl.right() == iEnd) { // EXACTLY MATCHES
									if ((m_iConMask & 1) > 0) {
										fv.append(m_ff.build(new String[] { "AUX_MATCHES", sAuxNum, sl.label(),
												op.tgt() }));
										fv.append(m_ff.build(new String[] { "AUX_MATCHES", sAuxNum, sl.label(),
												sl.src().replace(' ', '_'), op.tgt() }));
									}
								}
								if (sl.left() == iStart && sl.right() <= iEnd) {
									if ((m_iConMask & 1) > 0) {
										fv.append(m_ff.build(new String[] { "AUX_BEGINS", sAuxNum, sl.label(),
												op.tgt() }));
										fv.append(m_ff.build(new String[] { "AUX_BEGINS", sAuxNum, sl.label(),
												sl.src().replace(' ', '_'), op.tgt() }));
									}
								}
								if (sl.left() >= iStart && sl.right() == iEnd) {
									if ((m_iConMask & 1) > 0) {
										fv.append(m_ff.build(new String[] { "AUX_ENDS", sAuxNum, sl.label(),
												op.tgt() }));
										fv.append(m_ff.build(new String[] { "AUX_ENDS", sAuxNum, sl.label(),
												sl.src().replace(' ', '_'), op.tgt() }));
									}
								}
								// Jumping past the span's right end counts each span once. A span
								// running past iEnd ends the walk.
								iCur = sl.right() + 1;
							} else
								iCur++;
						}
					}
					// Lists, in order, the labels of spans lying wholly inside the segment. Spans
					// crossing an edge are skipped over but not listed. For segment 0..4 with
					// spans A at 0..1 and B at 3..4, the sequence is "A_B".
					if ((m_iConMask & 4) > 0) { // con label seq
						int iCur = iStart;
						lConSeq = new ArrayList<String>();
						while (iCur <= iEnd) {
							SpanLabel<String> sl = lSpans.get(iCur);
	
							if (sl != null) {
								if (sl.left() >= iStart && sl.right() <= iEnd)
									lConSeq.add(sl.label());
								iCur = sl.right() + 1;
							} else
								iCur++;
						}
						fv.append(m_ff.build(new String[] { "CONSEQ", sAuxNum, TokUtils.appendTokens(lConSeq, "_"),
								op.tgt() }));
	
					}
				}
			}

			// 8: unballance open paren
			if ((m_iConMask & 8) > 0) {
				// Only multi-token spans are checked.
				if (iEnd - iStart > 0) {
					int iSeen = 0;
					for (String sTok : input.inSeq().subList(iStart, iEnd + 1)) {
						if (sTok.equals("("))
							iSeen++;
						if (sTok.equals(")")) {
							// A ")" before any "(" stops the scan with a negative count, so ") ("
							// fires at the first token. "( a" ends at 1 and fires, and "( )" ends
							// at 0 and does not.
							if (--iSeen < 0)
								break;
						}
					}
					if (iSeen != 0) {
						fv.append(m_ff.build("BAD_BRACKETS"));
						fv.append(m_ff.build("BAD_BRACKETS", op.tgt()));
					}
				}
			}
	
			// 16: concat components
			if ((m_iConMask & 16) > 0) {
				// Gives the span's words joined by "_", and the matching tag run from each aux
				// stream, for non-"O_" targets only.
				if (!op.tgt().startsWith("O_")) {
					fv.append(m_ff.build(new String[] { "CON_COMP",
							TokUtils.appendTokens(input.inSeq().subList(iStart,
									iEnd + 1), "_"), op.tgt() }));
					int jAux = 0;
					for (List<String> lsAuxToks : input.getAuxTags()) {
						String sAuxNum = Integer.toString(jAux++);
						fv.append(m_ff.build(new String[] { "CON_COMP_AUX", sAuxNum,
								TokUtils.appendTokens(lsAuxToks.subList(iStart,
										iEnd + 1), "_"), op.tgt() }));
					}
				}
			}
	
			// 32: prep counts
			if ((m_iConMask & 32) > 0) {
				// Applies to spans of four or more tokens. Only interior tokens are counted, with
				// exact lowercase match. For "pain in the left arm", the interior "in the left"
				// gives PRP_CNT 1.
				if (iEnd - iStart > 2) {
					int iPrepCount = 0;
					fv.append(m_ff.build(new String[] { "PRP_CNT_ELLIGIBLE",
							op.tgt() }));
					for (String sTok : input.inSeq().subList(iStart + 1, iEnd)) {
						if (m_preps.contains(sTok))
							iPrepCount++;
					}
					fv.append(m_ff.build(new String[] { "PRP_CNT",
							Integer.toString(iPrepCount), op.tgt() }));
				}
			}
	
			//64: pattern of func words
			//128: pairs of func words
			if (((m_iConMask & 64) > 0 || (m_iConMask & 128) > 0) && op.isPhrasal()) {
				List<String> funcWords      = new ArrayList<String>();
				List<String> funcWordsPlusSep = new ArrayList<String>();
	
				// Each run of non-common words adds one "<>", starting with a leading run. For
				// "pain in left arm" with only "in" common, funcWords is [in] and funcWordsPlusSep
				// is [<>, in, <>].
				boolean addWd = true;
				for (String sTok : input.inSeq().subList(iStart, iEnd + 1)) {
					if (SemiMarkovConceptBridge.commonWords().contains(sTok)) {
						funcWords.add(sTok);
						funcWordsPlusSep.add(sTok);
						addWd = true;
					}
					else {
						if (addWd) 
							funcWordsPlusSep.add("<>");
						addWd = false;
					}
				}
	
				if ((m_iConMask & 64) > 0) { // 64: func words only
					fv.append(m_ff.build(new String[] { "FPAT",
							TokUtils.appendTokens(funcWords, "_"), op.tgt() }));
					fv.append(m_ff.build(new String[] { "FPAT+",
							TokUtils.appendTokens(funcWordsPlusSep, "_"), op.tgt() }));
				}
			
				if ((m_iConMask & 128) > 0) { // 128: func word pairs only
					// The end marker makes the last word form a closing pair.
					funcWordsPlusSep.add("%EOS%");
				
				    String[] rgsBigrams = new String[]{"%EOS%", "%EOS%"};
					for (String w : funcWordsPlusSep) {
						// rgsBigrams[0] is the current word and [1] the one before it. For [<>,
						// in, <>, %EOS%] the FBI pairs are (<>,%EOS%), (in,<>), (<>,in),
						// (%EOS%,<>).
						rgsBigrams[1] = rgsBigrams[0];
						rgsBigrams[0] = w;
						fv.append(m_ff.build(new String[] { "FBI", rgsBigrams[0], rgsBigrams[1], op.tgt() }));
					}
				}
			}
			
			// domains
			for (String sDom : input.domains())
				fv.append(fv.appendToAll(sDom, m_ff));
	
			return fv;
		}

		// Reached only for a mask below -1, and gives an empty vector.
		return fv;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public IFeatureVector makeEmpty() {
		return new HashRealFV();
	}

	@Override
	public String toString() {
		return "SemiMarkovFeatureExtractor";
	}

}
