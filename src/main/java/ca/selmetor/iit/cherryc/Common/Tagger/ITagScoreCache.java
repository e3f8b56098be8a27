package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

/**
 * Interface for internal score-vectors used by the decoder
 * 
 * This interface exists primarily to support local training, for which
 * we need to store feature-vectors as well as scores
 * 
 */

public interface ITagScoreCache {
  /**
   * Scores are keyed by the start and end of the input span and the operation, plus context for
   * transitions.
   */
  public double emScore(int iStart, int iEnd, Operation op);

  public double transScore(int iStart, int iEnd, Operation op, Context ctx);

  public IFeatureVector getFullVec(int iStart, int iEnd, Operation op, Context ctx);

  public IFeatureVector getTransFeats(int iStart, int iEnd, Operation op, Context ctx);

  public IFeatureVector getEmFeats(int iStart, int iEnd, Operation op);

  /**
   * The collect methods add scored features into the vector returned by collectedVector(), which
   * local training uses.
   */
  public void collectTransition(int iStart, int iEnd, Operation op, Context ctx,
      double dScore);

  public void collectEmission(int iStart, int iEnd, Operation op, double dScore);

  public IFeatureVector collectedVector();
}
