package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches base emission features per position and keeps the most recent emission and transition
 * vectors for later retrieval.
 */
public class WordTagScoreCache implements ITagScoreCache {
  
  ITagFeatureExtractor m_tfex;
  IWeightVector m_weights;
  Input m_input;
  
  List<IFeatureVector> m_cache;

  // The vectors the last emScore and transScore made, returned by getEmFeats and getTransFeats.
  IFeatureVector m_fvLastEm;
  IFeatureVector m_fvLastTrans;
  // Log-space sum of the collected features, each scaled by its edge's log weight.
  IFeatureVector m_fvCollected;

  
  public WordTagScoreCache(Input in, ITagFeatureExtractor tfex, IWeightVector w){
    m_tfex = tfex;
    m_weights = w;
    m_input = in;
    m_cache = new ArrayList<IFeatureVector>();
    for(int iIndex = 0; iIndex < m_input.length() ;iIndex++){
      IFeatureVector base = m_tfex.extractEmBase(m_input,iIndex, iIndex);
      m_cache.add(base);
    }
    // Extra empty entry so the end position, index equal to the length, can be scored.
    m_cache.add(m_tfex.makeEmpty());
    m_fvCollected = m_tfex.makeEmpty();
  }
  
  
  @Override
  public double emScore(int iStart, int iEnd, Operation op) {
    assert iStart == iEnd;
    IFeatureVector fvBase = m_cache.get(iStart);
    m_fvLastEm = m_tfex.extractEmFeats(fvBase, op);
    // Clears the transition vector so getTransFeats only returns one made after this emission.
    m_fvLastTrans = null;
    return m_weights.score(m_fvLastEm);
  }

  @Override
  public double transScore(int iStart, int iEnd,
      Operation op, Context conPrev) {
    
    m_fvLastTrans = m_tfex.extractTransFeats(m_input, iStart,iEnd, op, conPrev);
    return m_weights.score(m_fvLastTrans);
  }

  @Override
  public IFeatureVector getFullVec(int iStart, int iEnd,
      Operation op, Context conPrev) {
    // Built from the arguments: the end-of-sentence edge is scored by transScore alone, so the
    // last emission vector would belong to another edge.
    return m_tfex.extractEmFeats(m_cache.get(iStart), op).add(
        m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
  }

 

  @Override
  public IFeatureVector getEmFeats(int iStart, int iEnd, Operation op) {
    return m_fvLastEm.copy();
  }

  @Override
  public IFeatureVector getTransFeats(int iStart, int iEnd,
      Operation op, Context conPrev) {
    return m_fvLastTrans.copy();
  }

  @Override
  public void collectEmission(int iStart, int iEnd, Operation op,
      double dEdgeWeight) {
    m_fvCollected.logAppend(m_tfex.extractEmFeats(m_cache.get(iStart), op).logAndScale(dEdgeWeight));
  }

  @Override
  public void collectTransition(int iStart, int iEnd, Operation op,
      Context conPrev, double dEdgeWeight) {
    m_fvCollected.logAppend(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev).logAndScale(dEdgeWeight));
  }

  @Override
  public IFeatureVector collectedVector() {
    return m_fvCollected;
  }

}
