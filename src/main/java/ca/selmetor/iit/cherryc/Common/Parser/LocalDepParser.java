/*
 * Parses by choosing, for each token after position 0, the candidate head with the highest linear
 * score, independently of the other tokens. A score is the weight vector applied to
 * PairFeatureExtractor features for one head–modifier pair. extractFeatures appends those same
 * pair features over every arc of a given tree.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

public class LocalDepParser implements IDepParser
{
    IWeightVector m_weights;
    PairFeatureExtractor m_pf;

    public LocalDepParser(IWeightVector weights, PairFeatureExtractor pf)
    {
        m_weights = weights;
        m_pf = pf;
    }

    public DepTree parse(Sentence input)
    {
        int[] heads = new int[input.length()];
        // Setting position 0 to -1 makes the DepTree constructor keep the array as-is instead of
        // adding another root.
        heads[0] = -1;

        for(int iMod = 1 ; iMod < input.length() ; iMod++)
        {
            int iBestHead = -1;
            double dBestScore = Double.NEGATIVE_INFINITY;
            for(int iHead : input.filteredHeads(iMod))
            {
            	// A token cannot head itself; if filteredHeads offers no other candidate,
            	// heads[iMod] stays -1.
            	if(iHead == iMod)
            		continue;
                double dScore = score(iHead, iMod, input);
                // The iBestHead == -1 test accepts the first candidate even when its score is
                // negative infinity or NaN; on ties the earlier candidate wins.
                if(iBestHead == -1 || dScore > dBestScore)
                {
                    iBestHead = iHead;
                    dBestScore = dScore;
                }
            }
            heads[iMod] = iBestHead;
        }
        return new DepTree(input, heads);
    }

    private double score(int iHead, int iMod, Sentence input)
    {
        return m_weights.score(m_pf.extractFeatures(iHead, iMod, input));
    }

    public HashRealFV extractFeatures(DepTree tree)
    {
        HashRealFV fv = new HashRealFV();

        for(int iMod = 1 ; iMod < tree.length(); iMod++)
            fv.append(m_pf.extractFeatures(tree.head(iMod), iMod, tree.sentence()));
        return fv;
    }

    public IDepParser getAverage()
    {
        // The new parser shares this extractor but uses m_weights.average().
        return new LocalDepParser(m_weights.average(), m_pf);
    }

    public IWeightVector weights()
    {
        return m_weights;
    }
}
