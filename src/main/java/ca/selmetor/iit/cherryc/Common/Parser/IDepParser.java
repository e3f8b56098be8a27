/*
 * Declares parsing a Sentence into a DepTree, access to weights, feature extraction from a tree,
 * and an averaged parser.
 */
package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

public interface IDepParser
{
    public DepTree parse(Sentence input);

    public IWeightVector weights();

    public HashRealFV extractFeatures(DepTree tree);

    public IDepParser getAverage();
}
