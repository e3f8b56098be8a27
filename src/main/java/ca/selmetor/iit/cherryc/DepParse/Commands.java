/*
 * Static command-line utilities that convert between treebank, word_tag, CoNLL, Malt and MST-style
 * files, gather corpus statistics, and run training and evaluation for dependency parsers,
 * split-head grammars and beam-search taggers. Each method stands alone. It reads its input
 * through FileEnum or DepTree.ReadFromMST and writes results to standard output, and most methods
 * send progress, warnings and accuracy to standard error. When a method takes two or three inputs,
 * PairEnum walks them in step, so those files must line up line by line or tree by tree. There are
 * no fields, and the only call between commands is FlattenBllip running Treebank2SingleLine into a
 * temporary file and reading it back.
 */
package ca.selmetor.iit.cherryc.DepParse;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.FeatHashFF;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Learn.PerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.TradFF;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.iit.cherryc.Common.Parser.IDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.PairFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Parser.ProjDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.GramSkel;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.Grammar;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.GrammarProdScorer;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.HGConverter;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.IProdScorer;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.InOutSummary;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.Parser;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.SplitInsideOutside;
import ca.selmetor.iit.cherryc.Common.Parser.SHCFG.SplitProd;
import ca.selmetor.iit.cherryc.Common.Parser.SOProjDepParser;
import ca.selmetor.iit.cherryc.Common.Parser.Sentence;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Terminal;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Tree;
import ca.selmetor.iit.cherryc.Common.Parser.TripleFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Parser.VineCalculator;
import ca.selmetor.iit.cherryc.Common.Tagger.AccEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.PassAggressTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PerceptronTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PosTagExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.SparseDataTagDict;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/*
 * Collection of disparate commands for preprocessing data and testing the parsers
 */

public class Commands {

