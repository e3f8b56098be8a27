/*
 * Builds sparse feature vectors for a tagger that labels one token at a time. extractEmBase
 * gathers tag-independent evidence for one position: a five-word window, the same window over each
 * auxiliary tag sequence, and word prefixes and suffixes. extractEmFeats then pairs each of those
 * features with the target tag. extractTransFeats builds features from the previous tags and the
 * target tag, plus span-end features when a non-O span closes. getScoreCache passes this extractor
 * and the weights to a WordTagScoreCache.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Learn.Feature;
import ca.selmetor.iit.cherryc.Common.Learn.FeatureFactory;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Tagger.Context;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.iit.cherryc.Common.Tagger.ITagScoreCache;
import ca.selmetor.iit.cherryc.Common.Tagger.Input;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Tagger.WordTagScoreCache;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BIOFeatureExtractor implements ITagFeatureExtractor, Serializable  {   
   private static final long serialVersionUID = 1L;
   
   int m_iOrder;
   FeatureFactory m_ff;

   public BIOFeatureExtractor(int iOrder, FeatureFactory ff) {
      m_iOrder = iOrder;
      m_ff = ff;
   }
   
   @Override
   public int order() {
      return m_iOrder;
   }
   
   @Override
   public String eos() {
      return "%EOS%";
   }

   @Override
   public HashRealFV extractEmFeats(Input input, int i, int j, Operation op) {
      // A no-op operation gets an empty vector, so it adds no emission features.
      if (!op.isNoOp()) 
      {
         HashRealFV fvBase = extractEmBase(input, i, j);
         return extractEmFeats(fvBase, op);
      }
      return new HashRealFV();
   }
   
   /**
    * Any position outside the array maps to the same "%EOS%" padding that eos() returns, so window
    * features stay defined at sentence edges. For example, at index 0 both Wi-1 and Wi-2 become
    * %EOS%.
    */
   private String getSrc(int i, String[] rgsSrc) {
      if (i < 0)
         return "%EOS%";
      if (i >= rgsSrc.length)
         return "%EOS%";
      return rgsSrc[i];
   }

   @Override
   public HashRealFV extractEmBase(Input input, int iStart, int iEnd) {
      // Only single-token spans are supported, and this is checked only when assertions are
      // enabled.
      assert (iStart == iEnd);
      int iIndex = iStart; 
      HashRealFV fv = new HashRealFV();
      String[] rgsSrc = input.inSeqArray();
      // A position past the last word, such as the end-of-sentence step at index == length, yields
      // an empty vector.
      if (iIndex < 0 || iIndex >= rgsSrc.length)
         return fv;

      // This constant feature becomes a per-tag bias once extractEmFeats pairs it with the target
      // tag.
      fv.append(m_ff.build("TRN"));
      
      fv.append(m_ff.build("Wi", getSrc(iIndex, rgsSrc)));
      fv.append(m_ff.build("Wi-2", getSrc(iIndex - 2, rgsSrc)));
      fv.append(m_ff.build("Wi-1", getSrc(iIndex - 1, rgsSrc)));
      fv.append(m_ff.build("Wi+1", getSrc(iIndex + 1, rgsSrc)));
      fv.append(m_ff.build("Wi+2", getSrc(iIndex + 2, rgsSrc)));

      // Each auxiliary sequence gets its own "~i" suffix, so the same tag coming from two sources
      // gives two distinct features.
      for (int i = 0; i < input.numAux(); ++i) {
         String[] rgsSrcTags =  input.getAuxArray(i);
         String sAuxNum = Integer.toString(i);
         fv.append(m_ff.build("Ti~"  + sAuxNum, getSrc(iIndex, rgsSrcTags)));
         fv.append(m_ff.build("Ti-2~"+ sAuxNum, getSrc(iIndex - 2, rgsSrcTags)));
         fv.append(m_ff.build("Ti-1~"+ sAuxNum, getSrc(iIndex - 1, rgsSrcTags)));
         fv.append(m_ff.build("Ti+1~"+ sAuxNum, getSrc(iIndex + 1, rgsSrcTags)));
         fv.append(m_ff.build("Ti+2~"+ sAuxNum, getSrc(iIndex + 2, rgsSrcTags)));
      }
      String sSrc = rgsSrc[iIndex];

      int iLen = sSrc.length();
      // Prefixes and suffixes of lengths 1 to 4 are added only when the word is long enough. For
      // "mg" this adds PRE m, PRE mg, SUF g and SUF mg, and skips lengths 3 and 4.
      for (int iPref = 1; iPref <= 4; ++iPref) {
         if (sSrc.length() >= iPref) {
            fv.append(m_ff.build("PRE", sSrc.substring(0, iPref)));
            fv.append(m_ff.build("SUF", sSrc.substring(iLen - iPref, iLen))); 
         }
      }      

      return fv;
   }
   
   /**
    * When one of these words is tagged O, the TRNAUG features write the tag as O_word, so O after
    * "and" differs from O after "mg".
    */
   private static final Set<String> commonWords = new HashSet<String>(Arrays.asList(
      new String [] {".", ",", ":", "and", "the", "was", "of", "to", "with", "a", "on", "in", "for", 
                     "is", "no", "at", "/", ")", "(", "mg", "she", "he", "his", "her", "left", "right",
                     "or", "an", "as", "*"})
   );

   @Override
   public HashRealFV extractTransFeats(Input input, int iStart, int iEnd, Operation op, Context con) {
      // A mismatch is printed to standard error, and the assert stops execution only when
      // assertions are enabled.
      if (iStart != iEnd) {
         System.err.println("Error with input " + TokUtils.appendTokens(input.inSeq(), " ") + " " + iStart + " != " + iEnd);
         assert (iStart == iEnd);
      }
      int iIndex = iStart;
      
      HashRealFV fv = new HashRealFV();
      String[] rgsWords =  input.inSeqArray();

      //For features based on previous context
      String []  rgsAugCon = new String[con.ngramLen()];
      // Entry i of the history lines up with text position iIndex - ngramLen + i. For example,
      // with two previous tags at iIndex 5, these are positions 3 and 4. A negative position reads
      // as %EOS%, which is not a common word, so rgsWords is never indexed below zero.
      for (int i = 0; i < con.ngramLen(); ++i) {
         int iTxtIndex = iIndex - con.ngramLen() + i;
         if (con.ngram()[i].equals("O") && commonWords.contains(getSrc(iTxtIndex, rgsWords)))
            rgsAugCon[i] = con.ngram()[i] + "_" + rgsWords[iTxtIndex];
         else
            rgsAugCon[i] = con.ngram()[i];
      }
      
      String augTgt = op.tgt();
      // The target tag gets the same O_word treatment as the history tags.
      if (op.tgt().equals("O") && commonWords.contains(getSrc(iIndex, rgsWords)))
         augTgt = op.tgt() + "_" + rgsWords[iIndex];
      
      if (con.ngramLen() > 0) {
         // Each offset into the history adds one plain transition feature and one augmented
         // transition feature, both keyed on the target tag.
         for (int iOffSet = 0; iOffSet < con.ngramLen(); ++iOffSet) {
            String sCon =  TokUtils.appendTokens(con.ngram(), "~", iOffSet);
            fv.append(m_ff.build("TRN", sCon, op.tgt()));
            
            String sAugCon =  TokUtils.appendTokens(rgsAugCon, "~", iOffSet);
            fv.append(m_ff.build("TRNAUG", sAugCon, augTgt));
         }
         
         // Span-end features need a previous tag that is not O, and never fire at position 0.
         // substring(2) drops the first two characters, so "I-problem" becomes "problem"; this
         // requires any non-O tag to have at least two characters.
         if (iIndex != 0 && !con.ngram()[con.ngramLen()-1].equals("O")) {
            // The preceding span ends at the end-of-sentence step, or when this tag is O or starts
            // with B.
            if (iIndex == input.length() || op.tgt().equals("O") || op.tgt().startsWith("B")) {
               // The span's last word, and its tag in each auxiliary sequence, is paired with both
               // the stripped label and the full previous tag.
               String sState = "END";
               fv.append(m_ff.build(sState, getSrc(iIndex-1, rgsWords), con.ngram()[con.ngramLen()-1].substring(2)));
               fv.append(m_ff.build(sState + "_", getSrc(iIndex-1, rgsWords), con.ngram()[con.ngramLen()-1]));
               for (int i = 0; i < input.numAux(); ++i) {
                  String [] rgsSrcTags =  input.getAuxArray(i);
                  String sAuxNum = Integer.toString(i);
                  fv.append(m_ff.build(sState + sAuxNum, getSrc(iIndex-1, rgsSrcTags), con.ngram()[con.ngramLen()-1].substring(2)));
                  fv.append(m_ff.build(sState + "_" + sAuxNum, getSrc(iIndex-1, rgsSrcTags), con.ngram()[con.ngramLen()-1]));
               }
            }
            else {
               String sState = "IN";
            }
         }
      }
      return fv;   
   }
   

   /**
    * Each base feature keeps its value and is paired with the target tag's feature, so the same
    * word evidence learns a separate weight for each tag.
    */
   public HashRealFV extractEmFeats(HashRealFV fvBase, Operation op) {
      HashRealFV fv = new HashRealFV();
      Feature fTgt = m_ff.build(op.tgt());
      for (Pair<Feature, Double> pfd : fvBase.vals())
         fv.append(m_ff.build(pfd.fst, fTgt), pfd.snd);
      return fv;
   }

   @Override
   public ITagScoreCache getScoreCache(Input input, IWeightVector weights) {
      return new WordTagScoreCache(input, this, weights);
   }

   @Override
   public IFeatureVector extractEmFeats(IFeatureVector fvBase, Operation op) {
      // Only HashRealFV is handled. With assertions disabled, any other type fails at the cast
      // with a ClassCastException.
      assert (fvBase instanceof HashRealFV);
      return this.extractEmFeats((HashRealFV) fvBase, op);
   }

   @Override
   public IFeatureVector makeEmpty() {
      return new HashRealFV();
   }

   @Override
   public String toString() {
      return "BIOFeatureExtractor";
   }
   

}
