package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

/**
 * Produces emission and transition features for the tagger decoder.
 */
public interface ITagFeatureExtractor {

  /**
   * The order (or markov-order) of the feature extractors - that is, how many
   * prior operations must be decoded for feature context
   */
  public int order();

  public String eos();

  public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op);

  public IFeatureVector extractEmFeats(Input in, int iStart, int iEnd, Operation op);

  public IFeatureVector extractEmBase(Input in, int iStart, int iEnd);

  /**
   * Features for moving to nextOp given the previously decoded context, whose length follows
   * order().
   */
  public IFeatureVector extractTransFeats(Input in, int iStart, int iEnd, Operation nextOp,
      Context context);

  public ITagScoreCache getScoreCache(Input in, IWeightVector weights);

  public IFeatureVector makeEmpty();

}