	/*
	 * Takes a treebank file and replaces multi-line trees by one-line trees,
	 * each rooted in a TOP node.
	 */
	public static void Treebank2SingleLine(String sFileIn, String sFileOut) {
		// The writer is declared before the try so the finally block can close it; it stays null
		// if FileWriter fails to open the output, which is why the close is guarded.
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileOut));
			// iDeep counts the open brackets of the tree being built, and a tree is flushed as one
			// line when the count returns to zero. bSkippedSpace holds a pending run of
			// whitespace, so any run collapses to at most one space.
			int iDeep = 0;
			boolean bSkippedSpace = false;
			StringBuffer sb = new StringBuffer();
			for(String sLine : new FileEnum(sFileIn)) {
				for(char c : sLine.toCharArray()) {
					if(Character.isWhitespace(c))
						bSkippedSpace = true;
					else {
						// The pending space is written only once a non-space character follows it,
						// so whitespace at the end of a tree is never written.
						if(bSkippedSpace) {
							// No space goes before a closing bracket, so "(NN dog )" comes out as
							// "(NN dog)".
							if(c != ')')
								sb.append(" ");
							bSkippedSpace = false;
						}
						sb.append(c);
						if(c == '(') {
							// The outermost bracket of each tree gets TOP written right after it.
							// For example, "( (S ...) )" becomes "(TOP (S ...))": the '(' is
							// appended, TOP is added at depth 0, and the pending space then
							// separates it from "(S".
							if(iDeep == 0)
								sb.append("TOP");
							iDeep++;
						}
						if(c == ')') {
							// An unmatched ')' at depth zero is reported but still appended.
							// Because the depth is then zero, the buffer is flushed on this same
							// character.
							if(iDeep > 0)
								iDeep--;
							else
								System.err.println("Mismatching brackets in tree");
							// A return to depth zero ends one tree. Text after the last balanced
							// tree stays in the buffer and is never written.
							if(iDeep == 0) {
								pw.println(sb.toString());
								sb = new StringBuffer();
							}
						}
					}
				}
			}
		} catch(IOException e) {
			// An IOException is only printed, so the method returns normally after writing
			// whatever lines it got to.
			e.printStackTrace();
		}finally {
			if(pw != null)
				pw.close();
		}
	}

	/*
	 * Take a treebank one line per tree, and print the sentences, one per line
	 */
	public static void Tree2Snt(String sFileIn) {
		// Each input line must hold one whole bracketed tree, as Treebank2SingleLine writes them.
		for(String sLine : new FileEnum(sFileIn)) {
			Tree t = new Tree(sLine);
			// bFirst puts single spaces between words, with none before the first.
			boolean bFirst = true;
			for(Terminal term : t.terminals()) {
				if(bFirst) bFirst = false;
				else System.out.print(" ");
				System.out.print(term.lex());
			}
			System.out.println();
		}
	}

	/*
	 * Take a treebank one line per tree, and print a tagged training set, one per line
	 */
	public static void Tree2PosTrain(String sFileIn) {
		// Same walk over terminals as Tree2Snt, but each token is written as word_tag, e.g.
		// "dog_NN".
		for(String sLine : new FileEnum(sFileIn)) {
			Tree t = new Tree(sLine);
			boolean bFirst = true;
			for(Terminal term : t.terminals()) {
				if(bFirst) bFirst = false;
				else System.out.print(" ");
				System.out.format("%s_%s", term.lex(), term.label());
			}
			System.out.println();
		}
	}

	/*
	 * Sanity check for tagger accuracy
	 */
	public static void CheckTaggerAccuracy(String sGoldFile, String sRespFile) {
		int iTried = 0;
		int iRight = 0;
		// PairEnum pairs line n of the gold file with line n of the response file.
		for(Pair<String, String> pss : new PairEnum<String, String>(new FileEnum(sGoldFile), new FileEnum(sRespFile))) {
			String sGold = pss.fst;
			String sResp = pss.snd;
			// Tokens are compared as whole strings, so with word_tag tokens both the word and the
			// tag must match for a token to count as right.
			String [] sGoldToks = sGold.split(" ");
			String [] sRespToks = sResp.split(" ");
			assert sGoldToks.length == sRespToks.length;
			for(Pair<String, String> pww : new PairEnum<String, String>(Arrays.asList(sGoldToks), Arrays.asList(sRespToks))) {
				if(pww.fst.equals(pww.snd))
					iRight++;
				iTried++;
			}
		}
		// The result is a percentage, e.g. 95 right of 100 gives 95.0. With no tokens at all,
		// 0.0/0 prints NaN.
		System.out.format("Tagging accuracy %s/%s=%s%n", iRight, iTried, 100.0 * iRight / iTried);
	}

	/*
	 * Takes a file in CoNLL format and replaces POS tags by tags in a second file.  Used to prepare files
	 * for testing parser with external POS tagger
	 */
	public static void ReplaceDepTags(String sDepFile, String sTagFile) {
		// The CoNLL file is advanced by hand, one line per tagged token, so the two files stay
		// aligned word by word rather than sentence by sentence.
		Iterator<String> itDep = new FileEnum(sDepFile).iterator();
		int iTried = 0;
		int iRight = 0;
		for(String sLine : new FileEnum(sTagFile)) {
			for(String sWord : sLine.split(" ")) {
				// Part 0 is taken as the word and part 1 as the new tag. Any further
				// underscore-separated parts are ignored.
				String []rgsParts = sWord.split("_");
				String sLex = rgsParts[0];
				String sPos = rgsParts[1];
				String sDepLine = itDep.next();
				// Blank CoNLL lines are sentence breaks. They are echoed before the next token so
				// the output keeps its sentence boundaries. A blank line after the last token is
				// never read, so it is not echoed.
				while(sDepLine.isEmpty()) {
					System.out.println();
					sDepLine = itDep.next();
				}
				String[] rgsDepParts = sDepLine.split("\t");
				// The assertion allows the word to differ from the CoNLL form when it is written
				// as -X-, e.g. "-LRB-". It is only checked when assertions are enabled.
				assert rgsDepParts[1].equals(sLex) || sLex.startsWith("-") && sLex.endsWith("-");
				iTried++;
				// The fourth CoNLL column holds the tag being replaced. Each mismatch is printed
				// as old vs new before the overwrite.
				if(rgsDepParts[3].equals(sPos))
					iRight++;
				else {
					System.err.format("%s vs %s%n", rgsDepParts[3], sPos);
				}
				rgsDepParts[3] = sPos;
				boolean bFirst = true;
				// Exactly the first ten columns are written back, joined by tabs, with the fourth
				// now holding the new tag.
				for(int j = 0; j < 10; j++) {
					if(bFirst) bFirst = false;
					else System.out.print("\t");
					System.out.print(rgsDepParts[j]);
				}
				System.out.println();
			}
		}
		// The accuracy compares the file's original tags with the supplied ones, so it measures
		// agreement between the two taggings.
		System.err.format("Tagging accuracy %s/%s=%s%n", iRight, iTried, 100.0 * iRight / iTried);
	}

	/*
	 * Takes a tag file, splits words at escaped slashes into separate tokens joined by a
	 * slash token, and maps bracket tags to parentheses
	 */
	public static void FixTagFileTokenization(String sFileIn) {
		// The pattern matches an escaped slash "\/" followed, in the same token, by at least one
		// character that is neither a digit nor a space before an underscore. "and\/or_CC" matches
		// through the "o" of "or". "1\/2_CD" does not, because only "2" lies between the slash and
		// "_".
		Pattern p = Pattern.compile("\\\\/[^ ]*[^0-9 ][^ ]*_");
		for(String sLine : new FileEnum(sFileIn)) {
			boolean bFirst = true;
			for(String sTok : sLine.split(" ")) {
				if(bFirst) bFirst = false;
				else System.out.print(" ");
				String []rgsParts = sTok.split("_");
				String sWord = rgsParts[0];
				String sTag = rgsParts[1];
				// Bracket tags -LRB-/-LCB- become "(" and -RRB-/-RCB- become ")". This is done
				// before the split, so split pieces carry the mapped tag.
				if(sTag.matches("-L[CR]B-"))
					sTag = "(";
				if(sTag.matches("-R[CR]B-"))
					sTag = ")";
				if(p.matcher(sTok).find()) {
					// The word is cut at each "\/" and the pieces are joined by an extra "/_CC"
					// token, each piece keeping the tag. For example, "and\/or_CC" becomes "and_CC
					// /_CC or_CC".
					String [] rgsSubWords = sWord.split("\\\\/");
					// Reusing bFirst for the pieces is harmless: it ends false, so the next outer
					// token still gets its separating space.
					bFirst = true;
					for(String sSubWord : rgsSubWords) {
						if(bFirst) bFirst = false;
						else System.out.print(" /_CC ");
						System.out.format("%s_%s", sSubWord, sTag);
					}
				}
				else {
					System.out.format("%s_%s", sWord, sTag);
				}
			}
			System.out.println();
		}
	}

	/*
	 * Takes a tag file and formats it in Malt Parser format
	 */
	public static void PosToPreMalt(String sFileIn) {
		for(String sLine : new FileEnum(sFileIn)) {
			for(String sWord : sLine.split(" ")) {
				String []rgsParts = sWord.split("_");
				// Each word_tag token becomes a "word<TAB>tag" line, and a blank line closes each
				// sentence.
				System.out.format("%s\t%s%n", rgsParts[0], rgsParts[1]);
			}
			System.out.println();
		}
	}

	/*
	 * Takes a Malt Parse output file and formats it in MST Parser format
	 */
	public static void Malt2MST(String sFileIn) {
		// These three parallel lists hold the current sentence's columns until a blank line ends
		// it.
		List<String> lsWords = new ArrayList<String>();
		List<String> lsPos = new ArrayList<String>();
		List<String> lsHeads = new ArrayList<String>();
		for(String sLine : new FileEnum(sFileIn)) {
			// A blank line flushes the sentence as three tab-joined rows (words, tags, heads) plus
			// a blank line. Tokens after the last blank line are never printed.
			if(sLine.isEmpty()) {
				System.out.println(TokUtils.appendTokens(lsWords, "\t"));
				System.out.println(TokUtils.appendTokens(lsPos, "\t"));
				System.out.println(TokUtils.appendTokens(lsHeads, "\t"));
				System.out.println();
				lsWords.clear();
				lsPos.clear();
				lsHeads.clear();
			}
			else {
				// Only the first three tab columns are kept, read as word, tag and head.
				String []rgsToks = sLine.split("\t");
				lsWords.add(rgsToks[0]);
				lsPos.add(rgsToks[1]);
				lsHeads.add(rgsToks[2]);
			}
		}
	}

	/*
	 * Counts the distances between heads and their dependents, and between all word pairs
	 */
	public static void TreeCounting(String sFileIn) {
		int iPosCnt = 0;
		int iAllCnt = 0;
		Counter<Integer> cPos = new Counter<Integer>();
		Counter<Integer> cAll = new Counter<Integer>();
		for(DepTree dt : DepTree.ReadFromMST(sFileIn)) {
			// Both loops start at position 1, so position 0 never takes part, either as head or as
			// dependent.
			for(int i = 1; i < dt.length(); i++) {
				for(int j = 1; j < dt.length(); j++) {
					if(j == i) continue;
					// cPos counts only arcs where i heads j, keyed by distance. cAll counts every
					// ordered pair, so a sentence of n words adds n(n-1) entries. For n=3 that is
					// four pairs at distance 1 and two at distance 2.
					if(i == dt.head(j)) {
						cPos.increment(Math.abs(j-i));
						iPosCnt++;
						// Arcs longer than 100 words are printed for inspection. The first field
						// is always true inside this branch.
						if(Math.abs(j - i) > 100) {
							System.out.format("%s\t%s\t%s\t%s%n", (i==dt.head(j)), i, j, dt.sentence().taggedSentence());
						}
					}
					cAll.increment(Math.abs(j-i));
					iAllCnt++;
				}
			}
		}
		System.out.format("%s\t%s%n", iPosCnt, iAllCnt);
		System.out.println();
		// The printed percentage is cumulative. For example, 50 arcs at distance 1 and 30 at
		// distance 2 out of 100 print 50.00 and then 80.00.
		int iCulm = 0;
		for(Integer i  : cPos.sortedKeySet()) {
			iCulm += cPos.count(i);
			System.out.format("%s\t%s\t%2.2f%n", i, cPos.count(i), 100.0 * iCulm / iPosCnt);
		}
		System.out.println();
		iCulm = 0;
		for(Integer i  : cAll.sortedKeySet()) {
			iCulm += cAll.count(i);
			System.out.format("%s\t%s\t%2.2f%n", i, cAll.count(i), 100.0 * iCulm / iAllCnt);
		}
	}

	/*
	 * Counts the number of tag-pair types and word-pair tokens
	 */
	public static void TokenCount(String sFileIn) {
		int iTokCnt = 0;
		Counter<String> cTypes = new Counter<String>();
		for(DepTree dt : DepTree.ReadFromMST(sFileIn)) {
			for(int i = 1; i < dt.length(); i++) {
				for(int j = 1; j < dt.length(); j++) {
					if(i == j) continue;
					// Pairs are ordered and position 0 is skipped, so "DT_NN" and "NN_DT" are
					// separate types.
					iTokCnt++;
					cTypes.increment(dt.sentence().tag(i) + "_" + dt.sentence().tag(j));
				}
			}
		}
		// The output is type count, token count and tokens per type. An empty input gives 0 types
		// and a NaN ratio.
		System.out.format("%s\t%s\t%s%n", cTypes.keySet().size(), iTokCnt, 1.0 * iTokCnt / cTypes.keySet().size());
	}

	/*
	 * Takes a file in MST format and prints it one tree per line, for filtering
	 */
	public static void MST2Line(String sFileIn) {
		// Each tree is printed on one line so line-based tools can filter the file.
		for(DepTree dt : DepTree.ReadFromMST(sFileIn)) {
			System.out.println(dt.printOneLine());
		}
	}

	/*
	 * Train the parser from training trees and test it on validation trees, saving the
	 * best trained model into a model file.
	 */
	public static void DepTrainTest(String sTrainFile, String sTrainFilt, String sDevFile, String sDevFilt, int iOrder, String sModelOut) {
		// Model selection and saving both happen inside DependencyParser.train. This method only
		// opens the four inputs and passes on the order and output path.
		DependencyParser dp = new DependencyParser();
		dp.train(
				DepTree.ReadFromMST(sTrainFile), new FileEnum(sTrainFilt), DepTree.ReadFromMST(sDevFile),  new FileEnum(sDevFilt),
				iOrder, sModelOut);
	}

	/*
	 * Take trees from a treefile by length and print them in MST format to stdout
	 */
	public static void SelectTrainingData(String sTrainFile, int iMaxLen) {
		boolean bFirst = true;
		for(DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
			// length() includes position 0, so length()-1 is the word count. With iMaxLen 40, a
			// 40-word tree is kept and a 41-word tree is dropped.
			if(tree.length() - 1 > iMaxLen)
				continue;
			// A blank line separates kept trees, with none before the first.
			if(bFirst) bFirst = false;
			else System.out.println();
			System.out.println(tree.printMST());
		}
	}

	/*
	 * For testing grammar extraction from the second order parser
	 */
	public static void TestFlatExtraction(String sTrainFile, String sDevFile) {
		// The null weight vector and extractor are fine here, because only the tree-to-CFG
		// conversion is used.
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		Grammar gram = new Grammar();
		for(DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
			// Each gold tree is turned into a second-order split-head CFG tree, then into a
			// hypergraph whose productions are added to the grammar.
			Tree cfg = dparser.convertDepTreeToSplitHeadCFG(tree);
			HyperGraph<CfgEI> hg = HyperGraph.from(cfg);
			gram.collectProds(hg);
		}
		// normalize runs once, after every training tree has been collected and before the grammar
		// scores anything.
		gram.normalize();

		int iTried = 0;
		int iRight = 0;

		// The same second-order skeleton must back both the parser and the scorer.
		GramSkel skeleton = GramSkel.secondOrder();
		Parser parser = new Parser(skeleton, new GrammarProdScorer(gram, skeleton));
		for(DepTree trGold : DepTree.ReadFromMST(sDevFile)) {
			DepTree trResp = parser.max_parse(trGold.sentence());
			// In the Point, fst is the number of matching heads and snd the number of heads tried.
			// The empty string is what LoadAndTestDep passes when no gold POS line is given.
			Point rsp = trGold.countMatchingHeads(trResp, "");
			iRight += rsp.fst;
			iTried += rsp.snd;
			// One dot per dev sentence shows progress.
			System.err.print(".");
		}

		// This is a fraction, not a percentage, e.g. 0.8500.
		double dAccuracy = 1.0 * iRight / iTried;
		System.err.format("%nAccuracy is %1.4f%n", dAccuracy);

	}

	/*
	 * Saves a flat grammar
	 */
	public static void SaveFlatGrammar(String sTrainFile, int iOrder, String sGramFile) {
		Grammar gram = new Grammar();
		// Order 1 converts with the first-order parser and flag false, order 2 with the
		// second-order parser. Any other order leaves the grammar empty but still saves it.
		if(iOrder == 1) {
			ProjDepParser dparser = new ProjDepParser(null, null);
			for(DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
				Tree cfg = dparser.convertDepTreeToSplitHeadCFG(tree, false);
				HyperGraph<CfgEI> hg = HyperGraph.from(cfg);
				gram.collectProds(hg);
			}
		}
		else if(iOrder == 2) {
			SOProjDepParser dparser = new SOProjDepParser(null, null);
			for(DepTree tree : DepTree.ReadFromMST(sTrainFile)) {
				Tree cfg = dparser.convertDepTreeToSplitHeadCFG(tree);
				HyperGraph<CfgEI> hg = HyperGraph.from(cfg);
				gram.collectProds(hg);
			}
		}
		// The grammar is saved without calling normalize. The loaders in this class call normalize
		// after load.
		gram.save(sGramFile);
	}

	/*
	 * Meat of the split-merge EM algorithm
	 */
	public static void SplitMergeEM(String sTrainFile, String sDevFile, String sGramPref) {

		// The fixed schedule is seven split rounds. Each round runs 40 EM iterations, then a merge
		// in the later rounds, then 5 more EM iterations.
		int iEMIterations = 40;
		int iPostMergeIterations = 5;
		int iNumSplits = 7;
		boolean bMaskPos = true;
		ProjDepParser dparser = new ProjDepParser(null, null);
		Grammar gram = new Grammar();
		// The training file is re-read and re-converted on every pass rather than kept in memory.
		// The true flag is also used on every training pass below.
		for(HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
			gram.collectProds(hg);
		}
		// The unsplit grammar is saved before normalize, like the per-round files saved later.
		gram.save(String.format("%s_noSplit.gram", sGramPref));
		gram.normalize();
		// The top 5 splits of "~LT~X" are printed as a spot check, before splitting and after each
		// round.
		for(List<Pair<String, Double>> lsdTopK : gram.topKSplits("~LT~X", 5)) {
			System.out.print("~LT~X -> ");
			for(Pair<String, Double> psd : lsdTopK) System.out.print(psd);
			System.out.println();
		}
		System.out.println("Done first pass through training set");
		for(int iSplit = 0; iSplit < iNumSplits; iSplit++) {
			System.out.println("Split " + iSplit);
			// Each round first splits the grammar, then re-estimates it by EM.
			gram.split();
			for(int iEM = 0; iEM < iEMIterations; iEM++) {
				// Expected counts go into a blank copy while the current grammar stays fixed. gram
				// is replaced only after the whole pass, so every sentence in one iteration is
				// scored by the same grammar.
				Grammar gCounts = gram.blankCopy();
				double dTotalMass = 0.0;
				for(HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
					SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
					InOutSummary ioSummary = sio.scoreEdges();
					// The summed inside score over all training sentences is printed each
					// iteration to follow training.
					dTotalMass += ioSummary.insideProb();
					for(SplitProd spCnt : ioSummary.edges()) {
						gCounts.collectProds(spCnt);
					}
				}
				System.out.format("%s : %1.1f%n", iEM, dTotalMass);
				// The counts are normalized and then smoothed before they become the grammar for
				// the next iteration.
				gCounts.normalize();
				gCounts.hierSmooth();
				gram = gCounts;
			}
			// With seven rounds (0 to 6), merging happens only in rounds 5 and 6.
			if(iSplit > 4) {
				// merge splits back in the later rounds
				gram.merge(dparser.read_SplitHeadHG_From_MST(sTrainFile, true));
			}
			// These EM iterations run in every round, whether or not a merge happened.
			for(int iEM = 0; iEM < iPostMergeIterations; iEM++) {
				Grammar gCounts = gram.blankCopy();
				double dTotalMass = 0.0;
				for(HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {
					SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
					InOutSummary ioSummary = sio.scoreEdges();
					dTotalMass += ioSummary.insideProb();
					for(SplitProd spCnt : ioSummary.edges()) {
						gCounts.collectProds(spCnt);
					}
				}
				System.out.format("%s : %1.1f%n", iEM, dTotalMass);

				// Only the last post-merge iteration saves, and it writes counts before normalize.
				// For example, prefix "g" in round 3 writes "g_3.gram".
				if(iEM == iPostMergeIterations -1)
					gCounts.save(String.format("%s_%s.gram", sGramPref, iSplit));

				gCounts.normalize();
				gCounts.hierSmooth();
				gram = gCounts;
			}
			for(List<Pair<String, Double>> lsdTopK : gram.topKSplits("~LT~X", 5)) {
				System.out.print("~LT~X -> ");
				for(Pair<String, Double> psd : lsdTopK) System.out.print(psd);
				System.out.println();
			}

		}
	}

	/*
	 * For generating a null file
	 */
	public static void MakeDummy(int iCnt) {
		// Prints iCnt empty lines. LoadAndTestDep and EvaluateTreePair treat an empty gold-POS
		// line as giving no gold tags.
		for(int i = 0; i < iCnt; i++)
			System.out.println();
	}


	/*
	 * Test splitting and inside outside using a saved grammar
	 */
	public static void TestSavedGrammar(String sTrainFile, String sGramFile) {
		ProjDepParser dparser = new ProjDepParser(null, null);
		Grammar gram = new Grammar();
		// A saved grammar must be loaded, normalized and then hierSmoothed before scoring, the
		// same order used by the other loaders here.
		gram.load(sGramFile);

		gram.normalize();
		gram.hierSmooth();

		System.out.println("Loaded grammar");

		// Prints the top 5 splits of one fixed nonterminal as a check on the loaded grammar.
		String sNT = "~LT~NNP";
		for(List<Pair<String, Double>> lsdTopK : gram.topKSplits(sNT, 5)) {
			System.out.print(sNT + " -> ");
			for(Pair<String, Double> psd : lsdTopK)
				System.out.printf("%s : %1.2f ", psd.fst, psd.snd);
			System.out.println();
		}

		int iSnt = 0;
		double dTotalMass = 0.0;
		// The false flag here differs from the true flag used in SplitMergeEM and
		// SplitTagTrainingData.
		for(HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, false)) {
			SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
			InOutSummary ioSummary = sio.scoreEdges();
			dTotalMass += ioSummary.insideProb();
			// Double.isInfinite is true for either sign. The sentence index is zero-based, counted
			// in file order.
			if(Double.isInfinite(ioSummary.insideProb())) {
				System.out.printf("Hit -inf on %s%n", iSnt);
			}
			iSnt++;
		}
		System.out.format("%1.1f%n", dTotalMass);
	}

	/*
	 * Test viterbi-parsing using a saved grammar
	 */
	public static void TestLevel0InOut(String sGramFile, int iOrder, String sDevFile) {
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.normalize();
		// This path smooths with flatHierSmooth, not hierSmooth.
		gram.flatHierSmooth();
		System.err.println("Grammar loaded");

		GramSkel skeleton;
		// Order 2 selects the second-order skeleton, and every other value falls back to first
		// order.
		if(iOrder == 2)
			skeleton = GramSkel.secondOrder();
		else
			skeleton = GramSkel.firstOrder();
		IProdScorer scorer = new GrammarProdScorer(gram, skeleton);
		Parser parser = new Parser(skeleton, scorer);
		// Timing starts after the grammar is loaded, so only parsing and scoring are measured, in
		// milliseconds.
		long start = System.currentTimeMillis();
		int iRight = 0;
		int iTried = 0;
		for(DepTree trGold : DepTree.ReadFromMST(sDevFile)) {
			HyperGraph<CfgEI> hg = parser.extractHypergraph(trGold.sentence(), 0.1);
			for(IHyperEdge<CfgEI> he : hg.edges()) {
				// Each edge is rescored with the grammar's score for its signature, so the Viterbi
				// pass below ranks edges by grammar score.
				he.info().changeScore(gram.score(he.sig()));
			}
			HyperGraph<CfgEI> hgVit = hg.viterbiParse();

			// The best hypergraph is converted back to a dependency tree and compared with gold
			// head by head.
			DepTree trResp = HGConverter.ShHgToDepTree(hgVit);
			Point p = trGold.countMatchingHeads(trResp, "");
			iRight += p.fst;
			iTried += p.snd;
		}
		// Printed as a percentage to four decimals.
		System.err.format("Accuracy %s / %s = %2.4f%n", iRight, iTried, 100.0 * iRight / iTried);
		long end = System.currentTimeMillis();
		System.err.println();
		System.err.println("Parsing took: " + (end - start));
	}

	/*
	 * Prints the split tags of training sentences using a saved grammar
	 */
	public static void SplitTagTrainingData(String sTrainFile, String sGramFile) {
		ProjDepParser dparser = new ProjDepParser(null, null);
		Grammar gram = new Grammar();
		gram.load(sGramFile);

		gram.normalize();
		gram.hierSmooth();

		System.err.println("Loaded grammar");
		boolean bFirst = true;
		for(HyperGraph<CfgEI> hg : dparser.read_SplitHeadHG_From_MST(sTrainFile, true)) {

			// A sentence is used only if every edge's production exists in the grammar. Otherwise
			// it is skipped with a warning on stderr.
			boolean bSafe = true;
			for(IHyperEdge<CfgEI> he : hg.edges())
				if(gram.production(he) == null) {
					bSafe = false;
				}
			if(bSafe) {
				// A blank line separates the printed sentences, with none before the first.
				if(bFirst) bFirst = false;
				else System.out.println();
				SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
				sio.printSplitTags();
			}
			else
				System.err.println("Warning: skipped a sentence");
		}
	}

	/*
	 * Practice making auxiliary tag files
	 */
	public static void AugmentFromGrammar(String sMSTFile, String sGramFile, boolean doSmooth) {
		ProjDepParser dparser = new ProjDepParser(null, null);
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		// Optional unknown-word smoothing runs on the raw loaded grammar, before normalize and
		// hierSmooth.
		if(doSmooth) {
			System.err.println("Smoothing before generating tags for " + sMSTFile);
			gram.simpleUnkSmooth(1.0);
		}

		gram.normalize();
		gram.hierSmooth();

		System.err.println("Loaded grammar");
		for(DepTree dt : DepTree.ReadFromMST(sMSTFile)) {
			// Gold trees are converted with the first-order converter and flag true.
			HyperGraph<CfgEI> hg = HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(dt, true));
			boolean bSafe = true;
			for(IHyperEdge<CfgEI> he : hg.edges())
				if(gram.production(he) == null) {
					bSafe = false;
				}
			if(bSafe) {
				SplitInsideOutside sio = new SplitInsideOutside(hg, gram);
				// Only every second entry of the Viterbi list is kept. With six entries, indices
				// 0, 2 and 4 fill a three-element array.
				List<String> lsTags = sio.vitSplitTags();
				String [] rgsTags = new String[lsTags.size() / 2];
				for(int i = 0; i < lsTags.size(); i+=2) {
					rgsTags[i/2] = lsTags.get(i);
				}
				// The split tags are appended as a new aux-tag row, and the tree is printed in MST
				// form with a blank separator line.
				dt.addAuxTags(rgsTags);
				System.out.println(dt.printMST());
				System.out.println();
			}
			else
				System.err.println("Warning: skipped a sentence");
		}
	}

	/*
	 * Test a deterministic (Viterbi) tagger.
	 */
	public static void TestDetermTagger(String sVitTags, String sGramFile) {
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		System.err.println("Loaded grammar");
		// simpleUnkSmooth returns how many entries it removed. No normalize follows, so maxSplit
		// reads the smoothed grammar directly.
		int iRemoved = gram.simpleUnkSmooth(1.0);
		System.err.println("Finished smoothing, deleted " + iRemoved + " entries.");
		int iRight = 0;
		int iTried = 0;
		for(String sLine : new FileEnum(sVitTags)) {
			if(sLine.isEmpty())
				continue;
			// Each non-empty line has two tab fields: word_tag, then tag_split. For example,
			// "dog_NN<TAB>NN_3" asks maxSplit("NN", "dog") and expects 3.
			String []sTabToks = sLine.split("\t");
			String []sInput = sTabToks[0].split("_");
			String []sOutput = sTabToks[1].split("_");
			int iGold = Integer.parseInt(sOutput[1]);
			int iGuess = gram.maxSplit(sInput[1], sInput[0]);
			iTried++;
			if(iGold == iGuess)
				iRight++;
		}
		System.err.printf("Accuracy = %s / %s = %1.4f%n", iRight, iTried, 1.0 * iRight / iTried);
	}

	/*
	 * Incomplete implementation for choosing split tags for test data
	 */
	public static void SimpleSplitTag(String sTreeFile, String sGramFile) {
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		System.err.println("Loaded grammar");
		int iRemoved = gram.simpleUnkSmooth(1.0);
		System.err.println("Finished smoothing, deleted " + iRemoved + " entries.");
		for(DepTree dt : DepTree.ReadFromMST(sTreeFile)) {
			List<String> lsSplitTags = new ArrayList<String>();
			// Tags and words are paired position by position, tag first, matching maxSplit's
			// argument order.
			for(Pair<String, String> pss : new PairEnum<String, String>(Arrays.asList(dt.sentence().tags()), Arrays.asList(dt.sentence().words()))) {
				if(pss.fst.equals("ROOT") && pss.snd.equals("ROOT"))
					continue;    // the root token gets no split tag
				int iGuess = gram.maxSplit(pss.fst, pss.snd);
				// Each token becomes tag_split, e.g. "NN_2", and each tree gives one output line.
				lsSplitTags.add(String.format("%s_%s", pss.fst, iGuess));
			}
			System.out.println(TokUtils.appendTokens(lsSplitTags, " "));
		}
	}

	/*
	 * Finds out how many validation sentences can be parsed using a particular model -- without
	 * any doing any parsing.
	 */
	public static void CountMissingProds(String sDevSet, String sGramFile) {
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		// The grammar is only smoothed, not normalized, because the check below only asks whether
		// each production exists.
		gram.simpleUnkSmooth(1.0);
		System.err.println("Loaded grammar");

		int iSafe = 0;
		for(DepTree dt : DepTree.ReadFromMST(sDevSet)) {
			HyperGraph<CfgEI> hg = HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(dt));
			boolean bSafe = true;
			// A tree counts only if every edge of its second-order hypergraph has a production in
			// the grammar.
			for(IHyperEdge<CfgEI> he : hg.edges())
				if(gram.production(he) == null) {
					bSafe = false;
				}
			if(bSafe) {
				iSafe++;
				// Coverable trees are echoed in MST form, so stdout is the dev set filtered to
				// coverable trees, and the count goes to stderr.
				System.out.println(dt.printMST());
				System.out.println();
			}

		}
		System.err.println(iSafe);
	}

	/*
	 * Similar to above, but used to build a filter of sentences
	 */
	public static void CleanFilters(String sDevSet, String sFilt, String sGramFile) {
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.simpleUnkSmooth(1.0);
		System.err.println("Loaded grammar");

		int iSafe = 0;
		// The tree file and the filter file are walked in step. For each coverable tree its filter
		// line is printed, so the output lines up with CountMissingProds' tree output.
		for(Pair<DepTree, String> pds : PairEnum.of(DepTree.ReadFromMST(sDevSet), new FileEnum(sFilt))) {
			HyperGraph<CfgEI> hg = HyperGraph.from(dparser.convertDepTreeToSplitHeadCFG(pds.fst));
			boolean bSafe = true;
			for(IHyperEdge<CfgEI> he : hg.edges())
				if(gram.production(he) == null) {
					bSafe = false;
				}
			if(bSafe) {
				iSafe++;
				System.out.println(pds.snd);
			}

		}
		System.err.println(iSafe);
	}

	/*
	 * Converts a MLcD tag interpretation file to the form used for generating the train set
	 */
	public static void ConvertGoldTags(String sTagExpectationFile) {
		StringBuilder sb = new StringBuilder();
		for(String sLine : new FileEnum(sTagExpectationFile)) {
			// A blank line ends a sentence. Consecutive blank lines print empty lines.
			if(sLine.isEmpty()) {
				System.out.println(sb.toString());
				sb = new StringBuilder();
				continue;
			}
			String[] rgsToks = sLine.split("\t");
			if(sb.length() != 0)
				sb.append(" ");
			// Only the second tab column of each line is kept, joined by spaces.
			sb.append(rgsToks[1]);
		}
		// Flushes the last sentence when the file does not end with a blank line.
		if(sb.length() != 0)
			System.out.println(sb.toString());
	}

	/*
	 * Prints the probabilities of every grammar rule in a saved grammar
	 */
	public static void PrintGrammar(String sGramFile) {
		Grammar gram = new Grammar();
		gram.load(sGramFile);
		gram.normalize();
		gram.hierSmooth();
		// Productions are printed in the order sortedSigs gives, each with its three split counts.
		for(String sig : gram.sortedSigs()) {
			SplitProd sp = gram.production(sig);
			System.out.println(sp.sig());
			System.out.printf("%s %s %s%n", sp.leftCnt(), sp.rightCnt(), sp.midCnt());
			// All left, right and middle split combinations are visited. Values at or below -20.0
			// are left out.
			for(int iLeft = 0; iLeft < sp.leftCnt(); iLeft++)
				for(int iRight = 0; iRight < sp.rightCnt(); iRight++)
					for(int iMid = 0; iMid < sp.midCnt(); iMid++)
						if(sp.splits()[iLeft][iRight][iMid] > -20.0)
							System.out.printf("\t%s %s %s\t%1.4f%n", iLeft, iRight, iMid, sp.splits()[iLeft][iRight][iMid]);
		}
	}

	/*
	 * Testing a new reading feature
	 */
	public static void AugmentMSTWithTags(String sMST, String sTags) {
		// Tree n is paired with tag line n, and the line is split on spaces into one extra aux-tag
		// row.
		for(Pair<DepTree, String> pts : PairEnum.of(DepTree.ReadFromMST(sMST), new FileEnum(sTags))) {
			DepTree dt = pts.fst;
			String [] rgsTags = pts.snd.split(" ");
			dt.addAuxTags(rgsTags);
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/*
	 * Testing a new reading feature
	 */
	public static void TestNewMSTRead(String sMST) {
		// Reads and reprints every tree, so the output can be diffed against the input.
		for(DepTree dt : DepTree.ReadFromMST(sMST)) {
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/*
	 * Testing second order conversion
	 */
	public static void TestSecondOrderConversion(String sMST) {
		SOProjDepParser dparser = new SOProjDepParser(null, null);
		for(DepTree dt : DepTree.ReadFromMST(sMST)) {
			// Each tree is converted to a second-order split-head CFG, then a hypergraph, then
			// back to a dependency tree. The first mismatch prints original then rebuilt and ends
			// the loop. No output means every tree round-tripped.
			Tree t = dparser.convertDepTreeToSplitHeadCFG(dt);
			HyperGraph<CfgEI> hg = HyperGraph.from(t);
			DepTree dtNew = HGConverter.ShHgToDepTree(hg);
			if(!dt.equals(dtNew)) {
				System.out.println(dt.printMST());
				System.out.println(dtNew.printMST());
				break;
			}
		}
	}

	/*
	 * For prepping tree files for unsupervised learning
	 */
	public static void GrabAltTags(String sMST, int iTagIndex) {
		for(DepTree dt : DepTree.ReadFromMST(sMST)) {
			// iTagIndex selects which aux-tag row is printed, counted in the order the rows were
			// added.
			System.out.println(TokUtils.appendTokens(dt.sentence().auxTags().get(iTagIndex), " ", 1));
		}
	}

	/*
	 * Used for adding brown clustering to supervised training sets
	 */
	public static void AugmentWithKooClusters(String sMST, String sKoo) {
		System.err.println("Loading map");
		Map<String, String> kooMap = new HashMap<String, String>();
		// Column 1 is the word and column 0 its code. A later line for the same word overwrites an
		// earlier one.
		for(String sLine : new FileEnum(sKoo)) {
			String [] sToks = sLine.split("\t");
			kooMap.put(sToks[1], sToks[0]);
		}
		System.err.println("Done");
		for(DepTree dt : DepTree.ReadFromMST(sMST)) {
			// The arrays hold one entry per word, position i going to index i-1.
			String [] rgsTags4 = new String[dt.length() - 1];
			String [] rgsTags6 = new String[dt.length() - 1];
			String [] rgsTagsStar = new String[dt.length() - 1];
			for(int i = 1; i < dt.length(); i++) {
				int index = i-1;
				String sWord = dt.sentence().word(i);
				String sCode = kooMap.get(sWord);
				// A missing word is retried once in another spelling: "{" as "-LCB-", "}" as
				// "-RCB-", and "and\/or" as "and/or".
				if(sCode == null) {
					if(sWord.equals("{"))
						sWord = "-LCB-";
					else if(sWord.equals("}"))
						sWord = "-RCB-";
					else if(sWord.contains("\\/"))
						sWord = sWord.replace("\\/", "/");
					sCode = kooMap.get(sWord);
				}
				if(sCode != null) {
					// The rows hold the first 4 characters, the first 6, and the full code, with
					// shorter codes kept whole. For example, "01101110" gives "0110", "011011" and
					// "01101110".
					rgsTags4[index] = sCode.substring(0, Math.min(4, sCode.length()));
					rgsTags6[index] = sCode.substring(0, Math.min(6, sCode.length()));
					rgsTagsStar[index] = sCode;
				}
				else {
					// A word found under neither spelling gets UNK in all three rows.
					rgsTagsStar[index] = rgsTags6[index] = rgsTags4[index] = "UNK";
				}
			}
			// The rows are appended in this order (4-prefix, 6-prefix, full), so a later aux-tag
			// index depends on it.
			dt.addAuxTags(rgsTags4);
			dt.addAuxTags(rgsTags6);
			dt.addAuxTags(rgsTagsStar);
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/*
	 * Load a tree-file and a model file and run the resulting parser on the data
	 */
	public static void LoadAndTestDep(String sModel, String sTestFile, String sTestFilters, String sTestGoldPos, int iOrder) {
		FeatureFactory ff = new FeatureFactory();
		// The weights come from the model file. The order chosen below must match how that model
		// was trained.
		SimpleWV wv = new SimpleWV(sModel, ff);
		IDepParser dpAvg;
		// Order 1 pairs a pair-feature extractor with the first-order parser. Order 2 wraps that
		// extractor in a triple extractor (flag false) for the second-order parser.
		if(iOrder == 1) {
			PairFeatureExtractor pf = new PairFeatureExtractor(ff);
			dpAvg = new ProjDepParser(wv, pf);
		}
		else if(iOrder == 2) {
			TripleFeatureExtractor tf = new TripleFeatureExtractor(new PairFeatureExtractor(ff), false);
			dpAvg = new SOProjDepParser(wv, tf);
		}
		else {
			// Any other order stops here, before any test data is read.
			System.err.printf("Order %s invald%n", iOrder);
			return;
		}
		long start = System.currentTimeMillis();
		int iTried = 0;
		int iRight = 0;
		// Three inputs are walked in step: test trees, one filter line per tree, and one gold-POS
		// line per tree.
		for(Pair<Pair<DepTree, String>, String> pptrGold
				: new PairEnum<Pair<DepTree, String>, String>(
						new PairEnum<DepTree, String>(
								DepTree.ReadFromMST(sTestFile), new FileEnum(sTestFilters)
								), new FileEnum(sTestGoldPos)
						)
				) {
			DepTree trGold = pptrGold.fst.fst;
			String sFilt = pptrGold.fst.snd;
			String sGPos = "";
			// A non-empty gold-POS line gets "ROOT " in front so its tokens line up with tree
			// positions from 0. For example, "DT NN" becomes "ROOT DT NN", while an empty line
			// stays empty.
			if(!pptrGold.snd.isEmpty()) sGPos = "ROOT " + pptrGold.snd;
			// The sentence is built with this tree's filter line before parsing.
			DepTree trResp = dpAvg.parse(trGold.sentence(sFilt));
			Point rsp = trGold.countMatchingHeads(trResp, sGPos);
			iRight += rsp.fst;
			iTried += rsp.snd;
			// Parses go to stdout in MST form, with blank separators, while accuracy and timing go
			// to stderr.
			System.out.println(trResp.printMST());
			System.out.println();
		}
		double dAccuracy = 1.0 * iRight / iTried;
		System.err.format("Accuracy = %s / %s = %1.4f%n", iRight, iTried, dAccuracy);
		long end = System.currentTimeMillis();
		// Time is in milliseconds and covers parsing, scoring and printing, but not model loading.
		System.err.println("Took: " + (end - start ));
	}

	/*
	 * Tests some word attributes
	 */
	public static void TestWordShape(String sTrainFile) {
		Counter<String> cShapes = new Counter<String>();
		for(DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
			// Counts how often each word shape occurs over all words returned for each sentence.
			for(String sWord : dt.sentence().words())
				cShapes.increment(WordUtils.getWordShape(sWord));
		}
		for(String sShape : cShapes.sortedKeySet()) {
			System.out.printf("%s\t%s%n", sShape, cShapes.count(sShape));
		}
	}

	/*
	 * Extract the Gold POS tags from a tagger file into a new file
	 */
	public static void ExtractGoldPos(String sPos) {
		for(String sLine : new FileEnum(sPos)) {
			String[] sToks = sLine.split(" ");
			List<String> sTags = new ArrayList<String>();
			for(String sTok : sToks) {
				String[] sParts = sTok.split("_");
				// Keeps only the tag part of each word_tag token.
				sTags.add(sParts[1]);
			}
			System.out.println(TokUtils.appendTokens(sTags, " "));
		}
	}

	/*
	 * New POS tagger training method
	 */
	public static void TrainFromSingleSet(String sTrain, String sModelOut, int iOrder) {
		int iPercepIt = 10;
		int iBeam = 50;
		int iMinFreq = 5;
		int iDevPercent = 2;
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for(DepTree dt : DepTree.ReadFromMST(sTrain)) {
			Sentence s = dt.sentence();
			// stripRoot runs before words and aux tags are read. Aux row 0, not the POS row,
			// becomes the training target here.
			s.stripRoot();
			lAll.add(new Derivation(Arrays.asList(s.words()), s.auxTags().get(0), tfex.eos()));
		}

		// The last iDevPercent percent of sentences are held out, with integer division. 1000
		// sentences give 980 train and 20 dev, while 49 sentences give 0 dev.
		int iMaxTrain = lAll.size() - lAll.size() * iDevPercent / 100;
		// The sublists are copied so lAll can be dropped afterwards.
		List<Derivation> lTrain = new ArrayList<Derivation>(lAll.subList(0, iMaxTrain));
		List<Derivation> lDev = new ArrayList<Derivation>(lAll.subList(iMaxTrain, lAll.size()));
		System.err.printf("Divided %s train into %s train and %s dev%n", lAll.size(), lTrain.size(), lDev.size());
		lAll = null;
		// The tag dictionary is built from training data only, with minimum frequency 5.
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
		DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);

		// train returns the best iteration and its dev accuracy, and writes the model to
		// sModelOut.
		Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
	}

	/*
	 * Tag data and evaluate tagger
	 */
	public static void TagNewData(String sModel, String sNew) {
		DPTagger tagger = DPTagger.load(sModel);
		System.err.printf("Loaded tagger, Order = %s, Beam = %s%n", tagger.order(), tagger.beam());
		int iTried = 0;
		int iRight = 0;
		for(DepTree tGold : DepTree.ReadFromMST(sNew)) {
			Sentence sentGold = tGold.sentence();
			sentGold.stripRoot();
			// The tagger input is the stripped word list.
			Input inGold = new Input(Arrays.asList(sentGold.words()));
			// Aux rows are input rows, as TestPosTagger reads them; the POS row is the target.
			for(List<String> lsAux : sentGold.auxTags())
				inGold.addAuxList(lsAux);
			Derivation dResp = tagger.tag(inGold);
			System.out.println(TokUtils.appendTokens(dResp.output(), " "));

			// Accuracy is scored against the POS tag row, one tag per word. For example, 10 words
			// with 2 Hamming mismatches add 8 right out of 10.
			int iLen = sentGold.tags().length;
			iTried += iLen;
			int iWrong = ArrayUtils.hammingLoss(Arrays.asList(sentGold.tags()), dResp.output());
			iRight += (iLen - iWrong);
		}
		System.err.printf("%s / %s = %1.4f%n", iRight, iTried, 1.0 * iRight / iTried);
	}

	/*
	 * Ten-fold tagging with a simple structured perceptron and beam search
	 */
	public static void TenFoldTagAux(String sMst, String sModelOut, boolean getBaseline, int iOrder) {
		int iPercepIt = 10;
		int iNumFolds = 10;
		int iBeam = 50;
		int iMinFreq = 5;
		int iDevPercent = 2;
		FeatureFactory ff = new FeatureFactory();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for(DepTree dt : DepTree.ReadFromMST(sMst)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			// The POS tag row is the target here, after the root is stripped.
			lAll.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
		}

		int iTotalRight = 0;
		int iTotalTried = 0;
		double dAvgAccuracy = 0.0;
		for(int iFold = 0; iFold < iNumFolds; iFold++) {
			// Each fold gets its own train/dev/test division from MakeFolds, with iDevPercent
			// passed through.
			MakeFolds.Instance<Derivation> folds = MakeFolds.make(lAll, iFold, iNumFolds, iDevPercent);
			List<Derivation> lTrain = folds.lTrain;
			List<Derivation> lDev = folds.lDev;
			List<Derivation> lTest = folds.lTest;

			ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
			DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
			// With getBaseline, a baseline model is written instead of perceptron training. Either
			// way the model ends up in sModelOut.
			if(getBaseline)
				PerceptronTrainer.buildBaseline(lTrain, ff, sModelOut);
			else {
				Pair<Integer, Double> pid = PerceptronTrainer.train(
						tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
				System.err.format("Fold %s: Best dev accuracy at iteration %s: %1.4f%n", iFold, pid.fst, pid.snd);
			}
			int iTried = 0;
			int iRight = 0;
			// The model is reloaded from sModelOut, so testing uses whatever was saved last, not
			// the in-memory tagger. Each fold overwrites the same file.
			SimpleWV wvBest = new SimpleWV(sModelOut, ff);
			DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
			for(Derivation dGold : lTest) {
				Derivation dResp = dptAvg.tag(dGold.input());
				System.out.println(TokUtils.appendTokens(dResp.output(), " "));
				Point rsp = dGold.countMatching(dResp);
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			double dAccuracy = 1.0 * iRight / iTried;
			// The average of per-fold accuracies can differ from the pooled figure at the end. For
			// example, 90/100 and 40/50 average 0.85 but pool to 130/150 = 0.8667.
			dAvgAccuracy += dAccuracy;
			System.err.format("Fold %s: Test accuracy is %1.4f%n", iFold, dAccuracy);
			System.err.println();
			iTotalRight += iRight;
			iTotalTried += iTried;
		}
		System.err.format("Average accuracy is %1.4f%n", dAvgAccuracy/iNumFolds);
		System.err.format("Accuracy is %s / %S = %1.4f%n", iTotalRight, iTotalTried, 1.0 * iTotalRight / iTotalTried);
	}

	/*
	 * For testing Tagger training and testing
	 */
	public static void TrainTestTagger(String sTrainFile, String sDevFile, String sModelOut, int iOrder) {
		int iPercepIt = 10;
		int iBeam = 50;
		int iMinFreq = 5;
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());
		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		for(DepTree dt : DepTree.ReadFromMST(sTrainFile)) {
			// Derivations are built straight from the trees, without stripRoot.
			lTrain.add(new Derivation(dt, tfex.eos()));
		}
		ArrayList<Derivation> lDev = new ArrayList<Derivation>();
		for(DepTree dt : DepTree.ReadFromMST(sDevFile)) {
			lDev.add(new Derivation(dt, tfex.eos()));
		}
		// The tag dictionary uses only the training set, and the dev set is used to pick the best
		// iteration.
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);

		DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
		Pair<Integer, Double> pid = PerceptronTrainer.train(
				tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
	}

	/*
	* regex testing
	*/
	public static void TestRegex() {
		Pattern pCap = Pattern.compile("[A-Z]");
		Pattern pDig = Pattern.compile("[0-9]");
		Pattern pHyp = Pattern.compile("-");
		// The anchored patterns behave as full tests even with find. On the sample words, CapStart
		// matches "Jive5", "AAAAAGH" and "Predator"-less "alien-Vs-Predator" does not, and AllCaps
		// matches only "AAAAAGH".
		Pattern pCapStart = Pattern.compile("^[A-Z].*");
		Pattern pAllCaps = Pattern.compile("^[A-Z]+$");
		for(String sTest : new String[]{
				"alien-Vs-Predator", "doctor-ninja", "Jive5", "54A", "AAAAAGH"}) {
			System.out.println(sTest);
			if(pCap.matcher(sTest).find())
				System.out.println("Cap matches");
			if(pDig.matcher(sTest).find())
				System.out.println("Dig matches");
			if(pHyp.matcher(sTest).find())
				System.out.println("Hyp matches");
			if(pCapStart.matcher(sTest).find())
				System.out.println("CapStart matches");
			if(pAllCaps.matcher(sTest).find())
				System.out.println("AllCaps matches");
		}
	}

	public static void TestPosTagger(
			String sTrainFile, String sDevFile, String sModelOut, int iOrder,
			int iPercepIt, String sLearner,
			int iFold, int iNumFolds) {
		int iBeam = 50;
		int iMinFreq = 5;
		// 1<<21 is 2,097,152 slots. The same count sizes the hashed feature factory and the array
		// weight vector, so the two must agree.
		int iNumFeats = 1 << 21;
		FeatureFactory ff = new FeatureFactory();
		ITagFeatureExtractor tfex;
		// Learner names starting with "A" get hashed features. The same prefix test picks
		// ArraySimpleWV when the model is reloaded below.
		if(sLearner.startsWith( "A")) // array-based learners use hashed features
			tfex = new PosTagExtractor(iOrder, new FeatHashFF(iNumFeats));
		else
			tfex = new PosTagExtractor(iOrder, new TradFF());

		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		// All training derivations are read into memory, because folds and dev subsets are cut
		// from this list.
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
			lAll.add(d);
		}
		List<Derivation> lDev = new ArrayList<Derivation>();
		// The name "empty" means no dev file. The dev set is then the first tenth of the training
		// data: 500 sentences give the first 50, which also stay in lTrain.
		if(!sDevFile.equals("empty")) {
			for(Derivation d : Derivation.ReadFromMST(new FileEnum(sDevFile), tfex.eos()))
				lDev.add(d);
		}
		else {
			lDev = lAll.subList(0, lAll.size() / 10);
		}
		List<Derivation> lTrain = lAll;
		List<Derivation> lTest = new ArrayList<Derivation>();
		// iNumFolds > 0 switches to cross-validation with dev percent 0. Without a dev file, dev
		// becomes the first 1/iNumFolds of that fold's training part: 900 training sentences with
		// 10 folds give 90.
		if(iNumFolds > 0) {
			MakeFolds.Instance<Derivation> folds = MakeFolds.make(lAll, iFold, iNumFolds, 0);
			lTrain = folds.lTrain;
			if(sDevFile.equals("empty"))
				lDev = lTrain.subList(0, lTrain.size()/iNumFolds);
			lTest = folds.lTest;
		}
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
		Pair<Integer, Double> pid;
		// "PA" selects passive-aggressive training, "APercep" the array perceptron, and any other
		// name the map-based perceptron.
		if(sLearner.equals("PA")) {
			DPTagger tagger = new DPTagger(new PassAggressWV(), tfex, td, iBeam, 1);
			pid = PassAggressTrainer.train(
					tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		}
		else if (sLearner.equals("APercep")) {
			DPTagger tagger = new DPTagger(new ArrayPerceptronWV(iNumFeats), tfex, td, iBeam, 1);
			pid = PerceptronTrainer.train(
					tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		}

		else {
			DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
			pid = PerceptronTrainer.train(
					tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		}
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
		// A test pass runs only when folds produced a test set. The best model is reloaded from
		// sModelOut into the weight-vector type matching the learner prefix.
		if(lTest.size() > 0) {
			int iTried = 0;
			int iRight = 0;
			IWeightVector wvBest;
			if(sLearner.startsWith("A"))
				wvBest = new ArraySimpleWV(sModelOut);
			else
				wvBest = new SimpleWV(sModelOut, ff);
			DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
			for(Derivation dGold : lTest) {
				Derivation dResp = dptAvg.tag(dGold.input());
				System.out.println(TokUtils.appendTokens(dResp.output(), " "));
				Point rsp = dGold.countMatching(dResp);
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			double dAccuracy = 1.0 * iRight / iTried;
			System.err.format("Fold %s: Test accuracy is %1.4f%n", iFold, dAccuracy);
			System.err.println();
		}
	}

	/*
	 * Takes a reference file with tags, hypothesis 1, and hypothesis 2.  Just prints some basic parse diagnostic stats.
	 */
	public static void ErrorAnalysis(String sGold, String sSys1, String sSys2) {
		int i = 0;
		int iNumPerfTag = 0;
		int iNumUnchanged = 0;
		int iLossUnchanged = 0;
		int iLossChangedSys1 = 0;
		int iLossChangedSys2 = 0;
		int iTotalTried = 0;
		int iSys1Whole = 0;
		int iSys2Whole = 0;
		Counter<Pair<String, String>> confCounter = new Counter<Pair<String, String>>();
		Counter<Pair<String, String>> allCounter = new Counter<Pair<String, String>>();
		// Three tree files are walked in step: system 1, system 2 and gold.
		for(Pair<Pair<DepTree, DepTree>, DepTree> treeTrip : PairEnum.of(
				PairEnum.of(
						DepTree.ReadFromMST(sSys1),
						DepTree.ReadFromMST(sSys2)),
						DepTree.ReadFromMST(sGold)
				)) {
			DepTree trSys1 = treeTrip.fst.fst;
			DepTree trSys2 = treeTrip.fst.snd;
			DepTree trGold = treeTrip.snd;
			Point pRightTriedSys1 = trGold.countMatchingHeads(trSys1, "");
			Point pRightTriedSys2 = trGold.countMatchingHeads(trSys2, "");
			// Only system 2's aux row 0 is compared with the gold row. System 1's tags are not
			// examined.
			List<String> lGoldTags = trGold.sentence().auxTags().get(0);
			List<String> lRespTags = trSys2.sentence().auxTags().get(0);
			int iHamLoss = ArrayUtils.hammingLoss(lGoldTags, lRespTags);
			List<Pair<String, String>> lConfusion = new ArrayList<Pair<String, String>>();
			for(Pair<String, String> pss : PairEnum.of(lGoldTags, lRespTags))
			{
				if(!pss.fst.equals(pss.snd)) {
					lConfusion.add(pss);
					// confCounter gets only mismatched (gold, sys2) pairs, while allCounter gets
					// every pair.
					confCounter.increment(pss);
				}
				allCounter.increment(pss);
			}

			// Per sentence, this prints index, length, head errors of each system, Df (heads right
			// by sys1 minus heads right by sys2, so positive means sys1 did better), tag Hamming
			// loss, and the confusions.
			System.out.printf("%s\t%s\tS1: %s\tS2: %s\tDf: %s\tS2 tag: %s\tconf: %s%n",
					i, trGold.length(), pRightTriedSys1.snd - pRightTriedSys1.fst,
					pRightTriedSys2.snd - pRightTriedSys2.fst,
					pRightTriedSys1.fst - pRightTriedSys2.fst,
					iHamLoss,
					TokUtils.appendTokens(lConfusion, " ")
					);
			assert pRightTriedSys1.snd == pRightTriedSys2.snd;
			if(iHamLoss == 0)
				iNumPerfTag++;
			// A sentence counts as unchanged when both systems get the same number of heads right,
			// even if different heads. Its error is then counted once, shared by both systems.
			if(pRightTriedSys1.fst - pRightTriedSys2.fst == 0){
				iNumUnchanged++;
				iLossUnchanged += pRightTriedSys1.snd - pRightTriedSys1.fst;
			}
			else {
				iLossChangedSys1 += pRightTriedSys1.snd - pRightTriedSys1.fst;
				iLossChangedSys2 += pRightTriedSys2.snd - pRightTriedSys2.fst;
			}
			if(pRightTriedSys1.snd - pRightTriedSys1.fst == 0)
				iSys1Whole++;
			if(pRightTriedSys2.snd - pRightTriedSys2.fst == 0)
				iSys2Whole++;
			iTotalTried += pRightTriedSys1.snd;
			i++;
		}

		System.out.printf("%s / %s = %1.4f perfect tags%n", iNumPerfTag, i, 1.0 * iNumPerfTag / i);
		System.out.printf("%s / %s = %1.4f parses unchanged%n", iNumUnchanged, i, 1.0 * iNumUnchanged / i);
		System.out.printf("Loss due to unchanged: %s (%1.4f), sys1 changed: %s (%1.4f), sys2 changed: %s (%1.4f)%n",
				iLossUnchanged, 1.0 * iLossUnchanged / iTotalTried,
				iLossChangedSys1, 1.0 * iLossChangedSys1 / iTotalTried,
				iLossChangedSys2, 1.0 * iLossChangedSys2 / iTotalTried
				);
		// Each system's accuracy is total minus (shared loss plus its own changed loss). For
		// example, 100 decisions with 5 shared, 3 sys1-only and 4 sys2-only give 0.92 and 0.91.
		System.out.printf("Sys1 accuracy: %1.4f, whole sentence %1.4f%n",
				1.0 * (iTotalTried - (iLossUnchanged + iLossChangedSys1)) / iTotalTried,
				1.0 * iSys1Whole / i
				);
		System.out.printf("Sys2 accuracy: %1.4f, whole sentence %1.4f%n",
				1.0 * (iTotalTried - (iLossUnchanged + iLossChangedSys2)) / iTotalTried,
				1.0 * iSys2Whole / i
				);
		System.out.println();
		for(Pair<String, String> pss : confCounter.keySet()) {
			System.out.printf("%s\t%s%n", pss, confCounter.count(pss));
		}
		System.out.printf("Total number of tag confusion: %s%n", confCounter.total());
		System.out.printf("Total number of decisions: %s%n", iTotalTried);
		// These pairs count tokens where gold and system 2 agree on ",_0" or ",_1".
		Pair<String, String> pComma0 = Pair.of(",_0",",_0");
		Pair<String, String> pComma1 = Pair.of(",_1",",_1");
		System.out.printf("Comma stuff: %s - %s, %s - %s%n",
				pComma0, allCounter.count(pComma0),
				pComma1, allCounter.count(pComma1)
				);
	}

	/*
	 * Take files with format used by Bllip parser and output as simple pre-POS file, one line per sentence.
	 */
	public static void FlattenBllip(String sBllipRoot) {
		File fRoot = new File(sBllipRoot);
		// Three fixed subdirectory names are walked, each with two further directory levels.
		// Entries whose names start with "." are skipped at both levels.
		for(String sYear : new String[]{"1987", "1988", "1989"}) {
			File fDir = new File(fRoot, sYear);
			for(String sFile : fDir.list()) {
				if(sFile.startsWith("."))
					continue;
				File fDir2 = new File(fDir, sFile);
				for(String sFile2 : fDir2.list()) {
					if(sFile2.startsWith("."))
						continue;
					File file = new File(fDir2, sFile2);
					System.err.println(file.getAbsolutePath());
					// Each file is flattened into "tmp.cfg" in the working directory. The file is
					// overwritten for every input and read back at once.
					Treebank2SingleLine(file.getAbsolutePath(), "tmp.cfg");
					for(String sLine : new FileEnum("tmp.cfg")) {
						Tree t = new Tree(sLine);
						StringBuilder sb = new StringBuilder();
						for(Terminal term : t.terminals()) {
							if(sb.length() != 0)
								sb.append(" ");
							// Only the words are kept, one line per tree.
							sb.append(term.lex());
						}
						System.out.println(sb.toString());
					}
				}
			}
		}
	}

	/*
	 * For testing word classes on sentences
	 */
	public static void TestWordClasses(String sFile) {
		for(String sLine : new FileEnum(sFile)) {
			StringBuilder sb = new StringBuilder();
			for(String sWord : sLine.split(" ")) {
				if(sb.length() != 0)
					sb.append(" ");
				// Each token is written as word_class, using WordUtils.getWordClass.
				sb.append(sWord); sb.append("_"); sb.append(WordUtils.getWordClass(sWord));
			}
			System.out.println(sb);
		}
	}

	/*
	 * Test predicted POS accuracy from treebank files
	 */
	public static void CheckJKAccuracy(String sResp, String sGold) {
		int iTried = 0;
		int iRight = 0;
		for(Pair<DepTree, DepTree> ptt : PairEnum.of(DepTree.ReadFromMST(sResp), DepTree.ReadFromMST(sGold))) {
			Sentence sentResp = ptt.fst.sentence();
			Sentence sentGold = ptt.snd.sentence();
			// Roots are stripped from both sentences, then aux row 0 of the response is scored
			// against gold: length minus Hamming loss.
			sentResp.stripRoot();
			sentGold.stripRoot();
			assert sentResp.length() == sentGold.length();
			iTried += sentResp.length();
			iRight += (sentResp.length() - ArrayUtils.hammingLoss(sentGold.auxTags().get(0), sentResp.auxTags().get(0)));
		}
		System.out.printf("%s / %s = %1.4f%n", iRight, iTried, 1.0 * iRight / iTried);
	}

	/*
	 * Testing the MakeFolds method
	 */
	public static void TestFolds(String sTrain, int iFolds) {
		List<DepTree> ldt = new ArrayList<DepTree>();
		for(DepTree dt : DepTree.ReadFromMST(sTrain))
			ldt.add(dt);

		for(int i = 0; i < iFolds; i++) {
			// Dev percent is fixed at 5. Each fold's test part is printed in fold order, so the
			// output can be compared with the input to see how the test parts cover it.
			MakeFolds.Instance<DepTree> folds = MakeFolds.make(ldt, i, iFolds, 5);
			for(DepTree dt : folds.lTest) {
				System.out.println(dt.printMST());
				System.out.println();
			}
		}
	}

	/*
	 * For testing the currently saved treefile read
	 */
	public static void ReprintTrees(String sTrain) {
		// Reads and reprints every tree unchanged, for checking the reader.
		for(DepTree dt : DepTree.ReadFromMST(sTrain)) {
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/*
	 * Create a random koo-formatted cluster file from a koo-formatted input, for seeing whether the parser
	 * can interpret word classes at all
	 */
	public static void CreateRandomClusters(String sKooFile, int iNumBits, int iRandomSeed) {
		// A fixed seed makes the output repeatable: the same seed and file give the same clusters.
		Random rand = new Random(iRandomSeed);
		for(String sLine : new FileEnum(sKooFile)) {
			String [] rgsToks = sLine.split("\t");
			StringBuilder sbCluster = new StringBuilder();
			// Each line gets a fresh random bit string of length iNumBits, e.g. "0110" for 4.
			for(int i = 0; i < iNumBits; i++)
				if(rand.nextBoolean())
					sbCluster.append("0");
				else
					sbCluster.append("1");
			// Columns 1 and 2 are kept and column 0 is replaced, matching AugmentWithKooClusters,
			// which reads the code from column 0 and the word from column 1.
			System.out.printf("%s\t%s\t%s%n", sbCluster.toString(), rgsToks[1], rgsToks[2]);
		}
	}

	/*
	 * Writes the test portion of each fold to its own file
	 */
	public static void PrintFolds(String sTrain, int iNumFolds, int iDevPercent, String sOutPrefix) {
		List<DepTree> lAll = new ArrayList<DepTree>();
		for(DepTree dt : DepTree.ReadFromMST(sTrain))
			lAll.add(dt);
		for(int iFold = 0; iFold < iNumFolds; iFold++) {
			MakeFolds.Instance<DepTree> folds = MakeFolds.make(lAll, iFold, iNumFolds, iDevPercent);
			PrintWriter pw = null;
			try {
				// One file per fold, e.g. prefix "out" gives "out_0.txt". An IOException on one
				// fold is printed and the next fold still runs.
				pw = new PrintWriter(new FileWriter(String.format("%s_%s.txt", sOutPrefix, iFold)));
				for(DepTree dt : folds.lTest) {
					pw.println(dt.printMST());
					pw.println();					
				}
			}catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				if(pw != null)
					pw.close();
			}
		}
	}

	/*
	 * Checks whether two tree files have the same sentences
	 */
	public static void CheckTrainTestOverlap(String sTrain, String sTest) {
		HashSet<String> trainSet = new HashSet<String>();
		// Sentences are compared as space-joined word strings, so only exact matches count and
		// duplicates collapse.
		for(DepTree dt : DepTree.ReadFromMST(sTrain))
			trainSet.add(TokUtils.appendTokens(dt.sentence().words(), " "));
		HashSet<String> testSet = new HashSet<String>();
		for(DepTree dt : DepTree.ReadFromMST(sTest))
			testSet.add(TokUtils.appendTokens(dt.sentence().words(), " "));
		HashSet<String> intersection = new HashSet<String>(testSet);
		intersection.retainAll(trainSet);
		// Shared sentences print in HashSet order, which is not fixed.
		for(String sLine : intersection) System.out.println(sLine);
	}

	/*
	 * Sort of an internal test, to make sure that format of sentences is compatible with the trainer
	 */
	public static void TrainTestTagBaseline(String sTrain, String sTest, String sModelOut) {
		int iBeam = 50;
		int iMinFreq = 5;
		int iOrder = 0;
		FeatureFactory ff = new FeatureFactory();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());
		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		for(DepTree dt : DepTree.ReadFromMST(sTrain)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			// The root is stripped and the POS row is the target. The order is 0 for this
			// baseline.
			lTrain.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
			
		}
		ArrayList<Derivation> lTest = new ArrayList<Derivation>();
		for(DepTree dt : DepTree.ReadFromMST(sTest)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			lTest.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
		}
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
		// The baseline model is written to sModelOut and then reloaded, so the test below reads it
		// from disk.
		PerceptronTrainer.buildBaseline(lTrain, ff, sModelOut);
		int iTried = 0;
		int iRight = 0;
		SimpleWV wvBest = new SimpleWV(sModelOut, ff);
		// The reloaded model is paired with the tag dictionary built from training data only.
		DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
		for(Derivation dGold : lTest) {
			Derivation dResp = dptAvg.tag(dGold.input());
			Point rsp = dGold.countMatching(dResp);
			iRight += rsp.fst;
			iTried += rsp.snd;
		}
		double dAccuracy = 1.0 * iRight / iTried;
		System.err.format("Test accuracy is %1.4f%n", dAccuracy);
	}

	/*
	 * Builds a baseline tagger from treebank-format training trees and tests it on treebank-format test trees
	 */
	public static void TrainTestTagBaselineFromCFT(String sTrain, String sTest, String sModelOut) {
		int iBeam = 50;
		int iMinFreq = 5;
		int iOrder = 0;
		FeatureFactory ff = new FeatureFactory();
		ITagFeatureExtractor tfex = new PosTagExtractor(iOrder, new TradFF());

		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		// Each line is one bracketed tree, and its terminals give the word and tag lists.
		for(String sLine : new FileEnum(sTrain)) {
			Tree tree = new Tree(sLine);
			List<String> lsWords = new ArrayList<String>();
			List<String> lsTags = new ArrayList<String>();
			for(Terminal t : tree.terminals()) {
				lsWords.add(t.lex());
				lsTags.add(t.label());
			}
			lTrain.add(new Derivation(lsWords, lsTags, tfex.eos()));
		}
		
		ArrayList<Derivation> lTest = new ArrayList<Derivation>();
		for(String sLine : new FileEnum(sTest)) {
			Tree tree = new Tree(sLine);
			List<String> lsWords = new ArrayList<String>();
			List<String> lsTags = new ArrayList<String>();
			for(Terminal t : tree.terminals()) {
				lsWords.add(t.lex());
				lsTags.add(t.label());
			}
			lTest.add(new Derivation(lsWords, lsTags, tfex.eos()));	
		}
		
		// As in TrainTestTagBaseline, the tag dictionary comes from training trees only.
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
		PerceptronTrainer.buildBaseline(lTrain, ff, sModelOut);
		int iTried = 0;
		int iRight = 0;
		SimpleWV wvBest = new SimpleWV(sModelOut, ff);
		DPTagger dptAvg = new DPTagger(wvBest, tfex, td, iBeam, 1);
		for(Derivation dGold : lTest) {
			Derivation dResp = dptAvg.tag(dGold.input());
			Point rsp = dGold.countMatching(dResp);
			iRight += rsp.fst;
			iTried += rsp.snd;
		}
		double dAccuracy = 1.0 * iRight / iTried;
		System.err.format("Test accuracy is %1.4f%n", dAccuracy);
	}

	/*
	 * Prints full sorted tag list
	 */
	public static void CountTags(String sMst) {
		// TreeSet keeps one copy of each tag, in sorted order.
		Set<String> tagSet = new TreeSet<String>();
		for(DepTree dt : DepTree.ReadFromMST(sMst)) {
			Sentence s = dt.sentence();
			s.stripRoot();
			for(String sTag : s.tags()) {
				tagSet.add(sTag);
			}
		}
		// The number of distinct tags is printed first, then the tags on one line.
		System.out.println(tagSet.size());
		for(String sTag : tagSet)
			System.out.printf("%s ", sTag);
		System.out.println();
	}

	/*
	 * Given a treefile and a file of tags, put these tags in the treefile
	 */
	public static void ReplacePosTags(String sMst, String sPosFile) {
		for(Pair<DepTree, String> pds : PairEnum.of(DepTree.ReadFromMST(sMst), new FileEnum(sPosFile))) {
			DepTree dt = pds.fst;
			// The tag line is split on spaces and set as the sentence's POS row before reprinting.
			String []rgsPos = pds.snd.split(" ");
			dt.sentence().setPos(rgsPos);
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/*
	 * Find split tokens in a tree file
	 */
	public static void CountDepSplits(String sMst) {
		int iNumSplits = 0;
		int iAvgSplit = 0;
		int iNumSplitSents = 0;
		Counter<String> tagCounts = new Counter<String>();
		Counter<String> allCounts = new Counter<String>();
		for(DepTree dt : DepTree.ReadFromMST(sMst)) {
			HashSet<Integer> sentSplits = new HashSet<Integer>();
			// Candidates run from position 3 to length-3. Position i is a split point when no
			// token before i has a head after i and no token after i has a head before i, so no
			// arc crosses i. Position 0 is included in the first check.
			for(int i = 3; i < dt.length() - 2; i++) {
				boolean bSplit = true;
				for(int j = 0; j < i; j++) {
					if(dt.head(j) > i)
						bSplit = false;
				}
				if(bSplit) {
					// The second check runs only if the first passed.
					for(int j = i+1; j < dt.length(); j++) {
						if(dt.head(j) < i)
							bSplit = false;
					}
				}
				if(bSplit) {
					iNumSplits++;
					// Adds the size of the shorter side; the last printf divides by iNumSplits to give the average.
					iAvgSplit += Math.min(i, dt.length() - i);
					sentSplits.add(i);
				}
				// allCounts sees every candidate position, so the ratio printed later is the share
				// of a tag's candidate occurrences that were splits. For example, 10 splits of 40
				// gives 0.25.
				allCounts.increment(dt.sentence().tag(i));
			}
			// Prints each sentence's split positions in HashSet order, or an empty line if it has
			// none.
			System.out.println(TokUtils.appendTokens(sentSplits, " "));
			if(!sentSplits.isEmpty()) {
				for(int iSplit : sentSplits) {
					tagCounts.increment(dt.sentence().tag(iSplit));
				}
				iNumSplitSents++;
			}

		}
		for(String sTag : tagCounts.keySet())
			System.err.printf("%s\t%s\t%s\t%1.4f%n", sTag, tagCounts.count(sTag), allCounts.count(sTag), 1.0 * tagCounts.count(sTag) / allCounts.count(sTag));
		System.err.println(iNumSplitSents);
		System.err.println(iNumSplits);
		System.err.printf("%1.4f%n", 1.0 * iAvgSplit / iNumSplits);
	}

	/*
	 * Testing Vine calculator
	 */
	public static void TestVine(String sTrain, String sToFilter, double dTarget) {
		VineCalculator vc = new VineCalculator(sTrain);
		// Thresholds are adjusted to the target recall before recall and filter rate are measured
		// on sToFilter.
		vc.adjustToRecall(dTarget);
		System.err.printf("Recall: %s\t Filtered: %s%n", vc.testRecall(sToFilter), vc.testFilter(sToFilter));
		vc.printThresholds();
	}

	/*
	 * Read gold and parser outputs, report unlabeled attachment accuracy
	 */
	public static void EvaluateTreePair(String sRespMST, String sGoldMST, String sGoldPOS) {
		int iTried = 0;
		int iRight = 0;
		// Gold trees come first in the pairing even though the response file is the first
		// parameter.
		for(Pair<Pair<DepTree, DepTree>, String> ptt : PairEnum.of(
				PairEnum.of(
						DepTree.ReadFromMST(sGoldMST),
						DepTree.ReadFromMST(sRespMST)
				), new FileEnum(sGoldPOS))) {
			DepTree tGold = ptt.fst.fst;
			DepTree tResp = ptt.fst.snd;
			String sGPos = "";
			// The same "ROOT " prefix as in LoadAndTestDep lines the gold tags up with position 0.
			if(!ptt.snd.isEmpty()) sGPos = "ROOT " + ptt.snd;
			Point rsp = tGold.countMatchingHeads(tResp, sGPos);
			iRight += rsp.fst;
			iTried += rsp.snd;
		}
		double dAccuracy = 1.0 * iRight / iTried;
		// Printed as a percentage with two decimals.
		System.err.format("Accuracy = %s / %s = %1.2f%n", iRight, iTried, 100 * dAccuracy);
	}

	/*
	 * Counting average features at base level 
	 */
	public static void CountFeatures(String sTrees) {
		int iKeepTopWords = 1800;
		List<DepTree> treeSet = new ArrayList<DepTree>();
		for(DepTree t : DepTree.ReadFromMST(sTrees))
			treeSet.add(t);
		PairFeatureExtractor pfex = new PairFeatureExtractor(new FeatureFactory());
		// buildValidWordlist keeps the 1800 most frequent words and returns how many it pruned.
		int iDeleted = pfex.buildValidWordlist(treeSet, iKeepTopWords);
		System.out.printf("Pruned %s valid words%n", iDeleted);
		// The parser is built with an empty perceptron only so it can extract features from gold
		// trees.
		IDepParser parser = new ProjDepParser(new PerceptronWV(), pfex);
		int iNumWords = 0;
		int iNumFeats = 0;
		for(DepTree trGold : treeSet) {
			HashRealFV fvGold = parser.extractFeatures(trGold);
			iNumWords += trGold.length() - 1;
			// The L1 norm of each gold feature vector is summed, then divided by the word count
			// (length minus 1) to give features per word.
			iNumFeats += fvGold.l1();
		}
		System.err.printf("%s / %s = %s", iNumFeats, iNumWords, (double) iNumFeats / (double) iNumWords);
	}

	/*
	 * Prints the maximum line length in characters and the word count distribution
	 */
	public static void MaxCharLen(String sFile) {
		int iMaxChar = 0;
		int iMaxWord = 0;
		// The minimum starts at Integer.MAX_VALUE so the first line sets it. An empty file prints
		// that value.
		int iMinWord = Integer.MAX_VALUE;
		Counter<Integer> countCounter = new Counter<Integer>();
		for(String sLine : new FileEnum(sFile)) {
			if(sLine.toCharArray().length > iMaxChar)
				iMaxChar = sLine.toCharArray().length;
			// Splitting on single spaces counts an empty line as one word, since "".split(" ") has
			// length 1.
			int iWordCnt = sLine.split(" ").length;
			if(iWordCnt > iMaxWord)
				iMaxWord = iWordCnt;
			if(iWordCnt < iMinWord)
				iMinWord = iWordCnt;
			countCounter.increment(iWordCnt);
		}
		System.out.printf("Char: %s\tWord max: %s \t Word min: %s%n", iMaxChar, iMaxWord, iMinWord);
		for(Integer cnt : countCounter.sortedKeySet()) {
			System.out.printf("%s\t%s%n", cnt, countCounter.count(cnt));
		}
	}

	/*
	 * Extract pos lines from a MST file
	 */
	public static void ExtratPosString(String sMstFile) {
		for(DepTree dt : DepTree.ReadFromMST(sMstFile)) {
			// The root is stripped from the tree, so its tag is not printed.
			dt.stripRoot();
			System.out.println(TokUtils.appendTokens(dt.sentence().tags(), " "));
		}
	}

	/*
	 * Prints Java's hash code of a string
	 */
	public static void PrintJavaHashcode(String s) {
		// String.hashCode is s[0]*31^(n-1) + ... + s[n-1], e.g. "ab" gives 97*31+98 = 3105.
		System.out.println(s.hashCode());
	}

	/*
	 * Prints Java's hash code of an Integer
	 */
	public static void PrintIntegerHashcode(int i) {
		// Integer.hashCode returns the int itself, so this prints i.
		System.out.println(new Integer(i).hashCode());
	}
}
