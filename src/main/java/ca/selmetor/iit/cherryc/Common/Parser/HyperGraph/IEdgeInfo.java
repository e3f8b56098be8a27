/*
 * Gives a hyper-edge its score, its feature vector and its printable label, which the edge classes
 * read for weight and printing.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

public interface IEdgeInfo
{
   public double score();
   public IFeatureVector fv();
   public String prettyPrint();
}
