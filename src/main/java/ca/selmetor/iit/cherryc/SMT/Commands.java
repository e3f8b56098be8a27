package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Clinical.Concept;
import ca.selmetor.iit.cherryc.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairSndComparer;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.Collections.SpanLabel;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.iit.cherryc.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.iit.cherryc.Common.IO.ConfigUtil;
import ca.selmetor.iit.cherryc.Common.IO.DirWalker;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayNbestMiraWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayPerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.AlwaysOneCost;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.FeatHashFF;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PassAggressWV;
import ca.selmetor.iit.cherryc.Common.Learn.PerceptronWV;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.SimpleWV;
import ca.selmetor.iit.cherryc.Common.Learn.TradFF;
import ca.selmetor.iit.cherryc.Common.Learn.WeightVectors;
import ca.selmetor.iit.cherryc.Common.Math.MakeFolds;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditAligner;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditAlignment;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditInstance;
import ca.selmetor.iit.cherryc.Common.StrEdit.StrEditScorer;
import ca.selmetor.iit.cherryc.Common.Tagger.AccEvaluator;
import ca.selmetor.iit.cherryc.Common.Tagger.DPTagger;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Tagger.PassAggressTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PerceptronTrainer;
import ca.selmetor.iit.cherryc.Common.Tagger.PosTagExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.SparseDataTagDict;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.ListEnum;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;
import ca.selmetor.iit.cherryc.SMT.DMSmooth.DMCount;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assorted commands for tagging, tuning and lattice processing.
 * Each public method is one command, invoked with its arguments.
 */
@SuppressWarnings({"JavaDoc", "WeakerAccess", "SameParameterValue"})
public class Commands {

    // Background colours cycled through by the HTML alignment tables. A colour index wraps with
    // modulo over these six, so the seventh coloured link reuses the first colour, yellow.
    private static final List<String> lsColors = Arrays.asList(
        "yellow", "cyan", "#dddddd", "#ffcc00", "#ffccff", "#99ff99");
    // Platform line separator, taken once from the %n format, used to break lines inside the HTML
    // string buffers.
    private static final String sNewline = String.format("%n");

    /**
     * Read in a plain text file and print an sgml wrapped version of the file.
     */
    public static void SgmlWrapPlainText(String sIn) {
        // Segment ids start at zero and advance for every input line, empty ones included, so an
        // id always equals the line's position in the file.
        int iLineNo = 0;
        for (String sLine : new FileEnum(sIn)) {
            System.out.printf("<seg id=\"%s\">%s</seg>%n", iLineNo++, sLine);
        }
    }

    /**
     * Visualize, as HTML, which annotated tokens of the reference and target lines share a label.
     */
    public static void VisualizeOracle(String sRefFile, String sTargetFile, String sSrcFile) {
        // The charset meta tag is printed once, before all tables, so a browser decodes the
        // accented words in the output as UTF-8.
        System.out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
        int iLine = 0;
        // The reference, target and source files are read one line of each per step. The reference
        // and target lines carry tokens written as word||label, while the source line is plain
        // text.
        for (Pair<Pair<String, String>, String> psss :
            PairEnum.of(PairEnum.of(new FileEnum(sRefFile), new FileEnum(sTargetFile)), new FileEnum(sSrcFile))) {
            Pair<String, String> pss = psss.fst;
            String sRefLine = pss.fst;
            String sTgtLine = pss.snd;
            String sSrcLine = psss.snd;
            List<Pair<String, String>> lpssRef = new ArrayList<Pair<String, String>>();
            List<Pair<String, String>> lpssTgt = new ArrayList<Pair<String, String>>();
            // Only a token that splits into exactly two parts becomes a (word, label) pair. Every
            // other token is dropped, and with assertions enabled the assert accepts only a token
            // that splits into no parts at all, such as a bare ||.
            for (String sWd : sRefLine.split(" ")) {
                String[] rgsParts = sWd.split("[|][|]");
                if (rgsParts.length == 2) {
                    lpssRef.add(Pair.of(rgsParts[0], rgsParts[1]));
                } else {
                    assert rgsParts.length == 0;
                }
            }
            // Same parsing for the target line. Positions used below count only the kept pairs,
            // not the raw tokens of the line.
            for (String sWd : sTgtLine.split(" ")) {
                String[] rgsParts = sWd.split("[|][|]");
                if (rgsParts.length == 2) {
                    lpssTgt.add(Pair.of(rgsParts[0], rgsParts[1]));
                } else {
                    assert rgsParts.length == 0;
                }
            }

            // Get all the matching alignment links, as pairs of points with scores by distance
            List<Pair<Point, Integer>> lppiScores = new ArrayList<Pair<Point, Integer>>();
            // Every reference/target pair with equal labels is a candidate link, scored by how far
            // apart the two positions are. For example, reference token 2 and target token 5 with
            // the same label give a link with distance 3.
            for (int i = 0; i < lpssRef.size(); i++) {
                for (int j = 0; j < lpssTgt.size(); j++) {
                    if (lpssRef.get(i).snd.equals(lpssTgt.get(j).snd)) {
                        lppiScores.add(Pair.of(new Point(i, j), Math.abs(i - j)));
                    }
                }
            }
            // Sort the alignment links in increasing order by distance;
            // note that this means the maximum score is the minimum distance.
            Collections.sort(lppiScores, new PairSndComparer<Point, Integer>());
            // Per-token state: -1 means not yet linked, -2 means linked but left uncoloured, and
            // any value from zero up is the colour index shared by both ends of one link.
            int[] rgiRef = new int[lpssRef.size()];
            Arrays.fill(rgiRef, -1);
            int[] rgiTgt = new int[lpssTgt.size()];
            Arrays.fill(rgiTgt, -1);

            int iColor = 0;
            // Greedy one-to-one matching. Links are taken nearest first, and a link is kept only
            // when both its ends are still free, so each token ends up in at most one link.
            for (Pair<Point, Integer> ppi : lppiScores) {
                Point p = ppi.fst;
                if (rgiRef[p.fst] == -1 && rgiTgt[p.snd] == -1) {
                    String sRefWord = lpssRef.get(p.fst).fst;
                    String sTgtWord = lpssTgt.get(p.snd).fst;
                    // A link whose two words are identical, or where either side is le, de or ce,
                    // still takes both tokens out of play. A farther link can therefore never
                    // reuse them.
                    if (sRefWord.equals(sTgtWord) || sRefWord.equals("le") || sTgtWord.equals("le")
                        || sRefWord.equals("de") || sTgtWord.equals("de")
                        || sRefWord.equals("ce") || sTgtWord.equals("ce")) {
                        // Identical words and a few function words are not coloured.
                        rgiRef[p.fst] = -2;
                        rgiTgt[p.snd] = -2;
                        continue;
                    }
                    // Colours are handed out in the order links are accepted, so the nearest
                    // coloured link gets colour 0 (yellow) and the next one colour 1.
                    rgiRef[p.fst] = iColor;
                    rgiTgt[p.snd] = iColor;
                    iColor++;
                }
            }
            // Only lines with at least one coloured link are printed. A line whose links were all
            // identical or function words produces no output, but still advances the line counter.
            boolean bAligned = false;
            for (int i = 0; i < rgiRef.length; i++) {
                if (rgiRef[i] >= 0) {
                    bAligned = true;
                    break;
                }
            }
            if (bAligned) {
                // The printed block is the line number, a one-row table of the raw source tokens,
                // then the reference and target rows from printTable. Cells of one link share a
                // colour across the two rows.
                StringBuffer sb = new StringBuffer();
                sb.append(iLine);
                sb.append(sNewline);
                sb.append("<table BORDER=0 RULES=NONE FRAME=NONE>");
                sb.append(sNewline);
                for (String sWd : sSrcLine.split(" ")) {
                    sb.append(" <td> " + sWd);
                }
                sb.append(sNewline);
                sb.append("</table>");
                printTable(sb, lpssRef, rgiRef);
                sb.append(sNewline);
                printTable(sb, lpssTgt, rgiTgt);
                sb.append(sNewline);
                sb.append("<p>");
                System.out.println(sb);
            }
            // Advanced for every input line, printed or not, so the number shown matches the
            // line's position in the input files.
            iLine++;
        }
    }

    // Appends one HTML table row with a cell for each word of the (word, label) list, coloured by
    // the matching rgiColor entry. Entries below zero (unlinked or uncoloured) get white, and
    // rgiColor must be at least as long as the list.
    private static void printTable(StringBuffer sb, List<Pair<String, String>> lpssRef, int[] rgiColor) {
        sb.append("<table BORDER=0 RULES=NONE FRAME=NONE>");
        sb.append(sNewline);
        for (int i = 0; i < lpssRef.size(); i++) {
            String sWord = lpssRef.get(i).fst;
            String sColor = "white";
            if (rgiColor[i] >= 0) {
                // Modulo over the six colours. For example, colour index 8 maps to 8 % 6 = 2, the
                // light grey.
                sColor = lsColors.get(rgiColor[i] % lsColors.size());
            }
            sb.append(String.format("<td bgcolor=\"%s\"> %s ", sColor, sWord));
        }
        sb.append(sNewline);
        sb.append("</table>");
    }

