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
  public double emScore(int iInPos, int iOutPos, Operation op);

  public double transScore(int iInPos, int iOutPos, Operation op, Context ctx);

  public IFeatureVector getFullVec(int iInPos, int iOutPos, Operation op, Context ctx);

  public IFeatureVector getTransFeats(int iInPos, int iOutPos, Operation op, Context ctx);

  public IFeatureVector getEmFeats(int iInPos, int iOutPos, Operation op);

  /**
   * The collect methods add scored features into the vector returned by collectedVector(), which
   * local training uses.
   */
  public void collectTransition(int iInPos, int iOutPos, Operation op, Context ctx,
      double dScore);

  public void collectEmission(int iInPos, int iOutPos, Operation op, double dScore);

  public IFeatureVector collectedVector();
}
