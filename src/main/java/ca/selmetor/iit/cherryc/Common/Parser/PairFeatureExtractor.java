package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PairFeatureExtractor {

    FeatureFactory m_featFact;
    Counter<String> m_validWords = null;

    public PairFeatureExtractor(FeatureFactory ff) {
        m_featFact = ff;
    }

    /** Extract features from a given attachment decision.
     *  Features of arcs whose head does not precede the modifier have a
     *  'direction' feature conjoined.
     *  @param iHead Index of the head word.
     *  @param iMod Index of the modifier word.
     *  @param input The sentence being processed.
     *  @return Feature vector capturing salient information about the
     *  specified child/parent combination;
     */
    public HashRealFV extractFeatures(int iHead, int iMod, Sentence input) {
        HashRealFV fv = new HashRealFV();

        // Extract features relating to a pair of words
        HashRealFV fvBase = extractPairFeatures(iHead, iMod, input);

        // Append string identifying whether smaller word is head or mod;
        if (iHead >= iMod) {
            Feature fDir = m_featFact.build("-");
            for (Pair<Feature,Double> pfd : fvBase.vals())
                fv.append(m_featFact.build(pfd.fst, fDir), pfd.snd);
        } else {
            fv.append(fvBase);
        }

        return fv;
    }

    private static final int[] THRESHES = new int[] { 1, 2, 3,  4,  5, 10 };

    /** Extract a distance feature between head and mod indices **/
    public Feature extractDistFeature(int iHead, int iMod) {
        int iDistance = Math.abs(iHead - iMod);
        // Bins are [1,2), [2,3), [3,4), [4,5), [5,10) and [10,∞); a distance of 7 yields "D>=5"
        // and 25 yields "D>=10". Only a distance of 0 falls through every bin.
        for (int i=0; i<THRESHES.length; i++) {
            if (iDistance >= THRESHES[i] &&
                    (i==THRESHES.length-1 || iDistance < THRESHES[i+1]))
            {
                return m_featFact.build("D>=", Integer.toString(THRESHES[i]));
            }
        }
        assert false;
        return m_featFact.build("Error");
    }

    /** Extract features relating to a pair of words
     *
     * Features extracted:
     * - POS, WD, WSHP, PRF, ATAG pairs
     * - Backoff features combining words or prefixes with tags
     * - Binned distance features for POS, WORD and WSHP tags
     * - Context-pair features for POS, WORD AND ATAG pairs
     * - Context-pair features for Auxiliary tag C_C[i]_C[i], C_C[i]_P, and C_C[i]_W
     *
     * @param iHead Index of the head word.
     * @param iMod Index of the modifier word.
     * @param input The sentence being processed.
     * @return Feature vector capturing salient information about the
     * specified child/parent combination;
     */
    private HashRealFV extractPairFeatures(int iHead, int iMod, Sentence input) {
        HashRealFV fv = new HashRealFV();

        // Enforce word list by replacing invalid words with null
        String rgsWords[] = Arrays.copyOf(input.words(), input.words().length);
        // Index 0 is left untouched, so the root token keeps its word even when it is not in the
        // valid list; every other word that fails checkValid becomes null and drops out of all
        // word features below.
        for (int i=1; i<rgsWords.length; i++) {
            if (!checkValid(rgsWords[i])) {
                rgsWords[i] = null;
            }
        }

        String sHeadWd = rgsWords[iHead];
        // Prefix and shape are taken from the unfiltered word, so a word pruned from the list can
        // still contribute its prefix or shape when those survived pruning on their own.
        String sHeadPrf = getPrefix(input.word(iHead));
        if (!checkValid(sHeadPrf)) sHeadPrf = null;
        String sHeadShp = getWordShape(input.word(iHead));
        String sModWd = rgsWords[iMod];
        String sModPrf = getPrefix(input.word(iMod));
        if (!checkValid(sModPrf)) sModPrf = null;
        String sModShp = getWordShape(input.word(iMod));

        // Part of speech tag pair (and distance feature)
        fv.append(extractKooDistance("DT", iHead, iMod,
                                     input.tag(iHead),
                                     input.tag(iMod), true));
        fv.append(extractPair("TAG", input.tag(iHead), input.tag(iMod)));

        // Word Pairs.
        fv.append(extractKooDistance("DW", iHead, iMod, rgsWords[iHead], rgsWords[iMod], false));
        fv.append(extractPair("WD", sHeadWd, sModWd));

        // Shape Pairs.
        fv.append(extractKooDistance("DSHP", iHead, iMod, sHeadShp, sModShp, false));
        fv.append(extractPair("SHP", sHeadShp, sModShp));

        // Auxiliary tag pairs and prefix pairs (without distance feature)
        fv.append(extractPair("ATAG", input.atag(iHead), input.atag(iMod)));
        fv.append(extractPair("PRF", sHeadPrf,  sModPrf));

        // Alternate Head; Specified tag. (E.g. Word + Child tag) of specified tag type
        fv.append(extractBackoff("WDB",  sHeadWd,  input.atag(iHead), sModWd,  input.tag(iMod), false));
        fv.append(extractBackoff("PRFB", sHeadPrf, input.tag(iHead),  sModPrf, input.tag(iMod), false));

        // Context pair features; excluding auxiliary information
        fv.append(extractPairContext("C_POS",  iHead, iMod, input.tags(), input.tags()));
        fv.append(extractPairContext("C_APOS", iHead, iMod, input.atags(), input.atags()));
        fv.append(extractPairContext("C_WD",   iHead, iMod, rgsWords, rgsWords));
        fv.append(extractPairContext("C_WD_APOS", iHead, iMod, rgsWords, input.atags()));
        fv.append(extractPairContext("C_APOS_WD", iHead, iMod, input.atags(), rgsWords));

        // Add auxiliary information
        int iAux = 0;
        // Each auxiliary tag list is indexed by the same positions as the words, so it must be at
        // least as long as the sentence; its position in the list numbers its features, e.g.
        // "TAG[0]".
        for (List<String> lsAuxTags : input.auxTags()) {
            String[] rgsAux = lsAuxTags.toArray(new String[]{});
            String sAuxHeadTag = lsAuxTags.get(iHead);
            String sAuxModTag = lsAuxTags.get(iMod);

            fv.append(extractPair(String.format("TAG[%s]", iAux), sAuxHeadTag,  sAuxModTag));
            fv.append(extractKooDistance(String.format("DT[%s]", iAux), iHead, iMod,
                    rgsAux[iHead], rgsAux[iMod], false));

            // Alternate Head; Specified tag. (E.g. Word + Child tag) of specified tag type
            fv.append(extractBackoff(String.format("TAGB[%s]", iAux), sAuxHeadTag, input.tag(iHead), sAuxModTag, input.tag(iMod), true));
            fv.append(extractBackoff(String.format("WDB[%s]", iAux), sHeadWd, sAuxHeadTag, sModWd, sAuxModTag, true));

            // Context pair features for the first two auxiliary tag sets
            if (iAux < 2) {
                fv.append(extractPairContext(String.format("C_C[%s]_C[%s]", iAux, iAux), iHead, iMod, rgsAux, rgsAux));
                fv.append(extractPairContext(String.format("C_C[%s]_P", iAux), iHead, iMod, rgsAux, input.atags()));
                fv.append(extractPairContext(String.format("C_C[%s]_W", iAux), iHead, iMod, rgsAux, rgsWords));
                fv.append(extractPairContext(String.format("C_P_C[%s]", iAux), iHead, iMod, input.atags(), rgsAux));
                fv.append(extractPairContext(String.format("C_W_C[%s]", iAux), iHead, iMod, rgsWords, rgsAux));
            }

            iAux += 1;
        }


        return fv;
    }

    /** Extract a feature enumerating the specified pair of tags appended to a string **/
    private HashRealFV extractPair(String sPref, String sHeadTag, String sModTag) {
        HashRealFV fv = new HashRealFV();

        // Each null side drops only the features that need it, so a pair with one unknown side
        // still yields the single-sided feature of the known side.
        if (sHeadTag != null && sModTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "t_t=", sHeadTag, sModTag}));
        if (sHeadTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "th=", sHeadTag}));
        if (sModTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "tm=", sModTag}));

        return fv;
    }

    /** Extract sub-pair features for given (backoff) types associated with a given word.
     *  ie. WD -> (WD, TT, ...)
     *  @param sPref String to append to features (To differentiate from the base pair features)
     *  @param sAltHead Alternate String to backoff to as the head of the attatchment
     *  @param sHeadTag Alternate Tag to be applied to the head
     *  @param sAltMod Alternate String to backoff to as the modifier of the attachment
     *  @param sModTag Alternate Tag to be applied to the modifier
     *  @param bAltImpliesTag True if the alternate words are associated with the given alternate tags
     */
    private HashRealFV extractBackoff(String sPref, String sAltHead, String sHeadTag, String sAltMod, String sModTag, boolean bAltImpliesTag) {
        HashRealFV fv = new HashRealFV();

        // Alternate word paired with the other side's tag
        if (sAltHead != null && sModTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "w_t=", sAltHead, sModTag}));
        if (sHeadTag != null && sAltMod != null)
            fv.append(m_featFact.build(new String[]{sPref, "t_w=", sHeadTag, sAltMod}));

        // When the alternate strings already determine their tags, the word+tag combinations would
        // add nothing beyond the word alone, so only the cross word/tag pairs are emitted.
        if (!bAltImpliesTag) {
            // Word-tag pairs
            if (sHeadTag != null && sModTag != null) {
                if (sAltHead != null)
                    fv.append(m_featFact.build(new String[]{sPref, "wt_t=",   sAltHead, sHeadTag, sModTag}));
                if (sAltMod != null)
                    fv.append(m_featFact.build(new String[]{sPref, "t_wt=",   sHeadTag, sAltMod, sModTag}));
            }

            // Word-Word pairs
            if (sAltHead != null && sAltMod != null) {
                if (sModTag != null)
                    fv.append(m_featFact.build(new String[]{sPref, "w_wt=",  sAltHead, sAltMod, sModTag}));
                if (sHeadTag != null)
                    fv.append(m_featFact.build(new String[]{sPref, "wt_w=",  sAltHead, sHeadTag, sAltMod}));

                if (sHeadTag != null && sModTag != null)
                    fv.append(m_featFact.build(new String[]{sPref, "wt_wt=", sAltHead, sHeadTag, sAltMod, sModTag}));
            }
        }

        return fv;
    }

    /** Extract Context information features for a single element. Captures distance binning features
     *
     * @param sPref String to append to features (To differentiate from the base pair features)
     * @param iHead Index of the head
     * @param iMod Index of the modifier
     * @param sHead Token corresponding the the head input. (tag or word)
     * @param sMod Token corresponding the the modifier input. (tag or word)
     * @param bExtractExact If true, extract exact distance features.
     */
    private HashRealFV extractKooDistance(String sPref, int iHead, int iMod, String sHead, String sMod, boolean bExtractExact) {
        HashRealFV fv = new HashRealFV();
        // Arcs from the root get no distance features at all, since the root index carries no
        // meaningful distance to the modifier.
        if (iHead == 0) return fv;

        // Add base distance given distance and relevant head and mod tokens
        int iDist = Math.min(41, Math.abs(iHead - iMod));  // Capped at 41
        if (bExtractExact) // Exact attachment distance
            fv.append(m_featFact.build(new String[]{sPref, "exact", Integer.toString(iDist)}));

        // Binned attachment distances
        for (int i=0; i<THRESHES.length; i++) {
            if (iDist >= THRESHES[i] &&
                    (i==THRESHES.length-1 || iDist < THRESHES[i+1]))
            {
                int iThresh = THRESHES[i];
                String sThresh = Integer.toString(iThresh);
                if (bExtractExact) // Binned distance on its own
                    fv.append(m_featFact.build(new String[]{sPref, "bin", sThresh}));
                if (sHead != null)
                    fv.append(m_featFact.build(new String[]{sPref, "bin_h", sThresh, sHead}));
                if (sMod != null)
                    fv.append(m_featFact.build(new String[]{sPref, "bin_m", sThresh, sMod}));
                if (sHead != null && sMod != null)
                    fv.append(m_featFact.build(new String[]{sPref, "bin_h_m", sThresh, sHead, sMod}));
            }
        }

        return fv;
    }

    /** Extract features capturing context in the immediate vicinity of a factor pair.
     *  Combines the 2 end-points of the arc with neighbouring tokens of either end-point,
     *  and with each distinct token that lies in-between the 2 end-points.
     *
     * @param sPref String to append to features (To differentiate from the base pair features)
     * @param iHead Index of the head
     * @param iMod Index of the modifier
     * @param rgsCenterTags Center associated with the current arc (WORD, POS or AUXPOS pairs)
     * @param rgsContextTags Array of tokens used for context (WORD, POS or AUXPOS)
     *                       If different than center tags, allows for factor center shared with adjacent tokens to be captured
     */
    private HashRealFV extractPairContext(String sPref, int iHead, int iMod, String[] rgsCenterTags, String[] rgsContextTags) {
        HashRealFV fv = new HashRealFV();
        // A pair with either center token null, such as an out-of-list word, produces no context
        // features.
        if (rgsCenterTags[iHead] == null || rgsCenterTags[iMod] == null)
            return fv;

        // Set 'empty' values
        String shl = "%EOS%";
        String shr = "%EOS%";
        String sml = "%EOS%";
        String smr = "%EOS%";

        // Context tokens either side of head and mod (index 0 is never used as context)
        if (iHead-1 > 0)
            shl = rgsContextTags[iHead-1];
        if (iHead+1 < rgsContextTags.length)
            shr = rgsContextTags[iHead+1];

        if (iMod-1 > 0)
            sml = rgsContextTags[iMod-1];
        if (iMod+1 < rgsContextTags.length)
            smr = rgsContextTags[iMod+1];

        // Base pair differentiator
        String sPair = String.format("%s~%s", rgsCenterTags[iHead], rgsCenterTags[iMod]);
        // With the root as head only modifier-side context is used, because the root has no real
        // neighbours of its own.
        if (iHead == 0) { // Root head: only extract modifier context features
            if (sml != null)
                fv.append(m_featFact.build(new String[]{sPref, "ml_p", sml, sPair}));

            if (smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "mr_p", smr, sPair}));

            if (sml != null && smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "ml_mr_p", sml, smr, sPair}));
        }
        else if (iHead == iMod-1) { // Only extract adjacency features
            fv.append(m_featFact.build(new String[]{sPref, "adjp", sPair}));
            if (shl != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_adjp", shl, sPair}));
            if (shl != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_p", shl, sPair}));
            if (smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "mr_adjp", smr, sPair}));
            if (smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "mr_p", smr, sPair}));

            if (shl != null && smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_mr_adjp", shl, smr, sPair}));
            if (shl != null && smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_mr_p", shl, smr, sPair}));

        }
        else if (iMod == iHead-1) {
            fv.append(m_featFact.build(new String[]{sPref, "adjp", sPair}));
            if (sml != null)
                fv.append(m_featFact.build(new String[]{sPref, "ml_adjp", sml, sPair}));
            if (sml != null)
                fv.append(m_featFact.build(new String[]{sPref, "ml_p", sml, sPair}));
            if (shr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_adjp", shr, sPair}));
            if (shr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_p", shr, sPair}));

            if (sml != null && shr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_ml_adjp", sml, shr, sPair}));
            if (sml != null && shr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_ml_p", sml, shr, sPair}));
        }
        else { // Non-Adjacent Items
            if (shl != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_p", shl, sPair}));
            if (shr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_p", shr, sPair}));
            if (sml != null)
                fv.append(m_featFact.build(new String[]{sPref, "ml_p", sml, sPair}));
            if (smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "mr_p", smr, sPair}));

            // 4-item Adjacency
            if (shl != null && sml != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_ml_p", shl, sml, sPair}));
            if (shl != null && smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hl_mr_p", shl, smr, sPair}));
            if (shr != null && sml != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_ml_p", shr, sml, sPair}));
            if (shr != null && smr != null)
                fv.append(m_featFact.build(new String[]{sPref, "hr_mr_p", shr, smr, sPair}));

            // Tri-Items between head and mod
            int iMin = Math.min(iHead, iMod) + 1;  // Skip head and mod tokens
            int iMax = Math.max(iHead, iMod);

            Set<String> seenSet = new HashSet<>();
            // Only tokens strictly between head and mod are used, and each distinct value fires
            // once, so a span of five identical tags yields one b_p feature, not five; null tokens
            // (invalid words) are skipped.
            for (int iPos=iMin; iPos<iMax; iPos++) {
                String sMid = rgsContextTags[iPos];
                if (sMid == null || seenSet.contains(sMid))
                    continue;

                fv.append(m_featFact.build(new String[]{sPref, "b_p", sMid, sPair}));
                seenSet.add(sMid);
            }
        }

        return fv;
    }

    /** Build valid word list from the input sentences
     *
     *  @param inputs List of input dependency trees whose sentences should be used
     *  to build the word-list.
     *  @param iToKeep Number of words to keep in the train output set.
     */
    public int buildValidWordlist(Iterable<DepTree> inputs, int iToKeep) {
        // Calling this again replaces any earlier list; until it is first called, m_validWords is
        // null and checkValid accepts every string.
        m_validWords = new Counter<>();

        //Increment any words / affixes in the word set.
        for (DepTree dt : inputs) {
            Sentence input = dt.sentence();

            // Whole words, prefixes and shapes are counted in one counter and pruned together, so
            // they compete for the same iToKeep slots.
            for (String sWord : input.words()) {
                m_validWords.increment(sWord);
                m_validWords.increment(getPrefix(sWord));
                m_validWords.increment(getWordShape(sWord));
            }
        }

        int iPruned = m_validWords.pruneToTopK(iToKeep);

        int iPref = 0;
        int iWhole = 0;
        int iShape = 0;

        // The kinds are told apart by the underscore markers that getWordShape and getPrefix add;
        // a whole word that itself starts or ends with "_" is counted as a shape or prefix in this
        // summary.
        for (String sWord : m_validWords.keySet()) {
            if (sWord.startsWith("_"))
                iShape += 1;
            else if (sWord.endsWith("_"))
                iPref += 1;
            else
                iWhole += 1;
        }

        System.out.printf("Left %s prefixes, %s shapes and " +
                "%s whole words%n", iPref, iShape, iWhole);

        return iPruned;
    }

    /** Check whether a word *should* have a feature set associate with it
    * or not. (If a valid word list exists)
    */
    public boolean checkValid(String s) {
        // Once a list exists, null is always invalid; without a list every string, null included,
        // is valid.
        if (m_validWords != null && (s == null || !m_validWords.hasCountFor(s)))
            return false;
        return true;
    }

    /** Getter for the local feature factory. **/
    public FeatureFactory getFeatureFactory() {
        return m_featFact;
    }

    // Utility functions for getting shapes/prefixes from words.
    private String getWordShape(String s) {
        if (s == null) return null;
        // The leading "_" keeps shapes from colliding with words or prefixes in the shared
        // valid-word counter.
        return "_" + WordUtils.getWordShape(s);
    }
    private String getPrefix(String s) {
        if (s == null) return null;
        // Prefixes are at most five characters with a trailing "_", e.g. "parsing" gives "parsi_"
        // and "of" gives "of_"; the marker keeps a prefix distinct from a whole word with the same
        // letters.
        return s.substring(0, Math.min(5, s.length())) + "_";
    }

}