    /**
     * Generate morphologically analyzed lemmas or surface forms using a morphological dictionary,
     * using a heuristic to choose one option when the dictionary derivations are ambiguous.
     */
    public static void MorphAnnotate(String sDict, String sVoc, String sToStem, String sTagFile,
                                     String sType, String sOut) {
        // The dictionary is loaded first. matchAll later groups the space-split tokens of each
        // line into spans, one SpanLabel per span, each carrying that span's dictionary
        // derivations.
        MorphDictionary m = new MorphDictionary(sDict);
        Counter<String> counts = new Counter<String>();
        Counter<Pair<String, String>> replacements = new Counter<Pair<String, String>>();
        // Each vocabulary line holds a word and an integer count, separated by a tab. These counts
        // serve only to break ties between lemmas that share the line's tag.
        for (String sLine : new FileEnum(sVoc, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            counts.increment(rgsToks[0], Integer.parseInt(rgsToks[1]));
        }
        System.err.println("Loaded counter, count of \u00d4\u00f8\u03a9tre: " + counts.count("\u00d4\u00f8\u03a9tre"));
        System.err.println("Loaded counter, count of suivre: " + counts.count("suivre"));
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(sOut), "UTF8")));
            // The text and tag files are read one line each per step. The tag line must hold one
            // tag per span returned by matchAll, not one per raw token, as the assertion checks
            // when enabled.
            for (Pair<String, String> pss : PairEnum.of(
                new FileEnum(sToStem, "UTF8"), new FileEnum(sTagFile, "UTF8"))) {
                // Runs of spaces collapse to one, so splitting between words does not yield empty
                // tokens.
                String sLine = pss.fst.replaceAll("[ ]+", " ");
                String[] rgsTags = pss.snd.split(" ");
                List<SpanLabel<MorphDictionary.SurfaceForm>> lsForms = m.matchAll(Arrays.asList(sLine.split(" ")));
                assert lsForms.size() == rgsTags.length : "Error, lines not same length: " + sLine;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < lsForms.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }

                    // We first get all the unique possible lemmas.
                    SpanLabel<MorphDictionary.SurfaceForm> sl = lsForms.get(i);
                    String sTag = rgsTags[i];
                    // Distinct lemmas across all derivations of this span. It is a set, so several
                    // derivations of one lemma count once.
                    Set<String> forms = new HashSet<String>();
                    for (MorphDictionary.Inflection inf : sl.label().derivations) {
                        forms.add(inf.stem.lemma);
                    }
                    String sWord = sl.src();
                    // The surface word is the fallback lemma, kept when the span has no derivation
                    // or no derivation matches the tag.
                    String sLemma = new String(sWord);

                    // If there's only one possible lemma, our case is easy.
                    if (forms.size() == 1) {
                        sLemma = forms.toArray(new String[1])[0];
                    } else if (forms.size() > 1) {
                        // If there is more than one forms, we try to select
                        // according to a morphologically tagged test set. If
                        // there is more than one as well, we select the most
                        // frequent lemma.
                        Set<String> foundLemma = new HashSet<String>();
                        for (MorphDictionary.Inflection inf : sl.label().derivations) {
                            // A derivation survives only if its part of speech equals the tag
                            // exactly (String.equals). The tag file must therefore use the same
                            // tag strings as the dictionary.
                            if (inf.stem.pos.equals(sTag)) {
                                foundLemma.add(inf.stem.lemma);
                            }
                        }
                        // With no tag match, a warning is printed and sLemma stays the surface
                        // word.
                        if (foundLemma.isEmpty()) {
                            System.err.println(
                                    String.format("Warning, no matching tag found for %s || %s", sWord, sTag));
                        } else {
                            if (foundLemma.size() == 1) {
                                sLemma = foundLemma.toArray(new String[1])[0];
                            } else {
                                // Picks the lemma with the highest vocabulary count. A lemma needs
                                // a count above zero to win, and among equal counts the first met
                                // in HashSet order wins. If all counts are zero, sLemma stays the
                                // surface word and every candidate is then recorded as losing to
                                // it.
                                int iMax = 0;
                                for (String s : foundLemma) {
                                    if (counts.count(s) > iMax) {
                                        sLemma = s;
                                        iMax = counts.count(s);
                                    }
                                }
                                // Record which lemmas lost the tie break.
                                foundLemma.remove(sLemma);
                                // Each losing lemma is counted against the winner, so the final
                                // report shows how often each winner-loser pairing was decided.
                                for (String s : foundLemma) {
                                    replacements.increment(Pair.of(sLemma, s));
                                }
                            }
                        }
                    }
                    // Type L writes the lemma alone. Type A writes word||lemma, with the spaces of
                    // multiword spans turned into underscores. Any other type leaves every output
                    // line empty, because sb never grows and no separator is added.
                    if (sType.equals("L")) {
                        sb.append(sLemma);
                    } else if (sType.equals("A")) {
                        sb.append(sWord.replace(" ", "_") + "||" + sLemma.replace(" ", "_"));
                    }
                }
                out.println(sb);
            }
            // The writer is closed only on the success path. An exception while reading or writing
            // is printed, and the remaining lines are not processed.
            out.close();
        } catch (Exception e) {
            System.err.println(e);
        }
        // The tie-break report goes to standard error only when at least one tie among
        // tag-matching lemmas was decided.
        if (replacements.total() > 0) {
            System.err.println("Warning: broke the following ties (left beats right):");
            System.err.println(replacements.prettyPrint());
        }
    }

    /**
     * Reformat a text + tag file format into MST format.
     */
    public static void ConvertGeorgeToMST(String sGeorgeFile, String sOut, boolean bLowerCase) {
        // bNewSentence is true while no token line has been read since the last <sent> marker. As
        // a result, a leading marker or two markers in a row produce no empty sentence.
        boolean bNewSentence = true;
        List<String> lsWords = new ArrayList<String>();
        List<String> lsTags = new ArrayList<String>();
        List<String> toWrite = new ArrayList<String>();
        Set<String> tagSet = new HashSet<String>();
        // End-of-sentence symbol handed to every Derivation; SplitMST reads MST files back with
        // the same literal.
        String sEOS = "%EOS%";
        if (bLowerCase) {
            System.err.println("Lowercasing on.");
        } else {
            System.err.println("Lowercasing off.");
        }
        int iSent = 0;
        for (String sLine : new FileEnum(sGeorgeFile, "UTF8")) {
            // A <sent> line closes the sentence gathered so far. Every other line is one token
            // line, tab separated, with the words in the first column and the tag in the second.
            if (sLine.equals("<sent>")) {
                if (!bNewSentence) {
                    // Each finished sentence becomes one MST block, followed by an empty string
                    // that separates blocks in the output.
                    if (lsWords != null && lsTags != null) {
                        Derivation d = new Derivation(lsWords, lsTags, sEOS);
                        toWrite.add(d.printMST());
                        toWrite.add("");
                        iSent++;
                    }
                    lsWords = new ArrayList<String>();
                    lsTags = new ArrayList<String>();
                    bNewSentence = true;
                }
            } else {
                // A line without a second tab column gives rgsToks of length one, and reading the
                // tag column then throws ArrayIndexOutOfBoundsException.
                String[] rgsToks = sLine.split("[\t]+");
                String sWords = rgsToks[0];
                if (bLowerCase) {
                    sWords = sWords.toLowerCase();
                }
                // All whitespace-separated words of the first column are added to the sentence,
                // while the tag loop below adds one tag per word.
                for (String sWord : TokUtils.whiteSpaceTokenize(sWords)) {
                    lsWords.add(sWord);
                }
                String sPos = rgsToks[1];
                // Only the first word of the column takes the tag as it stands. A line whose first
                // column has several words throws AssertionError at the second word, so the input
                // must hold one word per line.
                boolean bFirst = true;
                for (String sWord : TokUtils.whiteSpaceTokenize(sWords)) {
                    String sPosCur = sPos;
                    if (!bFirst) {
                        // Mark the tags of all but the first word with a leading underscore.
                        sPosCur = "_" + sPos;
                        throw new AssertionError("This code should be dead");
                    }
                    bFirst = false;
                    lsTags.add(sPosCur);
                    tagSet.add(sPosCur);
                }
                bNewSentence = false;
            }
        }
        // Flushes the last sentence, since the input need not end with a <sent> marker.
        if (!bNewSentence) {
            if (lsWords != null && lsTags != null) {
                Derivation d = new Derivation(lsWords, lsTags, sEOS);
                toWrite.add(d.printMST());
                toWrite.add("");
                iSent++;
            }
            lsWords = new ArrayList<String>();
            lsTags = new ArrayList<String>();
            bNewSentence = true;
        }
        // All sentences are buffered in memory and written at once in UTF-8, followed by counts
        // and the tag set on standard error.
        ItWriter.write(toWrite, sOut, "UTF8");
        System.err.println("Wrote " + iSent + " sentences");
        System.err.println("Found " + tagSet.size() + " tags: ");
        System.err.println(tagSet);
    }

    /**
     * Tokenize a text using a morphological dictionary.
     */
    public static void MorphTokenize(String sDictFile, String sToTok, String sOut) {
        // Writes one output line per input line, tokenized by the dictionary's span matching. Each
        // span becomes one token with inner spaces turned into underscores.
        MorphDictionary m = new MorphDictionary(sDictFile);
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(sOut), "UTF8")));
            for (String sLine1 : new FileEnum(sToTok, "UTF8")) {
                String sLine = sLine1.replaceAll("[ ]+", " ");
                List<SpanLabel<MorphDictionary.SurfaceForm>> lsForms = m.matchAll(Arrays.asList(sLine.split(" ")));
                StringBuilder sb = new StringBuilder();
                for (SpanLabel<MorphDictionary.SurfaceForm> sl : lsForms) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    String sWord = sl.src();
                    // Only a span that is exactly ( or ) is replaced by -LRB- or -RRB-;
                    // parentheses inside longer spans stay as they are.
                    if (sWord.equals("(")) {
                        sWord = "-LRB-";
                    } else if (sWord.equals(")")) {
                        sWord = "-RRB-";
                    }
                    sb.append(sWord.replace(" ", "_"));
                }
                out.println(sb);
            }
            // Closed only on success. An exception is printed, and the lines written up to that
            // point may be left unflushed.
            out.close();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // Trains a French tagger on MST data and, when folds are requested, tests it on the held-out
    // fold, writing one HTML concept comparison per test sentence. A learner name starting with A
    // uses hashed features. PA uses passive-aggressive weights, APercep array perceptron weights,
    // and any other name a map-backed perceptron.
    public static void TestFrPosTagger(String sTrainFile, String sMorphDict, String sModelOut, String sDebugOut,
                                       int iOrder, int iPercepIt, String sLearner, int iFold, int iNumFolds) {
        // Beam width for the DP tagger, and the minimum frequency handed to SparseDataTagDict when
        // it builds its dictionary.
        int iBeam = 50;
        int iMinFreq = 5;

        // 1024 * 256 = 262144 feature slots, shared by the hashing factory and the array
        // perceptron so that hashed indexes fit the weight array.
        int iNumFeats = 1024 * 256;
        IFeatureFactory ff;
        if (sLearner.startsWith("A")) {
            ff = new FeatHashFF(iNumFeats);
        } else {
            ff = new TradFF();
        }
        ITagFeatureExtractor tfex = new FrenchTagExtractor(new PosTagExtractor(iOrder, ff), ff);
        ArrayList<Derivation> lAll = new ArrayList<Derivation>();
        for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile, "UTF8"), tfex.eos())) {
            lAll.add(d);
        }
        List<Derivation> lTrain = lAll;
        List<Derivation> lTest = new ArrayList<Derivation>();
        // Without folds there is no test set. All data trains, and the first tenth doubles as the
        // dev set; for example, 1000 sentences give a 100-sentence dev set drawn from the training
        // data.
        List<Derivation> lDev = lAll.subList(0, lAll.size() / 10);
        // With folds, MakeFolds splits by fold number. The dev set is the first 1/iNumFolds of the
        // training part, so 10 folds over 900 training sentences give 90 dev sentences.
        if (iNumFolds > 0) {
            MakeFolds.Instance<Derivation> folds = MakeFolds.make(lAll, iFold, iNumFolds, 0);
            lTrain = folds.lTrain;
            lDev = lTrain.subList(0, lTrain.size() / iNumFolds);
            lTest = folds.lTest;
        }
        Set<String> knownWords = new HashSet<String>();
        // The literal name empty turns off the morphological dictionary in both places it is read.
        // Otherwise the first tab column of each line is a known word.
        if (!sMorphDict.equals("empty")) {
            for (String sLine : new FileEnum(sMorphDict, "UTF8")) {
                String[] rgsToks = sLine.split("\t");
                knownWords.add(rgsToks[0]);
            }
        }
        // The tag dictionary is built from the training derivations only, together with the set of
        // words the morphological dictionary knows.
        SparseDataTagDict td = new SparseDataTagDict(lTrain, knownWords, iMinFreq);

        System.err.printf("Built dictionary with %s entries from data%n", td.size());
        if (!sMorphDict.equals("empty")) {
            // A second pass over the morphological file adds each single-word entry with its tag
            // from the third column. Entries containing a space are skipped.
            for (String sLine : new FileEnum(sMorphDict, "UTF8")) {
                String[] rgsToks = sLine.split("\t");
                String sWords = rgsToks[0];
                String sPos = rgsToks[2];
                if (!sWords.contains(" ")) {
                    td.add(new Operation(sWords, sPos));
                }
            }
            System.err.printf("Dictionary has %s entries after adding morpho dictionary%n", td.size());
        }

        // Train
        Pair<Integer, Double> pid;
        // Each branch puts a differently backed weight vector into the same tagger setup. The
        // trainer returns the best dev iteration and accuracy, and the evaluation below reloads
        // the model from sModelOut plus .obj, so the trainer must have saved it there.
        if (sLearner.equals("PA")) {
            DPTagger tagger = new DPTagger(new PassAggressWV(), tfex, td, iBeam, 1);
            pid = PassAggressTrainer.train(tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
        } else if (sLearner.equals("APercep")) {
            DPTagger tagger = new DPTagger(new ArrayPerceptronWV(iNumFeats), tfex, td, iBeam, 1);
            pid = PerceptronTrainer.train(tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
        } else {
            DPTagger tagger = new DPTagger(new PerceptronWV(), tfex, td, iBeam, 1);
            pid = PerceptronTrainer.train(tagger, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
        }
        System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);

        // Evaluate
        List<String> toPrint = new ArrayList<String>();
        toPrint.add("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
        if (lTest.size() > 0) {
            int iTried = 0;
            int iRight = 0;
            int i = 0;
            // Tests the reloaded model, not any tagger object built in the branches above.
            DPTagger dptAvg = DPTagger.load(sModelOut + ".obj");
            for (Derivation dGold : lTest) {
                Derivation dResp = dptAvg.tag(dGold.input());
                // The first number of the returned point is added to the right count and the
                // second to the tried count, pooling accuracy over tokens.
                Point rsp = dGold.countMatching(dResp);

                // Concepts are extracted from gold and response using the sentence index i, and
                // compared into one HTML fragment per test sentence.
                Set<Concept> conGold = SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, i);
                Set<Concept> conResp = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, i);
                toPrint.add(Concept.compareConceptSets(dGold.input().inSeq(), conGold, conResp));

                iRight += rsp.fst;
                iTried += rsp.snd;
                i++;
            }
            ItWriter.write(toPrint, sDebugOut, "UTF8");
            // Accuracy is right over tried across all test tokens; for example, 950 of 1000 prints
            // 0.9500.
            double dAccuracy = ((double) iRight) / iTried;
            System.err.format("Fold %s: Test accuracy is %1.4f%n", iFold, dAccuracy);
            System.err.println();
        }
    }


    // Compute the tag accuracy of a response tag file against a gold tag file.
    public static void EvalTags(String sGoldTags, String sRespTags) {
        // Each gold line is compared position by position with its response line. Accuracy is
        // pooled over all tokens, not averaged per sentence.
        int iNumTried = 0;
        int iNumRight = 0;
        int iSent = 0;
        for (Pair<String, String> pss : PairEnum.of(new FileEnum(sGoldTags), new FileEnum(sRespTags))) {
            String[] rgsGold = TokUtils.whiteSpaceTokenize(pss.fst);
            String[] rgsResp = TokUtils.whiteSpaceTokenize(pss.snd);
            // The length check runs only with assertions enabled; the message carries the sentence
            // number and both lines.
            assert rgsGold.length == rgsResp.length
                    : "Error, unequal length tag sequences : " + iSent + ": " + pss.fst + " : " + pss.snd;
            for (Pair<String, String> ptt : PairEnum.of(Arrays.asList(rgsGold), Arrays.asList(rgsResp))) {
                if (ptt.fst.equals(ptt.snd)) {
                    iNumRight++;
                }
                iNumTried++;
            }
            iSent++;
        }
        // Percentage with two decimals; for example, 930 right of 1000 prints 93.00. With no
        // tokens at all, 100.0 * 0 / 0 is NaN in double arithmetic.
        System.out.printf("%1.2f%n", 100.0 * iNumRight / iNumTried);
    }

    // Counts lower-cased, single-space-separated words over the whole file and writes the
    // counter's pretty-printed form in UTF-8. Repeated spaces split into empty strings, and those
    // are counted as a word too.
    public static void CountVocab(String sFile, String sFileOut) {
        Counter<String> counter = new Counter<String>();
        for (String sLine : new FileEnum(sFile, "UTF8")) {
            for (String sWord : sLine.split(" ")) {
                counter.increment(sWord.toLowerCase());
            }
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sFileOut), "UTF8"));
            out.write(counter.prettyPrint());
            out.close();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // Tags each whitespace-tokenized line with a saved tagger and writes its tag sequence, one
    // output line per input line, in UTF-8.
    public static void TagNewText(String sModel, String sNewText, String sOut) {
        DPTagger tagger = DPTagger.load(sModel);
        System.err.printf("Loaded tagger, Order = %s, Beam = %s, #Feats = %s%n",
            tagger.order(), tagger.beam(), tagger.weights().size());
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(sOut), "UTF8")));
            int i = 0;
            for (String sLine : new FileEnum(sNewText, "UTF8")) {
                Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sLine)));
                Derivation dResp = tagger.tag(in);
                out.println(TokUtils.appendTokens(dResp.output(), " "));
                i++;
                // Progress on standard error: one number per thousand lines, so 3000 lines show 1
                // 2 3.
                if (i % 1000 == 0) {
                    System.err.print(i / 1000 + " ");
                }
            }
            System.err.println();
            out.close();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // Split MST formatted file into inputs + outputs for ease of comparison/interaction
    public static void SplitMST(String sMst, String sInpt, String sTags) {
        List<String> lsInputs = new ArrayList<String>();
        List<String> lsTags = new ArrayList<String>();
        // The end marker here must match the one used when the file was written;
        // ConvertGeorgeToMST writes with the same %EOS% literal.
        for (Derivation d : Derivation.ReadFromMST(new FileEnum(sMst, "UTF8"), "%EOS%")) {
            lsInputs.add(TokUtils.appendTokens(d.input().inSeq(), " "));
            lsTags.add(TokUtils.appendTokens(d.output(), " "));
        }
        ItWriter.write(lsInputs, sInpt, "UTF8");
        ItWriter.write(lsTags, sTags, "UTF8");
    }

    /**
     * Count the post-edit entries in a CSV file, and how many of them have English as source.
     */
    public static void ProcessPostEdits(String sCsvFile) {
        // Every line of the file is parsed as one entry. Only an exact EN source language counts
        // toward the second total.
        int iTotal = 0;
        int iNumEnSrc = 0;
        PostEditEntry pe;
        for (String sLine : new FileEnum(sCsvFile)) {
            pe = new PostEditEntry(sLine);
            ++iTotal;
            if (pe.srcLang.equals("EN")) {
                ++iNumEnSrc;
            }
        }
        System.err.printf("%s total entries, with %s into French.%n", iTotal, iNumEnSrc);
    }

    // Aligns each pair of lines from two parallel files word by word and prints the alignment. It
    // then prints each maximal run of non-identical operations as "### src ||| tgt", with -
    // standing for an empty side.
    public static void PrintEdits(String sPort, String sRev, String sOut) {
        Vocabulary<String> opVoc = new Vocabulary<String>();
        // Operation names are registered first, so they take fixed indexes 0 to 3 in opVoc before
        // the aligner uses it.
        for (String s : new String[]{"start", "sub","ins", "del"}) {
            opVoc.lookupIndex(s);
        }
        FeatureFactory ff = new FeatureFactory();
        SimpleWV wv = new SimpleWV();
        String sClass = "t";
        // Insert, delete and replace features of class t each get weight -1, and no other weight
        // is set, so edits lower an alignment's score.
        wv.add(ff.build("NOP", "ins", sClass), -1.0);
        wv.add(ff.build("NOP", "del", sClass), -1.0);
        wv.add(ff.build("NOP", "rplc", sClass), -1.0);
        StrEditAligner strAligner = new StrEditAligner(new StrEditScorer(ff, wv, true), opVoc, false);

        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(sOut), "UTF8")));
            for (Pair<String, String> pss : PairEnum.of(
                    new FileEnum(sPort, "UTF8"), new FileEnum(sRev, "UTF8"))) {
                // Lines are lower-cased before tokenizing, so words that differ only in case align
                // as identical.
                String[] rgsSrc = TokUtils.whiteSpaceTokenize(pss.fst.toLowerCase());
                String[] rgsTgt = TokUtils.whiteSpaceTokenize(pss.snd.toLowerCase());
                StrEditInstance inst = strAligner.getIntance(
                        Arrays.asList(rgsSrc), Arrays.asList(rgsTgt), sClass);
                StrEditAlignment align = inst.align();
                List<StrEditAlignment.StrEditOp> ops = align.ops();

                StringBuilder sSrc = new StringBuilder();
                StringBuilder sTgt = new StringBuilder();
                out.println(align);
                // Consecutive changed operations are gathered into sSrc and sTgt. An operation
                // whose source equals its target ends the run and prints it; for example, "the cat
                // sat" against "the dog sat" prints "### cat ||| dog".
                for (int i = 0; i < ops.size(); ++i) {
                    StrEditAlignment.StrEditOp op = ops.get(i);
                    if (op.src().equals(op.tgt())) {
                        if (sSrc.length() != 0 || sTgt.length() != 0) {
                            if (sSrc.length() == 0) {
                                sSrc.append("-");
                            }
                            if (sTgt.length() == 0) {
                                sTgt.append("-");
                            }
                            out.printf("### %s ||| %s%n", sSrc, sTgt);
                            sSrc = new StringBuilder();
                            sTgt = new StringBuilder();
                        }
                    } else {
                        // A side shown as - in an operation adds no word. An insertion of la, for
                        // example, leaves sSrc unchanged and adds la to sTgt.
                        if (!op.src().equals("-")) {
                            if (sSrc.length() != 0) {
                                sSrc.append(" ");
                            }
                            sSrc.append(op.src());
                        }
                        if (!op.tgt().equals("-")) {
                            if (sTgt.length() != 0) {
                                sTgt.append(" ");
                            }
                            sTgt.append(op.tgt());
                        }
                    }
                }
                // Flushes a run of changes that reaches the end of the line, since no later
                // identical operation will print it.
                if (sSrc.length() != 0 || sTgt.length() != 0) {
                    if (sSrc.length() == 0) {
                        sSrc.append("-");
                    }
                    if (sTgt.length() == 0) {
                        sTgt.append("-");
                    }
                    out.printf("### %s ||| %s%n", sSrc, sTgt);
                }
            }
            out.close();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // Aligns each post-edit line pair with the morphology-aware aligner. It writes the line number
    // and both lines as coloured word spans, one block per pair.
    public static void MorphAlignEdits(String sPort, String sRev, String sMorphoDict, String sOut) {
        PEMorphAlign pem = new PEMorphAlign(new MorphDictionary(sMorphoDict));
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(sOut), "UTF8")));
            int iLine = 0;
            for (Pair<String, String> pss : PairEnum.of(
                    new FileEnum(sPort, "UTF8"), new FileEnum(sRev, "UTF8"))) {
                String[] rgsSrc = pss.fst.split(" ");
                String[] rgsTgt = pss.snd.split(" ");
                List<PEMorphAlign.Link> links = pem.align(rgsSrc, rgsTgt);
                // Per-token link type. Tokens covered by no link keep 0, which printTable shows in
                // red like any type other than 1, 2 and 3.
                int[] rgiSrcTypes = new int[rgsSrc.length];
                int[] rgiTgtTypes = new int[rgsTgt.length];
                for (PEMorphAlign.Link l : links) {
                    // A negative start means the link has no tokens on that side; otherwise fst to
                    // snd is an inclusive range. A later link overwrites the type of an earlier
                    // one on shared tokens.
                    if (l.src.fst >= 0) {
                        for (int i = l.src.fst; i <= l.src.snd; ++i) {
                            rgiSrcTypes[i] = l.type;
                        }
                    }
                    if (l.tgt.fst >= 0) {
                        for (int i = l.tgt.fst; i <= l.tgt.snd; ++i) {
                            rgiTgtTypes[i] = l.type;
                        }
                    }
                }
                StringBuffer sb = new StringBuffer();
                sb.append(iLine);
                sb.append(sNewline);
                printTable(sb, rgsSrc, rgiSrcTypes);
                sb.append(sNewline);
                sb.append(sNewline);
                printTable(sb, rgsTgt, rgiTgtTypes);
                sb.append(sNewline);
                out.println(sb);
                iLine++;
            }
            out.close();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // Link type 1 is printed plain; every other type is coloured.
    private static void printTable(StringBuffer sb, String[] rgsToks, int[] rgiTypes) {
        for (int i = 0; i < rgsToks.length; ++i) {
            String sWord = rgsToks[i];
            if (rgiTypes[i] == 1) {
                sb.append(sWord + " ");
            } else {
                // Type 2 is blue and type 3 green; any other type, including 0 for unlinked
                // tokens, is red.
                String sColor = "red";
                if (rgiTypes[i] == 2) {
                    sColor = "blue";
                } else if (rgiTypes[i] == 3) {
                    sColor = "green";
                }
                sb.append(String.format("<span style=\"color:%s\">%s</span> ", sColor, sWord));
            }
        }
    }


    /** Merge visualization and original source files for easy viewing in a browser */
    public static void AugVisWSrc(String sVis, String sSrcPara, String sTgtPara, String sOut) {
        List<Pair<String, String>> lsParaSrcTgt_noSpace = new ArrayList<Pair<String, String>>();
        List<Pair<String, String>> lsParaSrcTgt = new ArrayList<Pair<String, String>>();
        for (Pair<String, String> pss : PairEnum.of(new FileEnum(sSrcPara, "UTF8"), new FileEnum(sTgtPara, "UTF8"))) {
            // Keeping only ASCII letters lets a visualized sentence be found inside its paragraph
            // despite differences in spacing, punctuation or accents. For example, "Le chat, noir"
            // reduces to Lechatnoir.
            lsParaSrcTgt_noSpace.add(Pair.of(pss.fst.replaceAll("[^a-zA-Z]", ""), pss.snd.replaceAll("[^a-zA-Z]", "")));
            lsParaSrcTgt.add(pss);
        }
        // iPara is a cursor that only moves forward, so sentences in the visualization must appear
        // in the same order as their paragraphs.
        int iPara = -1;
        int iSent = 1;
        int iNumLoops = 0;
        String sPara = null;
        try {
            for (HtmlSentPair h : HtmlSentPair.ReadFromFile(sVis)) {
                String sPort = h.sPort.replaceAll("[^a-zA-Z]", "");


                // Advances to the next target paragraph until one contains the sentence; the first
                // pass always moves from -1 to 0. If no later paragraph matches, get throws
                // IndexOutOfBoundsException, which the catch prints, ending the run.
                while (iPara == -1 || !sPara.contains(sPort)) {
                    // More than five advances for one sentence only prints a warning; the search
                    // continues.
                    if (iNumLoops > 5) {
                        System.err.println("Stuck?");
                    }
                    iPara++;
                    sPara = lsParaSrcTgt_noSpace.get(iPara).snd;
                    iNumLoops++;
                }
                // Only sentences whose sPort and sRev differ get a file, numbered from 1 in the
                // order they are met.
                if (!h.sPort.equals(h.sRev)) {
                    // The UTF-8 byte order mark is written raw and flushed before the text writer
                    // wraps the stream, so it lands first in the file.
                    byte[] utf8_bom = "\uFEFF".getBytes("UTF-8");
                    FileOutputStream fout = new FileOutputStream(sOut + "." + Integer.toString(iSent++) + ".txt");
                    fout.write(utf8_bom);
                    fout.flush();
                    PrintWriter out = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(fout, "UTF8")));
                    // The file body is the source-side paragraph, an empty line, then the
                    // visualization entry.
                    out.println(lsParaSrcTgt.get(iPara).fst);
                    out.println();
                    out.print(h);
                    out.close();
                }
                iNumLoops = 0;
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Print the top N-best translations for a particular index.
     */
    public static void PrintNBest(String sCurrentModelFile, String sFeatFile, String sTargetFile, int iTargetIndex) {
        // Model lines hold a feature name and a weight. Registering each name gives it the index
        // of its line, which is how the dense feature columns are named below.
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        SimpleWV wv = new SimpleWV();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            Feature f = ff.build(sLine.split(" ")[0]);
            voc.lookupIndex(f);
            wv.add(f, Double.parseDouble(sLine.split(" ")[1]));
        }
        List<Pair<String, Double>> lToSort = new ArrayList<Pair<String, Double>>();
        // Both files are tab separated with the example index first. The feature file then holds
        // dense values in model order, and the target file the hypothesis text in its second
        // column.
        for (Pair<String, String> pss : PairEnum.of(new FileEnum(sFeatFile), new FileEnum(sTargetFile))) {
            String[] rgsFeats = pss.fst.split("\t");
            String[] rgsTarget = pss.snd.split("\t");
            assert rgsFeats[0].equals(rgsTarget[0]);
            int iIndex = Integer.parseInt(rgsFeats[0]);
            // Only hypotheses of the requested example are scored; the rest are skipped.
            if (iIndex == iTargetIndex) {
                HashRealFV fv = new HashRealFV();
                for (int i = 1; i < rgsFeats.length; ++i) {
                    // Column i holds the value of the feature on model line i - 1, since column 0
                    // is the example index.
                    fv.append(voc.lookup(i - 1), Double.parseDouble(rgsFeats[i]));
                }
                double dScore = wv.score(fv);
                lToSort.add(Pair.of(rgsTarget[1], dScore));
            }
        }
        // Sorted ascending by score then reversed, so the ten printed are the highest scoring;
        // fewer print if the example has fewer hypotheses.
        Collections.sort(lToSort, new PairSndComparer<String, Double>());
        Collections.reverse(lToSort);
        for (Pair<String, Double> psd : lToSort.subList(0, Math.min(10, lToSort.size()))) {
            System.out.println(psd);
        }
    }

    /**
     * Print the one best for each example index.
     */
    public static void PrintOneBest(String sCurrentModelFile, String sFeatFile, String sTargetFile, String sOutFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        SimpleWV wv = new SimpleWV();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            Feature f = ff.build(sLine.split(" ")[0]);
            voc.lookupIndex(f);
            wv.add(f, Double.parseDouble(sLine.split(" ")[1]));
        }
        List<String> toPrint = new ArrayList<String>();
        List<Double> maxes = new ArrayList<Double>();
        for (Pair<String, String> pss : PairEnum.of(new FileEnum(sFeatFile), new FileEnum(sTargetFile, "UTF8"))) {
            String[] rgsFeats = pss.fst.split("\t");
            String[] rgsTarget = pss.snd.split("\t");
            assert rgsFeats[0].equals(rgsTarget[0]);
            int iIndex = Integer.parseInt(rgsFeats[0]);
            // Indexes must arrive in increasing order without gaps: a new slot opens only when the
            // index equals the number of slots so far, as in 0, 1, 2. A jump such as 0 to 2 makes
            // get throw.
            if (iIndex == maxes.size()) {
                maxes.add(Double.NEGATIVE_INFINITY);
                toPrint.add("");
            }
            HashRealFV fv = new HashRealFV();
            for (int i = 1; i < rgsFeats.length; ++i) {
                fv.append(voc.lookup(i - 1), Double.parseDouble(rgsFeats[i]));
            }
            double dScore = wv.score(fv);
            // Strictly greater, so among equal scores the earlier hypothesis is kept. The
            // negative-infinity start lets any finite score take the slot.
            if (dScore > maxes.get(iIndex)) {
                maxes.set(iIndex, dScore);
                toPrint.set(iIndex, rgsTarget[1]);
            }
        }
        ItWriter.write(toPrint, sOutFile, "UTF8");
    }

    //<editor-fold desc="Model manipulation/preparation">

    /**
     * Read in a portage weight file and write it out as an initial mira file:
     * the weight count, a "1", then one line per weight with its index and the weight twice.
     */
    public static void PortageWeightsToInitMira(String sCurModelIni, String sMiraFile) {
        List<Double> lWeights = new ArrayList<Double>();
        for (String sLine : new FileEnum(sCurModelIni)) {
            // Takes the second whitespace token of each line as the weight. The feature name is
            // dropped, and line position stands for the feature.
            lWeights.add(Double.parseDouble(TokUtils.whiteSpaceTokenize(sLine)[1]));
        }
        List<String> toWrite = new ArrayList<String>();
        toWrite.add("" + lWeights.size());
        toWrite.add("1");
        for (int i = 0; i < lWeights.size(); ++i) {
            double dWeight = lWeights.get(i);
            // For example, a weight of 0.5 on the third line writes 2, 0.5 and 0.5, tab separated.
            toWrite.add(String.format("%s\t%s\t%s", i, dWeight, dWeight));
        }
        ItWriter.write(toWrite, sMiraFile);
    }

    /**
     * Combine multiple saved models into one.
     */
    public static void CombineModels(String sOutputFile, String... args) {
        // All listed model files are merged by WeightVectors.combineModels, and the result is
        // saved under the output name.
        IWeightVector wv = WeightVectors.combineModels(Arrays.asList(args));
        wv.saveToFile(sOutputFile);
    }

    /**
     * Load a saved model from disk and write out its averaged weights,
     * named by the features of the given model file.
     */
    public static void AverageModel(String sCurModelIni, String sIn, String sOut) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        for (String sLine : new FileEnum(sCurModelIni)) {
            // The vocabulary only names the indexes of the saved weights, so the model file must
            // list features in the order the weights were trained with.
            voc.lookupIndex(ff.build(sLine.split(" ")[0]));
        }
        IWeightVector wv = WeightVectors.load(sIn);
        WeightVectors.saveFlatWeights(wv.average(), voc, sOut);
    }

    //</editor-fold>

    //<editor-fold desc="Global post-processing">

    /**
     * Given multiple bleu count files, combine them back into a single count file,
     * each input scaled by one over the number of inputs.
     */
    public static void CombineBleuCounts(String sOutCounts, String... inCounts) {
        BleuScorer scorer = new BleuScorer();
        for (String sFile : inCounts) {
            BleuScorer subScorer = new BleuScorer(sFile);
            // Scaling each file by 1/n makes the total the mean of the inputs; with three files,
            // every count is multiplied by one third before it is folded in.
            subScorer.scaleCounts(1.0 / inCounts.length);
            scorer.foldIn(subScorer);
        }
        scorer.saveToFile(sOutCounts);
    }

    /** Read in a single bleu count file and spit out its bleu score */
    public static void ScoreCountFile(String sBleuFile) {
        BleuScorer scorer = new BleuScorer(sBleuFile);
        System.out.printf("%1.2f%n", scorer.calcBleu(false));
    }


    /** Shard a corpus file into a number of output files, distributing lines in a round-robin fashion */
    public static void ShardCorpus(String sCorpus, String... outFiles) {
        List<List<String>> llToPrint = new ArrayList<List<String>>();
        int iShards = outFiles.length;
        for (int i = 0; i < iShards; ++i) {
            llToPrint.add(new ArrayList<String>());
        }
        int i = 0;
        for (String sLine : new FileEnum(sCorpus, "UTF8")) {
            llToPrint.get(i % iShards).add(sLine);
            ++i;
        }
        for (int shard = 0; shard < iShards; ++shard) {
            ItWriter.write(llToPrint.get(shard), outFiles[shard]);
        }
    }

    //</editor-fold>

    /**
     * Run a single round of lattice MIRA: decode the sources, train on the resulting lattices,
     * and save the weights and BLEU counts.
     */
    public static void MiraLatticeStep(String sConfFile, int iRandomSeed) {
        // Fixed settings: one training pass per call and 1e-8 as the epsilon handed to the weight
        // vector.
        double dEps = 1e-8;
        int iNumIt = 1;
        int iKbest = 1;
        // Seeded, so the same seed gives the same shuffled example order.
        Random rand = new Random(iRandomSeed);

        // Keys read with true as the third argument are the file and command settings. C, decay,
        // density and background fall back to the defaults given when absent.
        ConfigUtil conf = ConfigUtil.LoadFromFile(new FileEnum(sConfFile));
        String sModelInFile = conf.getString("modelInFile", null, true);
        String sModelOutFile = conf.getString("modelOutFile", null, true);
        String sPortageWeights = conf.getString("portageIniWeights", null, true);
        String sBleuCountInFile = conf.getString("bleuCountInFile", null, true);
        String sBleuCountOutFile = conf.getString("bleuCountOutFile", null, true);
        String sLatticeCmd = conf.getString("decodeCmd", null, true);
        String sWeightCmd = conf.getString("weightCmd", null, true);
        String sSrcFile = conf.getString("srcFile", null, true);
        String sRefFile = conf.getString("refFiles", null, true);
        String sTmpLatFile = conf.getString("latticeTmpFile", null, true);
        double dC = conf.getDouble("C", 0.01);
        double dDecay = conf.getDouble("decay", 0.999);
        double dDensity = conf.getDouble("density", Double.MAX_VALUE);
        MiraBackground bg = conf.getEnum("background", MiraBackground.Oracle);

        // Any key in the file that was never read is reported, so a misspelled key shows up here
        // instead of silently leaving a default in place.
        Set<String> unusedParams = conf.getUnused();
        if (!unusedParams.isEmpty()) {
            System.err.println("Warning: unused keys " + unusedParams);
        }

        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        List<Double> ldInit = new ArrayList<Double>();
        double dSqNorm = 0;
        boolean bFlatInit = false;
        // Each line is a feature name with an optional weight. A name alone gets 0 and marks the
        // start as flat, and names are registered in line order so feature i comes from line i.
        for (String sLine : new FileEnum(sPortageWeights)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            Feature f = ff.build(rgsToks[0]);
            voc.lookupIndex(f);
            double dVal = 0.0;
            if (rgsToks.length > 1) {
                dVal = Double.parseDouble(rgsToks[1]);
            } else {
                bFlatInit = true;
            }
            ldInit.add(dVal);
            dSqNorm += dVal * dVal;
        }
        if (bFlatInit) {
            System.err.println("Using flat portageIniWeights");
        }
        // Rescales to unit length when the squared norm exceeds 1; for example, weights 3 and 4
        // have squared norm 25 and become 0.6 and 0.8. A vector already inside the unit ball is
        // left as it is.
        if (dSqNorm > 1.0) {
            System.err.printf("Normalizing portageIniWeights from %1.2f to 1.00%n", dSqNorm);
            for (int i = 0; i < ldInit.size(); ++i) {
                ldInit.set(i, ldInit.get(i) / Math.sqrt(dSqNorm));
            }
        }

        // One matcher per reference line. The source file must have as many lines, which the
        // assertion checks only when assertions are enabled.
        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        List<String> lSrcs = new ArrayList<String>();
        for (String src : new FileEnum(sSrcFile, "UTF8")) {
            lSrcs.add(src);
        }
        assert lMatchers.size() == lSrcs.size() : "Error: Reference and Source counts don't match";

        // Each source is decoded through a CanoeCaller built from the density, decoding command,
        // temporary lattice path and weight command, and is stored as a training bundle.
        CanoeCaller canoe = new CanoeCaller(dDensity, sLatticeCmd, sTmpLatFile, sWeightCmd);
        List<SMTMiraLatticeTrain.Bundle> lTrain = new ArrayList<SMTMiraLatticeTrain.Bundle>();
        for (Pair<String, BleuMatcher> psb : PairEnum.of(lSrcs, lMatchers)) {
            String sSrc = psb.fst;
            BleuMatcher matcher = psb.snd;
            int iSrcLen = TokUtils.whiteSpaceTokenize(sSrc).length;
            // lTrain.size() before the add is the new bundle's index, so indexes run 0, 1, 2 in
            // source order.
            lTrain.add(SMTMiraLatticeTrain.DecodeBundle(lTrain.size(), canoe, sSrc, matcher, iSrcLen));
        }

        IExSampler<SMTMiraLatticeTrain.Bundle> train =
                new ShuffleListExSampler<SMTMiraLatticeTrain.Bundle>(lTrain, rand);
        ArrayNbestMiraWV wv;
        // The literal empty means no earlier model, so weights start from portageIniWeights.
        // Otherwise the weights and totals saved by an earlier step are loaded.
        if (sModelInFile.equals("empty")) {
            System.err.println("Initializing wv from portageIniWeights");
            wv = new ArrayNbestMiraWV(voc.size(), dC, dEps);
            wv.initialize(ArrayUtils.makeDoubleArray(ldInit));
        } else {
            System.err.println("Initializing wv from modelInFile");
            wv = new ArrayNbestMiraWV(sModelInFile, dC, dEps);
        }

        BleuScorer scorer;
        // Without earlier counts, the BLEU background is primed by primeForOrange. Otherwise the
        // counts saved by an earlier step carry on, so successive steps build on each other's
        // statistics.
        if (sBleuCountInFile.equals("empty")) {
            scorer = new BleuScorer();
            scorer.primeForOrange();
        } else {
            scorer = new BleuScorer(sBleuCountInFile);
        }
        System.err.println("Writing weights to " + sModelOutFile + " and counts to " + sBleuCountOutFile);

        File tempFile = null;
        try {
            tempFile = File.createTempFile("miraTrain.", ".model");
        } catch (IOException e) {
            e.printStackTrace();
        }
        SMTMiraLatticeTrain trainer = new SMTMiraLatticeTrain();
        // No hypothesis memory is used here (null); the trainer writes its intermediate model to
        // the temporary file.
        trainer.train(
                wv, train, voc, scorer, null,
                1, iNumIt, dDecay, bg, tempFile.getAbsolutePath());
        tempFile.delete();
        // Weights with totals go to modelOutFile and the BLEU counts to bleuCountOutFile, which a
        // later step can name as its modelInFile and bleuCountInFile.
        wv.saveWeightsAndTotalsToFile(sModelOutFile);
        scorer.saveToFile(sBleuCountOutFile);
        System.err.println("Done writing " + sModelOutFile + " and " + sBleuCountOutFile);
    }

    // Loads every lattice in a directory into training bundles and prints the elapsed seconds and
    // vocabulary size, as a timing check of lattice loading.
    public static void LatticeTrainReadTest(String sLatDir) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        Vocabulary<Feature> fvoc = new Vocabulary<Feature>();
        List<SMTMiraLatticeTrain.Bundle> lTrain = new ArrayList<SMTMiraLatticeTrain.Bundle>();
        int i = 0;
        System.err.println("Loading lattices");
        double dFullDensity = 0;
        double dPrunedDensity = 0;
        long iStart = System.currentTimeMillis();
        for (String sLatFile : CarmelLattice.list(sLatDir)) {
            System.err.println("Loading " + sLatFile);

            // Set up source length, reference, and matcher, and load lattice
            BleuMatcher matcher = new BleuMatcher(new String[]{".", ".", ".", "."}, 4);
            // Placeholder matcher and a source length of 0: only loading is exercised, not BLEU.
            int iSrcLen = 0;
            CarmelLattice lFull = new CarmelLattice(new File(sLatDir, sLatFile).getPath(), fvoc, svoc);

            lTrain.add(SMTMiraLatticeTrain.LatticeBundle(i, lFull, matcher, iSrcLen));
            // Progress mark every 100 lattices, starting with the first.
            if (i % 100 == 0) {
                System.err.print(i + ".");
            }
            ++i;
        }
        long iEnd = System.currentTimeMillis();
        System.err.printf(": Took %s seconds. Average density (B/A): %1.0f/%1.0f. Loaded %s voc entries.%n",
                (iEnd - iStart) / 1000, dFullDensity / i,
                dPrunedDensity / i, svoc.size());
    }


    // Trains MIRA weights over lattices, one per source line, and prints each feature with its
    // final weight. An optional hypothesis memory file is loaded before training and saved after
    // it.
    public static void MiraTrainLattice(String sCurrentModelFile, String sLatDir, // Lattice file for each input
                                        String sRefFile, String sSrcFile, String sMemFile,
                                        double dC, double dDecay, MiraBackground bg, double dDensity, int iNumIt) {
        System.err.printf("Lattice Mira training with C=%s, Decay=%s, Background=%s, Density=%s, for a max of %s iterations%n",
                dC, dDecay, bg, dDensity, iNumIt);
        Random r = new Random(1);
        Vocabulary<String> svoc = new Vocabulary<String>();
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        List<Double> ldInit = new ArrayList<Double>();
        double dSqNorm = 0;
        boolean bFlatInit = false;
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            Feature f = ff.build(rgsToks[0]);
            voc.lookupIndex(f);
            // A name without a weight starts at 0.001 rather than 0, so a flat start still gives a
            // non-zero vector.
            double dVal = 0.001;
            if (rgsToks.length > 1) {
                dVal = Double.parseDouble(rgsToks[1]);
            } else {
                bFlatInit = true;
            }
            ldInit.add(dVal);
            dSqNorm += dVal * dVal;
        }
        if (bFlatInit) {
            System.err.println("Using flat initialization");
        }
        // Same unit-length rescaling as in the other MIRA commands. For example, 30 features all
        // at 0.5 have squared norm 7.5, and each becomes 0.5 / √7.5 ≈ 0.183.
        if (dSqNorm > 1.0) {
            System.err.printf("Normalizing input weights from %1.2f to 1.00%n", dSqNorm);
            for (int i = 0; i < ldInit.size(); ++i) {
                ldInit.set(i, ldInit.get(i) / Math.sqrt(dSqNorm));
            }
        }

        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        // The literal empty turns the memory off (null); otherwise it is loaded with one set per
        // reference.
        List<Set<OptiHyp>> memory = sMemFile.equals("empty") ? null : OptiHyp.loadMemory(sMemFile, lMatchers.size());

        List<SMTMiraLatticeTrain.Bundle> lTrain = new ArrayList<SMTMiraLatticeTrain.Bundle>();
        int i = 0;
        System.err.println("Loading lattices");
        List<String> lsLattices;
        String sLatPrefix;
        List<Iterable<String>> llIn = new ArrayList<Iterable<String>>();
        // A directory is listed for lattice files. Anything else is treated as a glob, whose
        // results are used as they stand (a null parent), so absolute globs work too.
        if (new File(sLatDir).isDirectory()) {
            lsLattices = Arrays.asList(CarmelLattice.list(sLatDir));
            sLatPrefix = sLatDir;
        } else {
            lsLattices = Arrays.asList(DirWalker.listGlob(sLatDir));
            sLatPrefix = null;
        }
        List<String> lsSrcs = new ArrayList<String>();
        for (String src : new FileEnum(sSrcFile, "UTF8")) {
            lsSrcs.add(src);
        }
        // Lattices, references and sources must agree in count; these checks run only with
        // assertions enabled.
        assert lMatchers.size() == lsLattices.size() : "Error: Lattice and Reference counts don't match: "
                + lMatchers.size() + " != " + lsLattices.size();
        assert lsSrcs.size() == lsLattices.size() : "Error: Lattice and Source counts don't match";
        llIn.add(lsLattices);
        llIn.add(lsSrcs);
        double dFullDensity = 0;
        double dPrunedDensity = 0;
        long iStart = System.currentTimeMillis();
        // Each step yields a list with the lattice name at position 0 and the source line at
        // position 1, and i tracks the matching reference.
        for (List<String> lIn : ListEnum.of(llIn)) {
            // With a null parent, new File(null, name) uses the name as it stands, which is how
            // glob results pass through unchanged.
            String sLatFile = new File(sLatPrefix, lIn.get(0)).getPath();
            String sSrc = lIn.get(1);
            BleuMatcher matcher = lMatchers.get(i);
            int iSrcLen = TokUtils.whiteSpaceTokenize(sSrc).length;
            CarmelLattice lFull = new CarmelLattice(sLatFile, voc, svoc);

            // Prune the lattice to the requested density, then annotate it with BLEU statistics.
            dFullDensity += ((double) lFull.edgeCount() / matcher.shortestLen());
            lFull.densityPrune(dDensity, matcher.shortestLen());
            // Density is edges per word of the shortest reference; for example, 600 edges over a
            // 20-word reference gives 30. Both sums are divided by the lattice count when printed.
            dPrunedDensity += ((double) lFull.edgeCount() / matcher.shortestLen());
            // Annotation runs after pruning, so only edges that survived the cut carry BLEU
            // statistics.
            lFull.bleuAnnotate(matcher);
            lTrain.add(SMTMiraLatticeTrain.LatticeBundle(i, lFull, matcher, iSrcLen));
            if (i % 100 == 0) {
                System.err.print(i + ".");
            }
            ++i;
        }
        long iEnd = System.currentTimeMillis();
        System.err.printf(": Took %s seconds. Average density (B/A): %1.0f/%1.0f. Loaded %s voc entries.%n",
                (iEnd - iStart) / 1000, dFullDensity / i,
                dPrunedDensity / i, svoc.size());


        // The MIRA array has one slot per registered feature, filled from the possibly rescaled
        // starting weights.
        ArrayNbestMiraWV weights = new ArrayNbestMiraWV(voc.size(), dC, 1e-8);
        weights.initialize(ArrayUtils.makeDoubleArray(ldInit));
        // Seed 1 makes the shuffled example order repeat across runs.
        IExSampler<SMTMiraLatticeTrain.Bundle> train =
                new ShuffleListExSampler<SMTMiraLatticeTrain.Bundle>(lTrain, r);
        BleuScorer scorer = new BleuScorer();
        // The Orange background is primed by primeForOrange. Any other background starts from one
        // four-dot sentence matched against itself.
        if (bg == MiraBackground.Orange) {
            scorer.primeForOrange();
        } else {
            scorer.foldIn(". . . .", ". . . .");
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("miraTrain.", ".model");
        } catch (IOException e) {
            e.printStackTrace();
        }

        SMTMiraLatticeTrain trainer = new SMTMiraLatticeTrain();
        trainer.train(
                weights, train, voc, scorer, memory,
                1, iNumIt, dDecay, bg, tempFile.getAbsolutePath());
        // The final weights are read back from the trainer's temporary file by feature name and
        // printed in vocabulary order.
        SimpleWV wvFinal = new SimpleWV(tempFile.getAbsolutePath(), ff);

        for (i = 0; i < voc.size(); ++i) {
            Feature f = voc.lookup(i);
            System.out.println(f + " " + wvFinal.weight(f));
        }
        tempFile.delete();
        // The memory updated during training is written back to the file it was loaded from.
        OptiHyp.saveMemory(memory, sMemFile);
    }

    // Prints every n-best hypothesis as an OptiHyp line prefixed by its running bundle number and
    // a tab. The model file fixes the feature order, and -2 is passed as the BLEU column.
    public static void ToOptiHyp(String sCurrentModelFile, String sFeatFile, String sBleuFile,
                                 String sTgtFile, String sRefFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        SimpleWV wvInit = new SimpleWV();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsSpc = sLine.split(" ");
            Feature f = ff.build(rgsSpc[0]);
            voc.lookupIndex(f);
            if (rgsSpc.length > 1) {
                wvInit.add(f, Double.parseDouble(sLine.split(" ")[1]));
            }
        }
        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        Iterable<SMTMiraNBestTrain.Bundle> lTrain = new BundleStream(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, -2);
        int iIndex = 0;
        // iIndex counts bundles in the order BundleStream yields them.
        for (SMTMiraNBestTrain.Bundle bundle : lTrain) {
            for (int i = 0; i < bundle.size(); ++i) {
                OptiHyp hyp = new OptiHyp(bundle.getFeatures(i), bundle.getMatches(i));
                System.out.println(Integer.toString(iIndex) + '\t' + hyp);
            }
            iIndex++;
        }
    }

    // Writes each distinct hypothesis of every example once. Two hypotheses count as the same when
    // their target string and their OptiHyp, built from features and matches, are equal as a pair.
    public static void CheckForDupes(String sCurrentModelFile, String sFeatFile, String sBleuFile,
                                     String sTgtFile, String sRefFile, String sOutFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        SimpleWV wvInit = new SimpleWV();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsSpc = sLine.split(" ");
            Feature f = ff.build(rgsSpc[0]);
            voc.lookupIndex(f);
            if (rgsSpc.length > 1) {
                wvInit.add(f, Double.parseDouble(sLine.split(" ")[1]));
            }
        }
        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        Iterable<SMTMiraNBestTrain.Bundle> lTrain = new BundleStream(sFeatFile, sBleuFile,
                sTgtFile, lsRefs, voc, -2);
        int iIndex = 0;
        PrintWriter out = ItWriter.getStream(sOutFile);
        for (SMTMiraNBestTrain.Bundle bundle : lTrain) {
            // Maps each distinct hypothesis to the positions where it occurs in the bundle. Only
            // the keys are printed, in HashMap iteration order rather than n-best order.
            Map<Pair<String, OptiHyp>, List<Integer>> hyps =
                    new HashMap<Pair<String, OptiHyp>, List<Integer>>();
            for (int i = 0; i < bundle.size(); ++i) {
                Pair<String, OptiHyp> hyp =
                        Pair.of(bundle.getTarget(i), new OptiHyp(bundle.getFeatures(i), bundle.getMatches(i)));
                List<Integer> liItems = hyps.get(hyp);
                if (liItems == null) {
                    liItems = new ArrayList<Integer>();
                    hyps.put(hyp, liItems);
                }
                liItems.add(i);
            }
            for (Pair<String, OptiHyp> hyp : hyps.keySet()) {
                out.println(Integer.toString(iIndex) + '\t' + hyp.snd);
            }
            iIndex++;
        }
        out.close();
    }

    // Trains PRO weights from either a hypothesis memory file or n-best feature, BLEU and target
    // files. SMTMiraNBestTrain.trainPro does the work and writes sOutFile.
    public static void ProTrainNbest(String sCurrentModelFile, String sFeatFile, String sBleuFile,
                                          String sTgtFile, String sRefFile, SMTMiraNBestTrain.ProMeth meth,
                                          boolean bOriginal, double dInterp, int iBleuCol, double dReg,
                                          int iRandSeed, String sOutFile) {
        System.err.printf("Training PRO (v1.0) with meth=%s, interp=%s, bleuCol=%s, reg=%s, random seed=%s%n",
                meth, dInterp, iBleuCol, dReg, iRandSeed);

        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        SimpleWV wvInit = new SimpleWV();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsSpc = sLine.split(" ");
            Feature f = ff.build(rgsSpc[0]);
            voc.lookupIndex(f);
            // A name without a weight gets 0, so every registered feature has an entry before the
            // array copy.
            if (rgsSpc.length > 1) {
                wvInit.add(f, Double.parseDouble(sLine.split(" ")[1]));
            } else {
                wvInit.add(f, 0.0);
            }
        }
        // Array copy of the starting weights, indexed through voc.
        ArraySimpleWV w0 = new ArraySimpleWV(wvInit, ff, voc);
        Iterable<SMTMiraNBestTrain.Bundle> lTrain;
        // A feature file whose name starts with hypmem is read as saved OptiHyp memory. Any other
        // name is read as an n-best feature file together with its BLEU and target files.
        if (new File(sFeatFile).getName().startsWith("hypmem")) {
            List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
            lTrain = new BundlesFromOptiHyps(
                    sFeatFile, lsRefs, iBleuCol);
        } else {
            List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
            lTrain = new BundleStream(
                    sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol);
        }
        SMTMiraNBestTrain.trainPro(meth, dReg, w0, dInterp, bOriginal, lTrain, voc, iRandSeed, sOutFile);
    }

    // Keeps each line position of all listed files with probability dKeepChance. The decision is
    // made once per position, so kept lines stay aligned across files; output names are sOutPref
    // followed by the input name.
    public static void Subsample(String sFileList, String sOutPref, double dKeepChance) {
        // Unseeded, so each run keeps a different subset.
        Random rand = new Random();
        List<String> lsFiles = Arrays.asList(sFileList.split(","));
        List<PrintWriter> printers = new ArrayList<PrintWriter>();
        for (String sFile : lsFiles) {
            // The prefix goes before the whole given path; for example, prefix sub. and file
            // a/b.txt give sub.a/b.txt.
            printers.add(ItWriter.getStream(sOutPref + sFile));
        }
        List<FileEnum> lsEnums = new ArrayList<FileEnum>();
        for (String sFile : lsFiles) {
            lsEnums.add(new FileEnum(sFile));
        }
        for (List<String> lines : ListEnum.of(lsEnums)) {
            // With dKeepChance 0.1, for example, about one position in ten is kept.
            double dToss = rand.nextDouble();
            if (dToss < dKeepChance) {
                for (int i = 0; i < lines.size(); ++i) {
                    printers.get(i).println(lines.get(i));
                }
            }
        }
        for (PrintWriter p : printers) {
            p.close();
        }
    }


    /** Train n-best weights by expected linear gain and print the resulting weights. */
    public static void ExpLinGainNbest(String sCurrentModelFile, String sFeatFile,
                                       String sBleuFile, String sTgtFile, String sRefFile,
                                       double dLambda, boolean bMallet) {
        Random r = new Random(1);
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        List<Double> lweights = new ArrayList<Double>();
        // Feature order comes from model line order; a name without a weight starts at 0.
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            voc.lookupIndex(ff.build(rgsToks[0]));
            if (rgsToks.length >= 2) {
                lweights.add(Double.parseDouble(rgsToks[1]));
            } else {
                lweights.add(0.0);
            }
        }
        ArraySimpleWV wvinit = new ArraySimpleWV(dLambda, lweights);
        // An all-zero start is only reported; training proceeds the same way.
        if (MathUtils.almostEqual(wvinit.squaredNorm(), 0.0)) {
            System.err.println("Starting from uniform weights");
        }

        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        long start = System.currentTimeMillis();
        // Bundles are loaded with -4 as the BLEU column argument, and the loading time is reported
        // separately from training.
        List<SMTMiraNBestTrain.Bundle> lTrain = SMTMiraNBestTrain.getBundles(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, -4);
        long end = System.currentTimeMillis();
        System.err.printf("Loading files took %1.2f seconds%n", (end - start) / 1000.0);

        File tempFile = null;
        try {
            tempFile = File.createTempFile("miraTrain.", ".model");
        } catch (IOException e) {
            e.printStackTrace();
        }

        start = System.currentTimeMillis();
        IExSampler<SMTMiraNBestTrain.Bundle> train = new ShuffleListExSampler<SMTMiraNBestTrain.Bundle>(lTrain, r);
        // Training writes its weights to the temporary file and returns an EvalResult, whose BLEU
        // is printed last on standard error.
        EvalResult res = SMTMiraNBestTrain.expectedLinGain(
                wvinit, dLambda, voc.size(), train, 200, r, bMallet, tempFile.getAbsolutePath());
        end = System.currentTimeMillis();
        System.err.printf("Training model took %1.2f seconds%n", (end - start) / 1000.0);

        ArraySimpleWV wvFinal = new ArraySimpleWV(tempFile.getAbsolutePath());
        // Features past the end of the saved array print 0; with 40 saved weights, for example,
        // index 40 and beyond print 0.
        for (int i = 0; i < voc.size(); ++i) {
            Feature f = voc.lookup(i);
            double dWeight = 0;
            if (i < wvFinal.size()) {
                dWeight = wvFinal.weight(i);
            }
            System.out.println(f + " " + dWeight);
        }

        tempFile.delete();
        System.err.printf("%1.2f%n", res.bleu());
    }

    // Delegates with the Oracle background and decay 0.999. Hope mode is on exactly when iBleuCol
    // is below -3, the same test that selects dynamic BLEU in the callee.
    public static void MiraTrainNbest(String sCurrentModelFile, String sFeatFile,
                                      String sBleuFile, String sTgtFile, String sRefFile,
                                      double c, int iNumIt, int kBest, int iBleuCol) {
        MiraTrainNbestDecay(sCurrentModelFile, sFeatFile, sBleuFile, sTgtFile,
                sRefFile, c, iNumIt, kBest, iBleuCol, iBleuCol < -3,
                MiraBackground.Oracle, 0.999);
    }

    public static void MiraTrainNbestDecay(String sCurrentModelFile, String sFeatFile,
                                           String sBleuFile, String sTgtFile, String sRefFile,
                                           double c, int iNumIt, int kBest, int iBleuCol, boolean bHope,
                                           MiraBackground bg, double dDecay) {
        System.err.printf("MIRA training with c=%s, i=%s, k=%s, bleu=%s, hope=%s, bg=%s, decay=%s, maxit=%s%n",
                c, iNumIt, kBest, iBleuCol, bHope, bg, dDecay, iNumIt);
        Random r = new Random(1);
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        List<Double> ldInit = new ArrayList<Double>();
        double dSqNorm = 0;
        boolean bFlatInit = false;
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            Feature f = ff.build(rgsToks[0]);
            voc.lookupIndex(f);
            // A name without a weight starts at 0.001, as in MiraTrainLattice.
            double dVal = 0.001;
            if (rgsToks.length > 1) {
                dVal = Double.parseDouble(rgsToks[1]);
            } else {
                bFlatInit = true;
            }
            ldInit.add(dVal);
            dSqNorm += dVal * dVal;
        }
        if (bFlatInit) {
            System.err.println("Using flat initialization");
        }
        if (dSqNorm > 1.0) {
            System.err.printf("Normalizing input weights from %1.2f to 1.00%n", dSqNorm);
            for (int i = 0; i < ldInit.size(); ++i) {
                ldInit.set(i, ldInit.get(i) / Math.sqrt(dSqNorm));
            }
        }


        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        List<SMTMiraNBestTrain.Bundle> lTrain = SMTMiraNBestTrain.getBundles(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol);
        // Losses are computed on every bundle before any training pass.
        for (SMTMiraNBestTrain.Bundle b : lTrain) {
            b.makeLosses();
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("miraTrain.", ".model");
            // The static flag is assigned from bHope on every call and cleared when training ends,
            // so it does not carry over to later commands in the same JVM.
            SMTMiraNBestTrain.HOPE = bHope;
            // Below -3 selects dynamic BLEU. Only then do the read-in weights seed the vector;
            // otherwise the vector starts from its own initial state.
            boolean bDynBleu = iBleuCol < -3;
            ArrayNbestMiraWV weights = new ArrayNbestMiraWV(voc.size(), c, 1e-8);
            if (bDynBleu) {
                weights.initialize(ArrayUtils.makeDoubleArray(ldInit));
            }
            // Examples are shuffled with seed 1, and the trainer writes its weights to the
            // temporary file, read back below.
            SMTMiraNBestTrain.train(
                    weights, new ShuffleListExSampler<SMTMiraNBestTrain.Bundle>(lTrain, r), kBest, iNumIt,
                    bDynBleu, bg, dDecay, tempFile.getAbsolutePath());

            ArraySimpleWV wvFinal = new ArraySimpleWV(tempFile.getAbsolutePath());
            for (int i = 0; i < voc.size(); ++i) {
                Feature f = voc.lookup(i);
                double dWeight = 0;
                if (i < wvFinal.size()) {
                    dWeight = wvFinal.weight(i);
                }
                System.out.println(f + " " + dWeight);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Reset in finally, so an exception during training clears the flag too, and the
            // temporary file is removed whenever it was created.
            SMTMiraNBestTrain.HOPE = false;
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /** Train a clustered SVM over n-best lists, with source features, and print the weights. */
    public static void SvmClusterNbest(String sCurrentModelFile, String sFeatFile, String sBleuFile,
                                       String sTgtFile, String sSrcFile, String sRefFile,
                                       double c, int iBleuCol, int iSeed) {
        // Two clusters. Every model feature and every source feature is registered once per
        // cluster, with the cluster number as an extra name part, so cluster 2's block starts
        // right after cluster 1's.
        final int iNumClusters = 2;
        System.err.printf("SVM clustering with C=%1.1e, B=%s%n", c, iBleuCol);
        Random r = new Random(iSeed);
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        SourceFeatureGenerator sfg = new SourceFeatureGenerator(ff, voc);
        List<Double> ldWeights = new ArrayList<Double>();
        int iNumCoreFeats = 0;
        for (int i = 0; i < iNumClusters; ++i) {
            for (String sLine : new FileEnum(sCurrentModelFile)) {
                String[] rgsToks = sLine.split("\\s+");
                voc.lookupIndex(ff.build(rgsToks[0], Integer.toString(i + 1)));
                // Each copy starts from the model weight plus noise in [-5e-9, 5e-9), so the two
                // cluster copies differ slightly instead of tying exactly.
                ldWeights.add(Double.parseDouble(rgsToks[1]) + (r.nextDouble() - 0.5) * 1e-08);
            }
            for (Feature f : sfg.feats(i + 1)) {
                voc.lookupIndex(f);
                ldWeights.add(0.0);
            }
            // iNumCoreFeats is the size of one block: model features plus the source features of
            // cluster 1. For example, 14 model features and 6 source features give 20, and cluster
            // 2 takes indexes 20 to 39.
            if (i == 0) {
                iNumCoreFeats = ldWeights.size();
            }
        }
        IWeightVector wvinit = new ArraySimpleWV(c, ldWeights);

        List<List<String>> lsSrcs = new ArrayList<List<String>>();
        for (String sLine : new FileEnum(sSrcFile, "UTF8")) {
            lsSrcs.add(new ArrayList<String>(Arrays.asList(TokUtils.whiteSpaceTokenize(sLine))));
        }

        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        List<SMTMiraNBestTrain.Bundle> lTrain = SMTMiraNBestTrain.getBundles(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol);
        List<Double> ldExWeights = new ArrayList<Double>();
        // Bundles and source lines are paired in order, so source line i must belong to n-best
        // example i. Every example weight is 1.
        for (Pair<SMTMiraNBestTrain.Bundle, List<String>> pbl : PairEnum.of(lTrain, lsSrcs)) {
            SMTMiraNBestTrain.Bundle b = pbl.fst;
            List<String> src = pbl.snd;
            ldExWeights.add(1.0);
            b.makeLosses();
            // Source features are added for cluster 1, then dupeItems is called for each later
            // cluster with the block size as offset.
            b.addSourceFeats(sfg.getFeats(src, 1));
            for (int i = 1; i < iNumClusters; ++i) {
                b.dupeItems(i, iNumCoreFeats);
            }
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("svmTrain.", ".model");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cutting-plane training with 0.001 and 40 as fixed settings. Examples are given in file
        // order, without shuffling.
        SMTMiraNBestTrain.svmCuttingPlane(c, 0.001, voc.size(), 40, wvinit,
                new ListExSampler<SMTMiraNBestTrain.Bundle>(lTrain), ldExWeights, r, tempFile.getAbsolutePath());

        ArraySimpleWV wvFinal = new ArraySimpleWV(tempFile.getAbsolutePath());
        for (int i = 0; i < voc.size(); ++i) {
            Feature f = voc.lookup(i);
            double dWeight = 0;
            if (i < wvFinal.size()) {
                dWeight = wvFinal.weight(i);
            }
            System.out.println(f + " " + dWeight);
        }

        tempFile.delete();
    }

    /** Print the evaluation of a fixed model on n-best lists. */
    public static void Evaluate(String sCurrentModelFile, String sFeatFile,
                                String sBleuFile, String sTgtFile, String sRefFile,
                                double c, int iBleuCol) {
        // Every model line must carry a weight as its second whitespace token. The evaluation
        // charges each example the unit cost of AlwaysOneCost.
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        List<Double> ldWeights = new ArrayList<Double>();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = sLine.split("\\s+");
            voc.lookupIndex(ff.build(rgsToks[0]));
            ldWeights.add(Double.parseDouble(rgsToks[1]));
        }
        IWeightVector wv = new ArraySimpleWV(c, ldWeights);

        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        List<SMTMiraNBestTrain.Bundle> lTrain = SMTMiraNBestTrain.getBundles(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol);
        for (SMTMiraNBestTrain.Bundle b : lTrain) {
            b.makeLosses();
        }
        System.out.println(SMTMiraNBestTrain.evaluate(wv,
                new ListExSampler<SMTMiraNBestTrain.Bundle>(lTrain),
                new AlwaysOneCost<SMTMiraNBestTrain.Bundle>(), 0));
    }

    /**
     * Compare a clustered model against an initial model, and write the source sentences
     * that most strongly favour each cluster.
     */
    public static void FindFavourites(String sCurrentModelFile, String sInitModelFile,
                                      String sFeatFile, String sBleuFile, String sTgtFile,
                                      String sSrcFile, String sRefFile, int iBleuCol, String sFavOut) {
        // iNumFavs caps how many source sentences are written per cluster.
        final int iNumClusters = 2;
        final int iNumFavs = 2002;
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        SourceFeatureGenerator sfg = new SourceFeatureGenerator(ff, voc);
        List<Double> ldWeights = new ArrayList<Double>();
        // The clustered model is read as it stands, so its lines must already hold both cluster
        // blocks in the order SvmClusterNbest printed them.
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = sLine.split("\\s+");
            voc.lookupIndex(ff.build(rgsToks[0]));
            ldWeights.add(Double.parseDouble(rgsToks[1]));
        }
        // Provisional block size, overwritten below by the size counted from the initial model.
        int iNumCoreFeats = ldWeights.size() / iNumClusters;
        IWeightVector wv = new ArraySimpleWV((double) 0, ldWeights);

        ldWeights = new ArrayList<Double>();
        // The initial model is copied into both blocks with zero source weights, giving the same
        // layout and size as the clustered vector. The assertion checks the sizes when assertions
        // are enabled.
        for (int i = 0; i < iNumClusters; ++i) {
            for (String sLine : new FileEnum(sInitModelFile)) {
                String[] rgsToks = sLine.split("\\s+");
                ldWeights.add(Double.parseDouble(rgsToks[1]));
            }
            for (Feature f : sfg.feats(i + 1)) {
                ldWeights.add(0.0);
            }
            // Block size from the first copy: initial model lines plus the source features of
            // cluster 1.
            if (i == 0) {
                iNumCoreFeats = ldWeights.size();
            }
        }
        IWeightVector wvinit = new ArraySimpleWV((double) 0, ldWeights);
        assert wvinit.size() == wv.size() : "" + wvinit.size() + "!=" + wv.size();

        List<List<String>> lsSrcs = new ArrayList<List<String>>();
        for (String sLine : new FileEnum(sSrcFile, "UTF8")) {
            lsSrcs.add(new ArrayList<String>(Arrays.asList(TokUtils.whiteSpaceTokenize(sLine))));
        }

        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        List<SMTMiraNBestTrain.Bundle> lTrain = SMTMiraNBestTrain.getBundles(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol);

        for (Pair<SMTMiraNBestTrain.Bundle, List<String>> pbl : PairEnum.of(lTrain, lsSrcs)) {
            SMTMiraNBestTrain.Bundle b = pbl.fst;
            List<String> src = pbl.snd;
            b.makeLosses();
            b.addSourceFeats(sfg.getFeats(src, 1));
            for (int i = 1; i < iNumClusters; ++i) {
                b.dupeItems(i, iNumCoreFeats);
            }
        }

        List<List<Pair<String, Double>>> llpsd =
                new ArrayList<List<Pair<String, Double>>>();
        for (int i = 0; i < iNumClusters; ++i) {
            llpsd.add(new ArrayList<Pair<String, Double>>());
        }
        BleuScorer clustScorer = new BleuScorer();
        BleuScorer initScorer = new BleuScorer();
        BleuScorer[] rgClustScorers = new BleuScorer[iNumClusters];
        BleuScorer[] rgInitScorers = new BleuScorer[iNumClusters];
        double[] rgdClusterLosses = new double[iNumClusters];
        double[] rgdInitLosses = new double[iNumClusters];
        double[] rgdClusterCosts = new double[iNumClusters];
        double[] rgdInitCosts = new double[iNumClusters];
        int[] rgiClusterChoices = new int[iNumClusters];
        double dTotalLossClusters = 0;
        double dTotalLossInit = 0;
        double dTotalCostClusters = 0;
        double dTotalCostInit = 0;
        for (int i = 0; i < iNumClusters; ++i) {
            rgClustScorers[i] = new BleuScorer();
            rgInitScorers[i] = new BleuScorer();
        }
        List<String> initLossDebug = new ArrayList<String>();
        List<String> clusLossDebug = new ArrayList<String>();
        for (Pair<SMTMiraNBestTrain.Bundle, List<String>> pbl : PairEnum.of(lTrain, lsSrcs)) {
            SMTMiraNBestTrain.Bundle b = pbl.fst;
            List<String> src = pbl.snd;
            // findBestCluster returns an item index and a score. That item's cluster decides which
            // list the source sentence joins, and the score ranks it there.
            Pair<Integer, Double> pid = b.findBestCluster(wv, iNumClusters);
            int iCluster = b.getCluster(pid.fst);
            llpsd.get(iCluster).add(Pair.of(TokUtils.appendTokens(src, " "), pid.snd));
            rgiClusterChoices[iCluster] += 1;
            // Loss under both models is summed per cluster and overall.
            double dClusterLoss = b.calcLoss(wv);
            double dInitLoss = b.calcLoss(wvinit);
            rgdClusterLosses[iCluster] += dClusterLoss;
            rgdInitLosses[iCluster] += dInitLoss;
            dTotalLossClusters += dClusterLoss;
            dTotalLossInit += dInitLoss;
            // Each model's top-scoring hypothesis is folded into the overall and per-cluster BLEU
            // scorers, using the first match count to pick the reference length.
            int iClustMax = b.maxModel(wv);
            int iInitMax = b.maxModel(wvinit);
            rgClustScorers[iCluster].foldIn(b.getMatches(iClustMax),
                    b.reflen(b.getMatches(iClustMax)[0]));
            rgInitScorers[iCluster].foldIn(b.getMatches(iInitMax),
                    b.reflen(b.getMatches(iInitMax)[0]));
            clustScorer.foldIn(b.getMatches(iClustMax),
                    b.reflen(b.getMatches(iClustMax)[0]));
            initScorer.foldIn(b.getMatches(iInitMax),
                    b.reflen(b.getMatches(iInitMax)[0]));
            // Debug lines are written only where the clustered choice costs more than the initial
            // one by over 1e-10. They list the model-best (M), findGold (O) and findMaxLoss (L)
            // hypotheses, each with cost, score and target.
            if (b.getCost(iClustMax) > b.getCost(iInitMax) + 1e-10) {
                int iClustOracle = b.findGold(wv);
                int iInitOracle = b.findGold(wvinit);
                int iClustMLoss = b.findMaxLoss(wv);
                int iInitMLoss = b.findMaxLoss(wvinit);
                initLossDebug.add(TokUtils.appendTokens(lsSrcs.get(b.index()), " "));
                initLossDebug.add(String.format("%s : %s : %1.4f",
                        b.index(), iCluster, dInitLoss));
                initLossDebug.add(String.format("iM: %1.4f : %1.4f : %s",
                        b.getCost(iInitMax),
                        wvinit.score(b.getFeatures(iInitMax)), b.getTarget(iInitMax)));
                initLossDebug.add(String.format("iO: %1.4f : %1.4f : %s",
                        b.getCost(iInitOracle),
                        wvinit.score(b.getFeatures(iInitOracle)), b.getTarget(iInitOracle)));
                initLossDebug.add(String.format("iL: %1.4f : %1.4f : %s",
                        b.getCost(iInitMLoss),
                        wvinit.score(b.getFeatures(iInitMLoss)), b.getTarget(iInitMLoss)));
                clusLossDebug.add(String.format("%s : %s : %1.4f",
                        b.index(), iCluster, dClusterLoss));
                clusLossDebug.add(String.format("cM: %1.4f : %1.4f : %s",
                        b.getCost(iClustMax),
                        wv.score(b.getFeatures(iClustMax)), b.getTarget(iClustMax)));
                clusLossDebug.add(String.format("cO: %1.4f : %1.4f : %s",
                        b.getCost(iClustOracle),
                        wv.score(b.getFeatures(iClustOracle)), b.getTarget(iClustOracle)));
                clusLossDebug.add(String.format("cL: %1.4f : %1.4f : %s",
                        b.getCost(iClustMLoss),
                        wv.score(b.getFeatures(iClustMLoss)), b.getTarget(iClustMLoss)));
            }
            rgdClusterCosts[iCluster] += b.getCost(iClustMax);
            rgdInitCosts[iCluster] += b.getCost(iInitMax);
            dTotalCostClusters += b.getCost(iClustMax);
            dTotalCostInit += b.getCost(iInitMax);
        }
        // The summary gives the example count and how many examples fell into each cluster, then
        // overall and per-cluster BLEU, mean loss and mean cost. Per-cluster means divide by the
        // total example count, and the bracketed value is the overall initial mean times the
        // cluster's share; a mean of 0.4 with 300 of 1000 examples gives 0.12.
        System.out.printf("c(A) = %s", lTrain.size());
        for (int i = 0; i < iNumClusters; ++i) {
            System.out.printf(", c(%s) = %s", i, rgiClusterChoices[i]);
        }
        System.out.println();
        System.out.printf("A ClustBleu = %1.2f, InitBleu = %1.2f, ClustLoss = %1.4f, InitLoss = %1.4f (%1.4f), ClustCost = %1.4f, InitCost = %1.4f (%1.4f)%n",
                clustScorer.calcBleu(false), initScorer.calcBleu(false),
                dTotalLossClusters / lTrain.size(),
                dTotalLossInit / lTrain.size(), dTotalLossInit / lTrain.size(),
                dTotalCostClusters / lTrain.size(),
                dTotalCostInit / lTrain.size(), dTotalCostInit / lTrain.size());
        for (int i = 0; i < iNumClusters; ++i) {
            System.out.printf("%s ClustBleu = %1.2f, InitBleu = %1.2f, ClustLoss = %1.4f, InitLoss = %1.4f (%1.4f), ClustCost = %1.4f, InitCost = %1.4f (%1.4f)%n",
                    i, rgClustScorers[i].calcBleu(false), rgInitScorers[i].calcBleu(false),
                    rgdClusterLosses[i] / lTrain.size(),
                    rgdInitLosses[i] / lTrain.size(),
                    dTotalLossInit / lTrain.size() * rgiClusterChoices[i] / lTrain.size(),
                    rgdClusterCosts[i] / lTrain.size(),
                    rgdInitCosts[i] / lTrain.size(),
                    dTotalCostInit / lTrain.size() * rgiClusterChoices[i] / lTrain.size());
        }

        for (int i = 0; i < iNumClusters; ++i) {
            List<String> toPrint = new ArrayList<String>();
            // Sorted by score, highest first. Up to 2002 sentences per cluster go to sFavOut
            // followed by the cluster number, for example favs0 and favs1.
            Collections.sort(llpsd.get(i),
                    Collections.reverseOrder(new PairSndComparer<String, Double>()));
            for (int j = 0; j < iNumFavs && j < llpsd.get(i).size(); ++j) {
                toPrint.add(llpsd.get(i).get(j).fst);
            }
            ItWriter.write(toPrint, sFavOut + i, "UTF8");
        }
        ItWriter.write(initLossDebug, sFavOut + ".init.debug", "UTF8");
        ItWriter.write(clusLossDebug, sFavOut + ".clus.debug", "UTF8");
    }

    /**
     * Train an SVM on density-pruned lattices and print the resulting weights.
     */
    public static void SvmTrainLattice(String sCurrentModelFile, String sLatDir,
                                       String sRefFile, String sSrcFile, String sMemFile,
                                       double c, double dDensity, double dHopeSize) {
        System.err.printf("SVM lattice tuning with C=%1.1e%n", c);
        Vocabulary<String> svoc = new Vocabulary<String>();
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();

        List<Double> lweights = new ArrayList<Double>();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            voc.lookupIndex(ff.build(rgsToks[0]));
            if (rgsToks.length >= 2) {
                lweights.add(Double.parseDouble(rgsToks[1]));
            } else {
                lweights.add(0.0);
            }
        }

        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        List<Set<OptiHyp>> memory = sMemFile.equals("empty") ? null : OptiHyp.loadMemory(sMemFile, lMatchers.size());
        // A null memory is only reported; training runs without it.
        if (memory == null) {
            System.err.println("Using empty hypothesis memory");
        }

        List<SMTMiraLatticeTrain.Bundle> lTrain = new ArrayList<SMTMiraLatticeTrain.Bundle>();
        int i = 0;
        System.err.println("Loading lattices");
        List<Iterable<String>> llIn = new ArrayList<Iterable<String>>();
        // Lattice names and source lines are walked together, and references are taken by position
        // i.
        llIn.add(Arrays.asList(CarmelLattice.list(sLatDir)));
        llIn.add(new FileEnum(sSrcFile, "UTF8"));
        double dFullDensity = 0;
        double dPrunedDensity = 0;
        long iStart = System.currentTimeMillis();
        for (List<String> lIn : ListEnum.of(llIn)) {
            // Unlike MiraTrainLattice, sLatDir must be a directory here; there is no glob form.
            String sLatFile = new File(sLatDir, lIn.get(0)).getAbsolutePath();
            String sSrc = lIn.get(1);
            BleuMatcher matcher = lMatchers.get(i);
            int iSrcLen = TokUtils.whiteSpaceTokenize(sSrc).length;
            CarmelLattice lFull = new CarmelLattice(sLatFile, voc, svoc);
            dFullDensity += ((double) lFull.edgeCount() / matcher.shortestLen());
            lFull.densityPrune(dDensity, matcher.shortestLen());
            dPrunedDensity += ((double) lFull.edgeCount() / matcher.shortestLen());
            lFull.bleuAnnotate(matcher);
            lTrain.add(SMTMiraLatticeTrain.LatticeBundle(i, lFull, matcher, iSrcLen));
            if (i % 100 == 0) {
                System.err.print(i + ".");
            }
            ++i;
        }
        long iEnd = System.currentTimeMillis();
        System.err.printf(": Took %s seconds. Average density (B/A): %1.0f/%1.0f. Loaded %s voc entries.%n",
                (iEnd - iStart) / 1000, dFullDensity / i,
                dPrunedDensity / i, svoc.size());
        // Lattices are given to the trainer in listing order, without shuffling.
        ListExSampler<SMTMiraLatticeTrain.Bundle> train = new ListExSampler<SMTMiraLatticeTrain.Bundle>(lTrain);
        File tempFile = null;
        try {
            tempFile = File.createTempFile("miraTrain.", ".model");
        } catch (IOException e) {
            e.printStackTrace();
        }

        SMTMiraLatticeTrain trainer = new SMTMiraLatticeTrain();
        IWeightVector weights = new ArraySimpleWV(c, lweights);
        trainer.svm_train(weights, c, voc.size(), train, voc, memory, 50,
                dDensity, dHopeSize, tempFile.getAbsolutePath());
        // svm_train writes its weights to the temporary file. They are printed with 0 for any
        // index past the saved array, and the memory is then saved back.
        ArraySimpleWV wvFinal = new ArraySimpleWV(tempFile.getAbsolutePath());
        for (i = 0; i < voc.size(); ++i) {
            Feature f = voc.lookup(i);
            double dWeight = 0;
            if (i < wvFinal.size()) {
                dWeight = wvFinal.weight(i);
            }
            System.out.println(f + " " + dWeight);
        }
        tempFile.delete();
        OptiHyp.saveMemory(memory, sMemFile);
    }

    /** Train an SVM on n-best lists with the given method and print the resulting weights. */
    public static void SvmTrainNbest(String sCurrentModelFile, String sFeatFile,
                                     String sBleuFile, String sTgtFile, String sRefFile,
                                     double c, int iBleuCol, SMTMiraNBestTrain.SvmMeth meth) {
        System.err.printf("SVM tuning with C=%1.1e, B=%s, A=%s%n", c, iBleuCol, meth);
        Random r = new Random(1);
        // Starts from an empty weight vector; the model file only supplies feature names, in
        // order.
        List<Double> empty = Collections.emptyList();
        ArraySimpleWV wvinit = new ArraySimpleWV(c, empty);
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            voc.lookupIndex(ff.build(sLine.split(" ")[0]));
        }
        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        List<SMTMiraNBestTrain.Bundle> lTrain = SMTMiraNBestTrain.getBundles(
                sFeatFile, sBleuFile, sTgtFile, lsRefs, voc, iBleuCol);
        List<Double> ldExWeights = new ArrayList<Double>();
        double dAvgLen = 0;
        {
            // The average shortest reference length is computed for the report only.
            for (SMTMiraNBestTrain.Bundle b : lTrain) {
                dAvgLen += b.shortestLen();
            }
            dAvgLen /= lTrain.size();
        }
        double dAvgWeight = 0;
        {
            // Every example weight is 1, so the reported average is 1.0000. Losses are computed in
            // the same pass.
            for (SMTMiraNBestTrain.Bundle b : lTrain) {
                double dExWeight = 1.0;
                dAvgWeight += dExWeight;
                ldExWeights.add(dExWeight);
                b.makeLosses();
            }
            dAvgWeight /= lTrain.size();
        }
        System.err.printf("Adjusting example weights according to average len = %s, avg weight = %1.4f%n", dAvgLen, dAvgWeight);
        File tempFile = null;
        try {
            tempFile = File.createTempFile("svmTrain.", ".model");
            // cut and hopeCut run the cutting-plane trainer, with hope mode on for hopeCut only.
            // Every other method runs svmFull with tolerance 0.01.
            if (meth.equals(SMTMiraNBestTrain.SvmMeth.cut) || meth.equals(SMTMiraNBestTrain.SvmMeth.hopeCut)) {
                // HOPE is a static flag on SMTMiraNBestTrain; it is cleared again after training
                // so it does not carry over to later commands in the same JVM.
                SMTMiraNBestTrain.HOPE = meth.equals(SMTMiraNBestTrain.SvmMeth.hopeCut);
                ListExSampler<SMTMiraNBestTrain.Bundle> sampl = new ListExSampler<SMTMiraNBestTrain.Bundle>(lTrain);
                SMTMiraNBestTrain.svmCuttingPlane(c, 0.001, voc.size(), 10, wvinit,
                        sampl, ldExWeights, r, tempFile.getAbsolutePath());
                SMTMiraNBestTrain.HOPE = false;
            } else {
                SMTMiraNBestTrain.svmFull(c, 0.01, voc.size(),
                        new ListExSampler<SMTMiraNBestTrain.Bundle>(lTrain), r, tempFile.getAbsolutePath());
            }

            ArraySimpleWV wvFinal = new ArraySimpleWV(tempFile.getAbsolutePath());
            for (int i = 0; i < voc.size(); ++i) {
                Feature f = voc.lookup(i);
                double dWeight = 0;
                if (i < wvFinal.size()) {
                    dWeight = wvFinal.weight(i);
                }
                System.out.println(f + " " + dWeight);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /** Write, for each example, the n-best target with the highest smoothed sentence BLEU. */
    public static void DecodeOracleNbest(String sTgtFile, String sRefFile, String sOutFile) {
        List<String> lsTgts = new ArrayList<String>();
        List<Double> ldScores = new ArrayList<Double>();
        BleuScorer scorer = new BleuScorer();
        // The first argument to match is an empty array; only the hypothesis tokens vary.
        String[] rgsEmpty = new String[0];
        List<BleuMatcher> lsRefs = BleuMatcher.getMatchers(sRefFile);
        for (String sLine : new FileEnum(sTgtFile, "UTF8")) {
            String[] rgsTgts = sLine.split("\t");
            // Each target line is an example index, a tab, then a hypothesis. The hypothesis with
            // the best smoothed sentence BLEU is kept per index.
            int iCurEx = Integer.parseInt(rgsTgts[0]);
            String[] toks = TokUtils.whiteSpaceTokenize(rgsTgts[1]);
            int[] matches = lsRefs.get(iCurEx).match(rgsEmpty, toks);
            double dScore = scorer.calcBleuPlusOne(matches,
                    lsRefs.get(iCurEx).closestRefLen(toks.length), true);
            // Indexes must arrive in order without gaps: a new slot opens only when the index
            // reaches the list size.
            if (ldScores.size() <= iCurEx) {
                ldScores.add(Double.NEGATIVE_INFINITY);
                lsTgts.add("");
            }
            if (dScore > ldScores.get(iCurEx)) {
                ldScores.set(iCurEx, dScore);
                lsTgts.set(iCurEx, rgsTgts[1]);
            }
        }
        ItWriter.write(lsTgts, sOutFile, "UTF8");
    }

    /** Print the corpus BLEU of the n-best oracle. */
    public static void ScoreOracleNbest(String sTgtFile, String sRefFile) {
        try {
            // The temp file uses a fixed prefix, so the target path may include directories.
            File tmpFile = File.createTempFile("nbest.", ".oracle");
            DecodeOracleNbest(sTgtFile, sRefFile, tmpFile.getAbsolutePath());
            // CalcBleu prints the corpus BLEU of the oracle lines to standard output before the
            // temporary file is deleted.
            CalcBleu(tmpFile.getAbsolutePath(), sRefFile);
            tmpFile.delete();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    public static void DecodeNbest(String sCurrentModelFile, String sFeatFile,
                                   String sTgtFile, String sOutFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        SimpleWV wv = new SimpleWV();
        for (String sLine : new FileEnum(sCurrentModelFile)) {
            String[] rgsToks = sLine.split(" ");
            Feature f = ff.build(rgsToks[0]);
            voc.lookupIndex(f);
            // Only lines with exactly a name and a weight set a weight; other names stay
            // registered without one.
            if (rgsToks.length == 2) {
                wv.add(f, Double.parseDouble(rgsToks[1]));
            }
        }
        List<String> lsTgts = new ArrayList<String>();
        List<Double> ldScores = new ArrayList<Double>();
        for (List<String> lInputs : ListEnum.of(Arrays.asList(
                new FileEnum(sFeatFile), new FileEnum(sTgtFile, "UTF8")))) {
            String[] rgsFeats = lInputs.get(0).split("\t");
            String[] rgsTgts = lInputs.get(1).split("\t");
            assert rgsFeats[0].equals(rgsTgts[0]);
            int iCurEx = Integer.parseInt(rgsFeats[0]);
            HashRealFV fv = new HashRealFV();
            // Two formats. With exactly two tab columns, the second holds sparse index:value
            // pairs, so "3:0.5 7:1.0" sets features 3 and 7. Otherwise each column after the index
            // is a dense value for the feature at that position.
            if (rgsFeats.length == 2) {
                for (String sFeat : rgsFeats[1].split(" ")) {
                    String[] rgsColon = sFeat.split(":");
                    assert rgsColon.length == 2 : "Expected space separated feat:val pairs";
                    fv.append(voc.lookup(Integer.parseInt(rgsColon[0])),
                            Double.parseDouble(rgsColon[1]));
                }
            } else {
                for (int i = 1; i < rgsFeats.length; ++i) {
                    fv.append(voc.lookup(i - 1), Double.parseDouble(rgsFeats[i]));
                }
            }
            double dScore = wv.score(fv);
            // The first sighting of an index opens its slot and prints a progress dot; indexes
            // must come in order without gaps.
            if (ldScores.size() <= iCurEx) {
                ldScores.add(Double.NEGATIVE_INFINITY);
                lsTgts.add("");
                System.err.print(".");
            }
            if (dScore > ldScores.get(iCurEx)) {
                ldScores.set(iCurEx, dScore);
                lsTgts.set(iCurEx, rgsTgts[1]);
            }
        }
        System.err.println();
        ItWriter.write(lsTgts, sOutFile, "UTF8");
    }

    /** Print the average, over examples, of the spread between the highest and lowest BLEU column value. */
    public static void CalcAvgBleuDiff(String sBleuFile, int iBleu, int iNumEx) {
        // iNumEx must exceed every example index in the file, since the arrays are sized by it.
        double[] mins = new double[iNumEx];
        double[] maxs = new double[iNumEx];
        boolean[] seen = new boolean[iNumEx];
        for (String sLine : new FileEnum(sBleuFile)) {
            String[] rgsToks = sLine.split(" ");
            int i = Integer.parseInt(rgsToks[0]);
            double dBleu = Double.parseDouble(rgsToks[iBleu]);
            // The first value for an index sets both max and min. For example, values 20, 35 and
            // 28 give a spread of 15.
            if (!seen[i] || dBleu > maxs[i]) {
                maxs[i] = dBleu;
            }
            if (!seen[i] || dBleu < mins[i]) {
                mins[i] = dBleu;
            }
            seen[i] = true;
        }
        double dAvgDiff = 0;
        int iNumSeen = 0;
        for (int i = 0; i < iNumEx; ++i) {
            if (seen[i]) {
                dAvgDiff += maxs[i] - mins[i];
                iNumSeen++;
            }
        }
        // Mean spread over the indexes that appeared, printed to standard error; unseen indexes
        // are skipped.
        System.err.printf("%1.8f%n", dAvgDiff / iNumSeen);
    }

    //<editor-fold desc="Carmel">


    public static void PruneLattice(String sCarmelFile, String sOut) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        CarmelLattice lat = new CarmelLattice(sCarmelFile, svoc);
        // Prunes with the fixed setting 8.0 before saving to sOut.
        lat.prune(8.0);
        lat.saveToFile(sOut);
    }

    public static void PruneAnnotateDir(String sInDir, String sRefFile, String sOutDir) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        File fOutDir = new File(sOutDir);
        // The output directory is created if missing. Lattice i is annotated against reference i,
        // so the listing order must match the reference order.
        fOutDir.mkdirs();
        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        int i = 0;
        for (String sFile : CarmelLattice.list(sInDir)) {
            System.err.printf("%s %s%n", i, sFile);
            String sFileName = new File(sInDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, svoc);
            lat.prune(8.0);
            lat.bleuAnnotate(lMatchers.get(i));
            lat.saveToFile(new File(sOutDir, sFile).getAbsolutePath());
            i++;
        }
    }

    public static void DensityPruneAnnotateDir(String sInDir, String sRefFile,
                                               double dDensity, String sOutDir) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        File fOutDir = new File(sOutDir);
        fOutDir.mkdirs();
        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        int i = 0;
        for (String sFile : CarmelLattice.list(sInDir)) {
            System.err.printf("%s %s%n", i, sFile);
            String sFileName = new File(sInDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, svoc);
            // Pruning uses dDensity and the shortest reference length of this lattice's
            // references, and the surviving edges are then annotated.
            lat.densityPrune(dDensity, lMatchers.get(i).shortestLen());
            lat.bleuAnnotate(lMatchers.get(i));
            lat.saveToFile(new File(sOutDir, sFile).getAbsolutePath());
            i++;
        }
    }

    public static void BleuAnnotateLattices(String sCurModel, String sInDir,
                                            String sRefFile, String sOutDir) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        // Feature names are registered from the model file, so the lattices are read against the
        // same feature vocabulary.
        for (String sLine : new FileEnum(sCurModel)) {
            voc.lookupIndex(ff.build(sLine.split(" ")[0]));
        }
        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        int i = 0;
        for (String sFile : CarmelLattice.list(sInDir)) {
            System.err.printf("%s %s%n", i, sFile);
            String sFileName = new File(sInDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, voc, svoc);
            lat.bleuAnnotate(lMatchers.get(i));
            lat.saveToFile(new File(sOutDir, sFile).getAbsolutePath());
            i++;
        }
    }

    public static void CalcLatticeDensity(String sLatDir, String sRefFile) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        int i = 0;
        for (String sFile : CarmelLattice.list(sLatDir)) {
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, svoc);
            // Per lattice: index, file, edge count, edges per word of the shortest reference, and
            // numPaths. For example, 450 edges for a 15-word reference prints 30.0.
            System.out.printf("%s %s %s %1.1f %g%n", i, sFile, lat.edgeCount(),
                    ((double) lat.edgeCount()) / lMatchers.get(i).shortestLen(),
                    lat.numPaths());
            i++;
        }
    }

    public static void CalcNumPaths(String sLatDir) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        int i = 0;
        for (String sFile : CarmelLattice.list(sLatDir)) {
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, svoc);
            System.out.printf("%s %s %g%n", i++, sFile, lat.numPaths());
        }
    }

    public static void CalcKBest(String sCarmelFile, int k, String sOut) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        CarmelLattice lat = new CarmelLattice(sCarmelFile, svoc);
        // The k best hypotheses are written through ItWriter in UTF-8.
        List<MTHype> hyps = lat.extractKBest(k);
        ItWriter.write(hyps, sOut, "UTF8");
    }

    //</editor-fold>

    //<editor-fold desc="Measure BLEU score">

    public static void CalcBleu(String sRespFile, String sRefList) {
        BleuScorer bleu = new BleuScorer();
        String[] empty = new String[0];
        // Response line i is matched against reference set i. The first entry of the match counts
        // is what selects the reference length.
        List<BleuMatcher> matchers = BleuMatcher.getMatchers(sRefList);
        for (Pair<String, BleuMatcher> psm :
                PairEnum.of(new FileEnum(sRespFile, "UTF8"), matchers)) {
            String sLine = psm.fst;
            BleuMatcher matcher = psm.snd;
            String[] toks = TokUtils.whiteSpaceTokenize(sLine);
            int[] toFold = matcher.match(empty, toks);
            bleu.foldIn(toFold, matcher.closestRefLen(toFold[0]));
        }
        System.out.printf("%1.2f%n", bleu.calcBleu(true));
    }

    public static void CalcBleuStats(String sRespFile, String sRefList) {
        BleuScorer bleu = new BleuScorer();
        String[] empty = new String[0];
        List<BleuMatcher> matchers = BleuMatcher.getMatchers(sRefList);
        int iIndex = 0;
        for (Pair<String, BleuMatcher> psm : PairEnum.of(new FileEnum(sRespFile, "UTF8"), matchers)) {
            String sLine = psm.fst;
            BleuMatcher matcher = psm.snd;
            String[] toks = TokUtils.whiteSpaceTokenize(sLine);
            int[] toFold = matcher.match(empty, toks);
            bleu.foldIn(toFold, matcher.closestRefLen(toFold[0]));
            // A fresh scorer per line gives each sentence its own BLEU. Meanwhile bleu accumulates
            // the corpus score that is printed last.
            BleuScorer scorer = new BleuScorer();
            scorer.foldIn(toFold, matcher.closestRefLen(toFold[0]));
            System.out.println("Sentence " + iIndex);
            System.out.printf("%1.2f%n", scorer.calcBleu(true));
            iIndex++;
        }
        System.out.printf("%1.2f%n", bleu.calcBleu(true));
    }

    //</editor-fold>

    //<editor-fold desc="Various bleu-decoding functions">

    /** Time how fast the lines of up to 200 lattice files can be parsed. */
    public static void LatticeSpeedTest(String sLatDir) {
        long iStart = System.currentTimeMillis();
        int iNumFiles = 0;
        int iNumLines = 0;
        for (String sFile : CarmelLattice.list(sLatDir)) {
            iNumFiles++;
            // Lines are only counted; their content is not used.
            for (CarmelLine cl : CarmelLineParser.parse(
                    new File(sLatDir, sFile).getAbsolutePath())) {
                iNumLines++;
            }
            if (iNumFiles % 100 == 0) {
                System.out.print((iNumFiles / 100) + ".");
            }
            // Stops after 200 files. The rate is files per second from wall-clock milliseconds.
            if (iNumFiles >= 200) {
                break;
            }
        }
        long iEnd = System.currentTimeMillis();
        System.out.println();
        System.out.printf("Read %s files, %s lines, %g files per second%n", iNumFiles,
                iNumLines,
                1000 * ((double) iNumFiles) / (iEnd - iStart));
    }

    public static void DecodeLattice(String sCurModelFile, String sLatDir, String sRefFile,
                                     BleuScorer.LB b, double dModelFactor, String sOutFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        List<Double> inWeights = new ArrayList<Double>();
        for (String sLine : new FileEnum(sCurModelFile)) {
            Feature f = ff.build(sLine.split(" ")[0]);
            voc.lookupIndex(f);
            inWeights.add(Double.parseDouble(sLine.split(" ")[1]));
        }
        // Every model line must carry a weight here, as the second space-separated token.
        ArraySimpleWV init = new ArraySimpleWV(ArrayUtils.makeDoubleArray(inWeights));

        List<String> toPrint = new ArrayList<String>();
        Vocabulary<String> svoc = new Vocabulary<String>();
        BleuScorer bleu = new BleuScorer();
        // The oracle background starts from one placeholder sentence, so no n-gram order has a
        // zero count, and then accumulates each chosen output; the printed BLEU leaves it out.
        BleuScorer bgBleu = new BleuScorer();
        bgBleu.foldIn(". . . .", ". . . .");
        double dModelTotal = 0;
        List<BleuMatcher> lMatchers = BleuMatcher.getMatchers(sRefFile);
        for (Pair<String, BleuMatcher> psm :
                PairEnum.of(Arrays.asList(CarmelLattice.list(sLatDir)), lMatchers)) {
            String sFile = psm.fst;
            BleuMatcher matcher = psm.snd;
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, voc, svoc);

            // Order matters: edges are rescored with the model, then annotated with BLEU, then
            // given oracle scores against the current background, using b and dModelFactor.
            lat.updateModelScores(init);
            lat.bleuAnnotate(matcher);
            lat.oracleEdgeScore(bgBleu, b, dModelFactor);

            // The single best path under the oracle edge scores is taken, and its model score is
            // added to the reported total.
            List<MTHype> hyps = lat.extractKBest(1);

            dModelTotal += hyps.get(0).modelScore();
            String onebest = TokUtils.appendTokens(hyps.get(0).toks(), " ");
            // The chosen line is folded into both the reported scorer and the background, so later
            // lattices are scored against everything chosen so far.
            bleu.foldIn(matcher, onebest);
            bgBleu.foldIn(matcher, onebest);
            toPrint.add(onebest);
        }
        System.out.printf("%1.2f : %1.4f%n", bleu.calcBleu(false), dModelTotal);
        ItWriter.write(toPrint, sOutFile, "UTF8");
    }

    /** Decode the hope view of each lattice with the given model. */
    public static void HopeSetDecodeLattice(String sCurModelFile, String sLatDir, String sRefFile,
                                            String sSrcFile, String sOutFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        List<Double> inWeights = new ArrayList<Double>();
        for (String sLine : new FileEnum(sCurModelFile)) {
            Feature f = ff.build(TokUtils.whiteSpaceTokenize(sLine)[0]);
            voc.lookupIndex(f);
            inWeights.add(Double.parseDouble(TokUtils.whiteSpaceTokenize(sLine)[1]));
        }
        ArraySimpleWV init = new ArraySimpleWV(ArrayUtils.makeDoubleArray(inWeights));

        List<String> toPrint = new ArrayList<String>();
        Vocabulary<String> svoc = new Vocabulary<String>();
        BleuScorer bleu = new BleuScorer();
        // One scorer serves as both background and report, starting from the four-dot placeholder,
        // so the printed BLEU includes it.
        bleu.foldIn(". . . .", ". . . .");
        double dModelTotal = 0;
        int iIndex = 0;
        List<BleuMatcher> refs = BleuMatcher.getMatchers(sRefFile);
        for (String sFile : CarmelLattice.list(sLatDir)) {
            BleuMatcher matcher = refs.get(iIndex);
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, voc, svoc);
            // makeHopeView is called with 0.0 and the shortest reference length of this lattice's
            // references.
            CarmelLattice hope = lat.makeHopeView(0.0, matcher.shortestLen());
            if (iIndex % 100 == 0) {
                System.out.format("Orig: %1.3g, Hope: %1.3g%n",
                        Math.exp(lat.numPaths()), Math.exp(hope.numPaths()));
            }
            hope.updateModelScores(init);
            // Decodes in ModelOnly mode against the running statistics. Each chosen output is then
            // folded in, so later decodes see it.
            MTHype hyp = hope.bleuDecode(
                    bleu.matches(), bleu.guesses(), bleu.refLen(), 1.0,
                    CarmelLattice.MB.ModelOnly, 100000.0);
            dModelTotal += hyp.modelScore();
            String onebest = TokUtils.appendTokens(hyp.toks(), " ");
            bleu.foldIn(matcher, onebest);
            toPrint.add(onebest);
            iIndex++;
            if (iIndex % 100 == 0) {
                System.out.print(".");
            }
        }
        System.out.printf("%n%1.2f : %1.4f%n", bleu.calcBleu(false), dModelTotal);
        ItWriter.write(toPrint, sOutFile, "UTF8");
    }

    /** Write the model-best path of each lattice, using the lattice edge weights when no weights are given. */
    public static void ModelDecodeLattice(String sCurModelFile, String sLatDir, String sOutFile) {
        Vocabulary<String> svoc = new Vocabulary<String>();
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        List<Double> inWeights = new ArrayList<Double>();
        // bEmpty stays true only if no line carries a weight; lattices are then decoded with their
        // own edge weights.
        boolean bEmpty = true;
        for (String sLine : new FileEnum(sCurModelFile)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            Feature f = ff.build(rgsToks[0]);
            voc.lookupIndex(f);
            if (rgsToks.length > 1) {
                inWeights.add(Double.parseDouble(rgsToks[1]));
                bEmpty = false;
            }
        }
        ArraySimpleWV init = new ArraySimpleWV(ArrayUtils.makeDoubleArray(inWeights));
        if (bEmpty) {
            System.out.println("Decoding with lattice edge weights");
        } else {
            System.out.printf("Using provided model, sqnorm = %1.2f%n", init.squaredNorm());
        }
        int iIndex = 0;
        List<String> toPrint = new ArrayList<String>();
        for (String sFile : CarmelLattice.list(sLatDir)) {
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, voc, svoc);
            // With weights, model scores are recomputed and modelEdgeScore runs before the 1-best
            // path is extracted.
            if (!bEmpty) {
                lat.updateModelScores(init);
                lat.modelEdgeScore();
            }
            MTHype hyp = lat.extractKBest(1).get(0);
            String onebest = TokUtils.appendTokens(hyp.toks(), " ");
            toPrint.add(onebest);
            if (iIndex % 100 == 0) {
                System.out.print(".");
            }
            iIndex++;
        }
        System.out.println();
        ItWriter.write(toPrint, sOutFile, "UTF8");
    }

    //</editor-fold>

    public static void LatticeSubset(String sLatDir, String sFullDev, String sSubDev, String sLatList) {
        // Writes the names of the lattices whose full-dev line equals the next sub-dev line;
        // lattice i belongs to full line i.
        List<String> lsFiles = new ArrayList<String>(Arrays.asList(CarmelLattice.list(sLatDir)));
        List<String> lsFulRefs = new ArrayList<String>();
        for (String s : new FileEnum(sFullDev, "UTF8")) {
            lsFulRefs.add(s);
        }
        List<String> lsSubRefs = new ArrayList<String>();
        for (String s : new FileEnum(sSubDev, "UTF8")) {
            lsSubRefs.add(s);
        }
        System.err.printf("Working with %s lattices, %s full lines and %s sub lines%n", lsFiles.size(), lsFulRefs.size(), lsSubRefs.size());
        List<String> toPrint = new ArrayList<String>();
        int iFull = 0;
        // Two cursors: the full cursor always advances, the sub cursor only on a match, so the sub
        // file must be an ordered subsequence of the full file. Full lines A B C D with sub lines
        // B D keep lattices 1 and 3. A sub line that is never found makes get on the full list
        // throw.
        for (int iSub = 0; iSub < lsSubRefs.size(); ) {
            String sFull = lsFulRefs.get(iFull);
            String sSub = lsSubRefs.get(iSub);
            if (sFull.equals(sSub)) {
                toPrint.add(lsFiles.get(iFull));
                ++iFull;
                ++iSub;
            } else {
                ++iFull;
            }
        }
        System.err.println("Wrote " + toPrint.size() + " lines");
        ItWriter.write(toPrint, sLatList);
    }

    /** Write the model-plus-BLEU and the model-only decodings of each lattice. */
    public static void ShouldHaveSaid(String sLatDir, String sRefFile, String sSrcFile,
                                      String sShsFile, String sDsFile) {
        PrintWriter shOut = ItWriter.getStream(sShsFile, "UTF8");
        PrintWriter dsOut = ItWriter.getStream(sDsFile, "UTF8");
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        Vocabulary<String> svoc = new Vocabulary<String>();
        BleuScorer bleu = new BleuScorer();
        BleuScorer respBleu = new BleuScorer();
        List<Iterable<String>> llIn = new ArrayList<Iterable<String>>();
        List<String> lFiles = Arrays.asList(CarmelLattice.list(sLatDir));
        llIn.add(lFiles);
        List<String> lSrcs = new ArrayList<String>();
        for (String sLine : new FileEnum(sSrcFile, "UTF8")) {
            lSrcs.add(sLine);
        }
        llIn.add(lSrcs);
        int iIndex = 0;
        List<BleuMatcher> refs = BleuMatcher.getMatchers(sRefFile);
        // Lattice, source and reference counts must agree; otherwise an error is printed and
        // nothing is decoded.
        if (lFiles.size() != lSrcs.size() || lFiles.size() != refs.size()
                || lSrcs.size() != refs.size()) {
            System.err.printf("Error, mismatching sizes: lat %s, ref %s, src %s%n",
                    lFiles.size(), refs.size(), lSrcs.size());
            return;
        }

        double dModelTotal = 0;
        double dRespScore = 0;
        for (List<String> lIn : ListEnum.of(llIn)) {
            String sFile = lIn.get(0);
            String sSrc = lIn.get(1);
            BleuMatcher matcher = refs.get(iIndex);
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, voc, svoc);

            lat.bleuAnnotate(matcher);
            // Ratio of shortest reference length to source length; a 20-word reference for a
            // 25-word source gives 0.8.
            double dRatio = ((double) matcher.shortestLen()) / TokUtils.whiteSpaceTokenize(sSrc).length;
            // The same lattice is decoded twice against the same running statistics. ModelPlusBleu
            // gives the should-have-said line, and ModelOnly the plain response.
            MTHype hyp = lat.bleuDecode(
                    bleu.matches(), bleu.guesses(), bleu.refLen(),
                    dRatio, CarmelLattice.MB.ModelPlusBleu, bleu.refLen() + matcher.shortestLen());
            dModelTotal += hyp.modelScore();
            MTHype resp = lat.bleuDecode(
                    bleu.matches(), bleu.guesses(), bleu.refLen(), dRatio,
                    CarmelLattice.MB.ModelOnly, bleu.refLen() + matcher.shortestLen());
            dRespScore += resp.modelScore();
            String sResp = TokUtils.appendTokens(resp.toks(), " ");
            respBleu.foldIn(matcher, sResp);
            dsOut.println(sResp);
            String onebest = TokUtils.appendTokens(hyp.toks(), " ");
            // Only the ModelPlusBleu output feeds the running statistics, so both decodes of later
            // lattices depend on earlier should-have-said lines.
            bleu.foldIn(matcher, onebest);
            shOut.println(onebest);
            if (iIndex % 100 == 0) {
                System.out.print(".");
            }
            iIndex++;
        }
        shOut.close();
        dsOut.close();
        System.out.println();
        System.out.printf("RES: %1.2f : %1.4f%n", respBleu.calcBleu(false), dRespScore);
        System.out.printf("SHS: %1.2f : %1.4f%n", bleu.calcBleu(false), dModelTotal);
    }

    /**
     * Compare token counts of two parallel files, and write out the line pairs
     * where the first is more than 15% shorter than the second.
     */
    public static void LengthAnalysis(String sFile1, String sFile2, String sOut1, String sOut2) {
        List<String> lsFile1 = new ArrayList<String>();
        for (String sLine : new FileEnum(sFile1, "UTF8")) {
            lsFile1.add(sLine);
        }
        List<String> lsFile2 = new ArrayList<String>();
        for (String sLine : new FileEnum(sFile2, "UTF8")) {
            lsFile2.add(sLine);
        }
        List<String> toOut1 = new ArrayList<String>();
        List<String> toOut2 = new ArrayList<String>();
        if (lsFile1.size() != lsFile2.size()) {
            System.err.println("Input files not the same size!");
            return;
        }
        int iOneLonger = 0;
        int iTwoLonger = 0;
        for (int i = 0; i < lsFile1.size(); ++i) {
            String sLine1 = lsFile1.get(i);
            String sLine2 = lsFile2.get(i);
            int iCnt1 = TokUtils.whiteSpaceTokenize(sLine1).length;
            int iCnt2 = TokUtils.whiteSpaceTokenize(sLine2).length;
            if (iCnt1 > iCnt2) {
                iOneLonger++;
            }
            if (iCnt1 < iCnt2) {
                iTwoLonger++;
                // Relative shortfall of file one. For example, 17 tokens against 20 is 0.15, which
                // is not above the threshold, while 16 against 20 is 0.20 and is written out.
                if (((double) iCnt2 - iCnt1) / iCnt2 > 0.15) {
                    toOut1.add(sLine1);
                    toOut2.add(sLine2);
                }
            }

        }
        // Percentages over all line pairs; pairs of equal length count in neither.
        System.out.printf("First longer than second: %1.2f%n", 100.0 * iOneLonger / lsFile1.size());
        System.out.printf("Second longer than first: %1.2f%n", 100.0 * iTwoLonger / lsFile1.size());
        ItWriter.write(toOut1, sOut1, "UTF8");
        ItWriter.write(toOut2, sOut2, "UTF8");
    }

    /** Decode each density-pruned lattice with the given BLEU decoding type. */
    public static void MaxBleuDecodeLattice(String sCurModelFile, String sLatDir, String sRefFile,
                                            String sSrcFile, CarmelLattice.MB type, double dDensity,
                                            boolean bOrange, String sOutFile) {
        FeatureFactory ff = new FeatureFactory();
        Vocabulary<Feature> voc = new Vocabulary<Feature>();
        List<Double> inWeights = new ArrayList<Double>();
        boolean bEmpty = true;
        for (String sLine : new FileEnum(sCurModelFile)) {
            String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            Feature f = ff.build(rgsToks[0]);
            voc.lookupIndex(f);
            if (rgsToks.length > 1) {
                inWeights.add(Double.parseDouble(rgsToks[1]));
                bEmpty = false;
            }
        }
        ArraySimpleWV init = new ArraySimpleWV(ArrayUtils.makeDoubleArray(inWeights));

        List<String> toPrint = new ArrayList<String>();
        Vocabulary<String> svoc = new Vocabulary<String>();
        // stats is the running background. It is primed once and then kept fixed when bOrange is
        // set; otherwise it starts empty and grows with each output. bleu only collects outputs
        // for the report.
        BleuScorer stats = new BleuScorer();
        if (bOrange) {
            stats.primeForOrange();
        }
        BleuScorer bleu = new BleuScorer();
        double dModelTotal = 0;
        List<Iterable<String>> llIn = new ArrayList<Iterable<String>>();
        llIn.add(Arrays.asList(CarmelLattice.list(sLatDir)));
        llIn.add(new FileEnum(sSrcFile, "UTF8"));
        int iIndex = 0;
        List<BleuMatcher> refs = BleuMatcher.getMatchers(sRefFile);
        for (List<String> lIn : ListEnum.of(llIn)) {
            String sFile = lIn.get(0);
            String sSrc = lIn.get(1);
            BleuMatcher matcher = refs.get(iIndex);
            String sFileName = new File(sLatDir, sFile).getAbsolutePath();
            CarmelLattice lat = new CarmelLattice(sFileName, voc, svoc);
            // Pruned first, then rescored only when weights were given.
            lat.densityPrune(dDensity, matcher.shortestLen());
            if (!bEmpty) {
                lat.updateModelScores(init);
            }
            double dRatio = ((double) matcher.shortestLen()) / TokUtils.whiteSpaceTokenize(sSrc).length;
            // The decode type comes from the caller. The last argument is the background reference
            // length plus this sentence's shortest reference length.
            MTHype hyp = lat.bleuDecode(
                    stats.matches(), stats.guesses(), stats.refLen(),
                    dRatio, type, stats.refLen() + matcher.shortestLen());
            dModelTotal += hyp.modelScore();
            String onebest = TokUtils.appendTokens(hyp.toks(), " ");

            if (bOrange == false) {
                stats.foldIn(matcher, onebest);
            }
            bleu.foldIn(matcher, onebest);
            toPrint.add(onebest);
            if (iIndex % 100 == 0) {
                System.out.print(".");
            }
            iIndex++;
        }
        System.out.println();
        System.out.printf("%1.2f : %1.4f%n", bleu.calcBleu(false), dModelTotal);
        ItWriter.write(toPrint, sOutFile, "UTF8");
    }

    /**
     * Filter two directions of a model 1 table to the target vocabularies and write
     * each word pair with its probabilities in both directions.
     */
    public static void FilterModel1(String sEnTgtVoc, String sFrTgtVoc, String sEnSrcVoc,
                                    String sFrSrcVoc, String sEnFrM1, String sFrEnM1, String sOutFile) {
        // Index 0 is reserved for <NULL> in both vocabularies, so the vocabulary files must number
        // words from 1 in file order. The assertion checks each index when assertions are enabled.
        String sNull = "<NULL>";
        Vocabulary<String> enVoc = new Vocabulary<String>();
        enVoc.lookupIndex(sNull);
        for (String sLine : new FileEnum(sEnSrcVoc, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            int iEn = enVoc.lookupIndex(rgsToks[1]);
            assert iEn == Integer.parseInt(rgsToks[0]);
        }
        // Growth stops here. The lookups below pass false and treat a negative index as an unknown
        // word.
        enVoc.stopGrowth();

        Vocabulary<String> frVoc = new Vocabulary<String>();
        frVoc.lookupIndex(sNull);
        for (String sLine : new FileEnum(sFrSrcVoc, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            int iFr = frVoc.lookupIndex(rgsToks[1]);
            assert iFr == Integer.parseInt(rgsToks[0]);
        }
        frVoc.stopGrowth();

        Set<Integer> setEnTgtVoc = new HashSet<Integer>();
        Set<Integer> setFrTgtVoc = new HashSet<Integer>();
        // NULL, at index 0, is always kept in both target sets.
        setEnTgtVoc.add(0);
        setFrTgtVoc.add(0);
        // Target vocabulary words are lower-cased before lookup.
        for (String sLine : new FileEnum(sEnTgtVoc, "UTF8")) {
            int index = enVoc.lookupIndex(sLine.toLowerCase(), false);
            if (index >= 0) {
                setEnTgtVoc.add(index);
            }
        }
        for (String sLine : new FileEnum(sFrTgtVoc, "UTF8")) {
            int index = frVoc.lookupIndex(sLine.toLowerCase(), false);
            if (index >= 0) {
                setFrTgtVoc.add(index);
            }
        }

        Map<Pair<String, String>, Double> enFrScores = new HashMap<Pair<String, String>, Double>();
        // In the en-fr table the columns are French index, English index, probability; in the
        // fr-en table the first two are reversed. A pair is kept only above probability 0.001 with
        // both words in the target sets.
        for (String sLine : new FileEnum(sEnFrM1)) {
            String[] rgsToks = sLine.split(" ");
            String sEn = "";
            String sFr = "";
            int iEn = Integer.parseInt(rgsToks[1]);
            int iFr = Integer.parseInt(rgsToks[0]);
            double dProb = Double.parseDouble(rgsToks[2]);
            if (dProb > 0.001 && setEnTgtVoc.contains(iEn)) {
                sEn = enVoc.lookup(iEn);
                if (setFrTgtVoc.contains(iFr)) {
                    sFr = frVoc.lookup(iFr);
                    enFrScores.put(Pair.of(sEn, sFr), dProb);

                }
            }
        }

        Map<Pair<String, String>, Double> frEnScores = new HashMap<Pair<String, String>, Double>();
        for (String sLine : new FileEnum(sFrEnM1)) {
            String[] rgsToks = sLine.split(" ");
            String sEn = "";
            String sFr = "";
            int iEn = Integer.parseInt(rgsToks[0]);
            int iFr = Integer.parseInt(rgsToks[1]);
            double dProb = Double.parseDouble(rgsToks[2]);
            if (dProb > 0.001 && setEnTgtVoc.contains(iEn)) {
                sEn = enVoc.lookup(iEn);
                if (setFrTgtVoc.contains(iFr)) {
                    sFr = frVoc.lookup(iFr);
                    frEnScores.put(Pair.of(sEn, sFr), dProb);
                }
            }
        }

        List<String> lToPrint = new ArrayList<String>();
        // Each en-fr pair prints both probabilities, with 0 where the reverse direction lacks the
        // pair. fr-en pairs missing from en-fr print afterwards with 0 first, so each pair appears
        // once.
        for (Map.Entry<Pair<String, String>, Double> e : enFrScores.entrySet()) {
            Double dAltScore = frEnScores.get(e.getKey());
            if (dAltScore == null) {
                dAltScore = 0.0;
            }
            lToPrint.add(String.format("%s %s %1.3f %1.3f",
                    e.getKey().fst, e.getKey().snd, e.getValue(), dAltScore));
        }
        for (Map.Entry<Pair<String, String>, Double> e : frEnScores.entrySet()) {
            Double dAltScore = enFrScores.get(e.getKey());
            if (dAltScore == null) {
                dAltScore = 0.0;
                lToPrint.add(String.format("%s %s %1.3f %1.3f",
                        e.getKey().fst, e.getKey().snd, dAltScore, e.getValue()));
            }
        }
        ItWriter.write(lToPrint, sOutFile, "UTF8");
    }

    /** Keep only the cluster lines whose word is in the target vocabulary. */
    public static void FilterClusters(String sTgtVoc, String sClusters, String sOutFile) {
        Set<String> setTgtVoc = new HashSet<String>();
        for (String sLine : new FileEnum(sTgtVoc, "UTF8")) {
            setTgtVoc.add(sLine.toLowerCase());
        }

        List<String> toPrint = new ArrayList<String>();
        for (String sLine : new FileEnum(sClusters, "UTF8")) {
            String[] rgsToks = sLine.split("\t");
            // Cluster lines are tab separated with the word first. The word is compared as it
            // stands against the lower-cased vocabulary.
            if (setTgtVoc.contains(rgsToks[0])) {
                toPrint.add(sLine);
            }
        }
        ItWriter.write(toPrint, sOutFile, "UTF8");
    }

    /** Print the reference to source length ratio of each line pair. */
    public static void PrintRefSrcRatios(String sRef, String sSrc) {
        for (Pair<String, String> pss : PairEnum.of(
                new FileEnum(sRef, "UTF8"), new FileEnum(sSrc, "UTF8"))) {
            String[] rgsRef = TokUtils.whiteSpaceTokenize(pss.fst);
            String[] rgsSrc = TokUtils.whiteSpaceTokenize(pss.snd);
            // For example, 24 reference tokens against 20 source tokens prints 1.2000. An empty
            // source line divides by zero and prints Infinity or NaN.
            System.out.printf("%1.4f%n", ((double) rgsRef.length) / rgsSrc.length);
        }
    }

    /** Sum the log probabilities of the model entries that have counts, and print the total. */
    public static void SmoothLDM(String sCountFile, String sModelFile, String sFileOut) {
        Vocabulary<String> srcVoc = new Vocabulary<String>();
        Vocabulary<String> tgtVoc = new Vocabulary<String>();
        PrintWriter out = ItWriter.getStream(sFileOut, "UTF8");
        // Counts are keyed by DMCount.key; a later count line with the same key replaces the
        // earlier one.
        Map<DMCount.Key, DMCount> counts = new HashMap<DMCount.Key, DMCount>();
        for (String sLine : new FileEnum(sCountFile, "UTF8")) {
            DMCount count = new DMCount(sLine, srcVoc, tgtVoc);
            counts.put(count.key(), count);
        }
        System.err.println("Read counts. SrcVoc size " + srcVoc.size() +
                " TgtVoc size " + tgtVoc.size());
        double dLogProb = 0;
        int iRead = 0;
        for (String sLine : new FileEnum(sModelFile, "UTF8")) {
            DMCount model = new DMCount(sLine, srcVoc, tgtVoc);
            DMCount count = counts.get(model.key());
            if (count != null) {
                // Only model entries with a matching count add to the total.
                dLogProb += model.mlLogProb(count);
            }
            iRead++;
            // Prints a dot per million model lines.
            if (iRead % 1000000 == 0) {
                System.err.println(".");
            }
        }
        out.close();
        System.err.printf("Log prob %1.2f%n", dLogProb);
    }

    /**
     * Replay the phrase spans of decoder traces on a permutation stack, and report
     * the maximum reduction order reached per sentence.
     */
    public static void CountItgTraces(String sCanoeTrace, boolean bJammable, String sOutFile) {
        // Captures the quoted phrase and the two numbers after the last semicolon inside a=[...].
        // The second number is made exclusive by adding 1, so span 3-5 becomes the point (3, 6).
        Pattern regex = Pattern.compile("[\\\"](.*)[\\\"] a=\\[.*;([0-9]+)\\-([0-9]+)");
        Counter<Integer> orders = new Counter<Integer>();
        PrintWriter out = ItWriter.getStream(sOutFile);
        int iSent = 1;
        for (String sLine : new FileEnum(sCanoeTrace)) {
            // One trace line is one sentence, with a fresh stack.
            PermutationStack stack = new PermutationStack(bJammable ? 2 : -1);
            int iMaxOrder = 0;
            out.println("Sent " + iSent++);
            // Tokens are split at a semicolon followed by a capital letter, ] and optional spaces;
            // each token should describe one phrase.
            for (String sTok : sLine.split(";[A-Z][]]\\s*")) {
                Matcher matcher = regex.matcher(sTok);
                if (matcher.find()) {
                    String sPhrase = matcher.group(1);
                    int iLeft = Integer.parseInt(matcher.group(2));
                    int iRight = Integer.parseInt(matcher.group(3)) + 1;
                    Point p = new Point(iLeft, iRight);
                    stack.push(p);
                    out.println("Pushed " + WordUtils.padRight("\"" + sPhrase + "\"", 30) + "; " + stack);
                    int iOrder = 0;
                    // Reduces repeatedly until reduce returns 0 or less, tracking the largest
                    // order returned.
                    while ((iOrder = stack.reduce()) > 0) {
                        out.println("Reduced " + WordUtils.padRight(Integer.toString(iOrder), 29) + "; " + stack);
                        iMaxOrder = Math.max(iOrder, iMaxOrder);
                    }
                } else {
                    System.err.println("Warning, could not parse " + sTok);
                }
            }
            out.print("Max " + iMaxOrder);
            // A stack not down to a single item at the end is marked jammed.
            if (stack.size() != 1) {
                out.print(" jammed");
            }
            out.println();
            orders.increment(iMaxOrder);
        }
        out.close();
        System.out.print(orders.prettyPrint());
        int iTotal = 0;
        int g8 = 0;
        // Summary: the number of sentences with maximum order above 2, the counts for orders 4 to
        // 7, then the sentences with order 8 or more, separated by &.
        for (int iOrder : new TreeSet<Integer>(orders.keySet())) {
            if (iOrder > 2) {
                iTotal += orders.count(iOrder);
            }
            if (iOrder >= 8) {
                g8 += orders.count(iOrder);
            }
        }
        System.out.print(iTotal + " & ");
        for (int iOrder : Arrays.asList(4, 5, 6, 7)) {
            System.out.print(orders.count(iOrder) + " & ");
        }
        System.out.println(g8);
    }

    public static void TestList(String sGlob) {
        // Prints each path returned by DirWalker.listGlob for the pattern, one per line.
        for (String sFile : DirWalker.listGlob(sGlob)) {
            System.out.println(sFile);
        }
    }


    /** Make up some simple data and test a maxent model */
    public static void MaxentProbStub() {
        double C = 100000;
        // Target distribution over four classes, with one feature vector per class built from the
        // strings shown.
        double[] ptilde = new double[]{0.5, 0.3, 0.15, 0.05};
        ArrayRealFV[] fv = new ArrayRealFV[]{
                new ArrayRealFV("0 1"),
                new ArrayRealFV("1 1"),
                new ArrayRealFV("2 1"),
                new ArrayRealFV("3 1")
        };
        FlexMultiBundle bundle = new FlexMultiBundle(0, 1.0, fv, ptilde);
        int iSize = ptilde.length;
        PrimalDualWeightVector wv = PrimalDualWeightVector.Maxent(C, iSize);
        FlexMultiSVM trainer = new FlexMultiSVM(C, 0.001, 1, new BundleCoster(1e9));
        trainer.train(wv, new ListExSampler<FlexMultiBundle>(Collections.singletonList(bundle)));

        // The second column normalizes exp(weight) by the log-sum-exp, so it sums to 1; for
        // example, weights 0 and ln 3 alone would give 0.25 and 0.75.
        double dLogSumExp = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < iSize; ++i) {
            dLogSumExp = MathUtils.log_add(dLogSumExp, wv.weight(i));
        }
        for (int i = 0; i < iSize; ++i) {
            System.out.printf("%1.4f\t\t%1.4f%n", wv.weight(i),
                    Math.exp(wv.weight(i) - dLogSumExp));
        }
    }

}
