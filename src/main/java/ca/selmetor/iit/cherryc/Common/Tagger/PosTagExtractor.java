/*
 * Builds sparse feature vectors for a tagger in which every operation covers one position, so
 * start and end must be equal. The emission base describes the word at a position: a bias, the
 * word and its neighbours, word bigrams, auxiliary tags nearby, short prefixes and suffixes, and
 * hyphen, capital and digit flags. extractEmFeats then annotates that base with the operation's
 * target tag through the feature factory. Transition features join suffixes of the previous
 * context's ngram with the target tag. getScoreCache hands this extractor to a WordTagScoreCache,
 * which computes each position's base once and reuses it.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

import java.io.Serializable;
import java.util.regex.Pattern;

public class PosTagExtractor  implements ITagFeatureExtractor,Serializable {

  private static final long serialVersionUID = 1L;
  
  private int m_iOrder;
  private IFeatureFactory m_ff;
  
  /**
   * These patterns are only tested with find, so one matching character anywhere in the word sets
   * the flag.
   */
  private Pattern pCap = Pattern.compile("[A-Z]");
  private Pattern pDig = Pattern.compile("[0-9]");
  private Pattern pHyp = Pattern.compile("-");
  
  public PosTagExtractor(int iOrder, IFeatureFactory ff){
    m_iOrder = iOrder;
    m_ff = ff;
  }
  
  /**
   * The same padding marker that getSrc returns for positions beyond either end of a sequence.
   */
  public String eos(){
    return "%EOS%";
  }
  
  
  @Override
  public int order() {
    return m_iOrder;
  }

  
  /**
   * Out-of-range indices return the padding marker; e.g. at index 0 both Wi-1 and Wi-2 take the
   * value %EOS%.
   */
  private String getSrc(int i, String[] rgsSrc){
    if(i < 0)
      return "%EOS%";
    if(i >= rgsSrc.length)
      return "%EOS%";

    return rgsSrc[i];
  }
  
  @Override
  public IFeatureVector extractEmBase(Input  input,
      int iStart, int iEnd) {
    assert iStart == iEnd;
    int iIndex = iStart;
    IFeatureFactory.Builder builder = m_ff.makeBuilder();
    
    String[] rgsSrc = input.inSeqArray();
    // A position outside the sentence yields an empty vector, so it adds nothing to any score.
    if(iIndex < 0 || iIndex >= rgsSrc.length)
      return builder.makeVector();
    
    //the word and its context
    builder.start("TRN").flush();
    
    
    // A TRN feature with no value is added first, a constant present in every in-range base
    // vector; then come the word, its neighbours up to two away and the bigrams on each side.
    builder.start("Wi",getSrc(iIndex,rgsSrc)).flush();
    builder.start("Wi-2",getSrc(iIndex-2,rgsSrc)).flush();
    builder.start("Wi-1",getSrc(iIndex-1,rgsSrc)).flush();
    builder.start("Wi+1",getSrc(iIndex+1,rgsSrc)).flush();
    builder.start("Wi+2",getSrc(iIndex+2,rgsSrc)).flush();
    builder.start("Wi-1Wi",getSrc(iIndex-1,rgsSrc),getSrc(iIndex,rgsSrc)).flush();
    builder.start("WiWi+1",getSrc(iIndex,rgsSrc),getSrc(iIndex+1,rgsSrc)).flush();
    
    
    // The auxiliary sequence number is part of each feature, so equal tags from different
    // auxiliary sequences stay distinct features.
    for(int i=0; i < input.numAux(); i++){
      
      String[] rgsSrcTags = input.getAuxArray(i);
      String sAuxNum = Integer.toString(i);
      builder.start("Ti",sAuxNum,getSrc(iIndex,rgsSrcTags)).flush();
      builder.start("Ti-2",sAuxNum,getSrc(iIndex-2,rgsSrcTags)).flush();
      builder.start("Ti-1",sAuxNum,getSrc(iIndex-1,rgsSrcTags)).flush();
      builder.start("Ti+1",sAuxNum,getSrc(iIndex+1,rgsSrcTags)).flush();
      builder.start("Ti+2",sAuxNum,getSrc(iIndex+2,rgsSrcTags)).flush();
    }
    
    
    //prefix and suffix features
    String sSrc = rgsSrc[iIndex];
    int iLen = sSrc.length();
    // Prefixes and suffixes of length 1 to 4; e.g. cat gives PRE c, ca, cat and SUF t, at, cat,
    // and length 4 is skipped.
    for(int iPref = 1; iPref <= 4; iPref++){
      if(sSrc.length() < iPref)
        continue;
      builder.start("PRE", sSrc.substring(0,iPref)).flush();
      builder.start("SUF", sSrc.substring(iLen-iPref,iLen)).flush();       
    }
    
    //other features
    if(pHyp.matcher(sSrc).find())
      builder.start("HYPH").flush();
    if(pCap.matcher(sSrc).find())
      builder.start("CAP").flush();
    if(pDig.matcher(sSrc).find())
      builder.start("DIGIT").flush();
    
    return builder.makeVector();
  }

  @Override
  public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op) {
    return m_ff.annotateVector(fvBase, op.tgt());
  }
  
  @Override
  public IFeatureVector extractEmFeats(Input  input,
      int iStart, int iEnd, Operation op) {

    // A no-op gets the empty vector, so it contributes nothing to the emission score.
    if(!op.isNoOp()){
      IFeatureVector fvBase = extractEmBase(input, iStart, iEnd);
      return extractEmFeats(fvBase, op);
    }else{
      return m_ff.getEmptyVector(); 
    }
  }

  @Override
  public IFeatureVector extractTransFeats(Input  input,
      int iStart, int iEnd, Operation op, Context con) {
    
    // The error is printed and asserted, but with assertions disabled the method goes on using
    // iStart.
    if(iStart != iEnd)
      System.err.println("Error with input " + input.inSeq() + " " + iStart + " != " + iEnd); 
    assert iStart == iEnd;
    IFeatureFactory.Builder builder = m_ff.makeBuilder();
    String sWi = null;
    // iStart may equal the input length at the end-of-sentence edge; sWi then stays null and the
    // word-conditioned transition features are skipped.
    if(iStart < input.length())
      sWi = input.inSeq().get(iStart);
    String sTgt = op.tgt();
    if(con.ngramLen() > 0){
      // Each offset emits the context ngram from that offset to its end plus the target; e.g.
      // ngram A B with target C gives TRN A B C and TRN B C, plus WiTRN versions with the word
      // when inside the sentence.
      for(int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++){
        builder.start("TRN");
        for(int i = iOffSet; i < con.ngramLen(); i++)
          builder.collect(con.ngram()[i]);
        builder.collect(sTgt).flush();
        
        if(iStart < input.length()){
          builder.start("WiTRN",sWi);
          for(int i = iOffSet; i < con.ngramLen(); i++)
            builder.collect(con.ngram()[i]);
          builder.collect(sTgt).flush();  
        }     
      }
    }
    return builder.makeVector();
   
  }
  
  
  @Override
  public ITagScoreCache getScoreCache(Input  input,IWeightVector weights) {
    // Each call builds a new cache bound to this input, this extractor and the given weights.
    return new WordTagScoreCache(input,this, weights);
  }

  @Override
  public IFeatureVector makeEmpty() {
    return m_ff.getEmptyVector();
  }
  
  
  public String toString(){
    return String.format("PosTFex; FF = %s",m_ff);
  }
}
