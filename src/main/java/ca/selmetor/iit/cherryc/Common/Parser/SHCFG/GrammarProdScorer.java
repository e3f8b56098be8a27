/*
 * Scores a production by building its name from the current sentence and the span positions, then
 * looking that name up in the Grammar. initialize must set the sentence before score is called.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

public class GrammarProdScorer implements IProdScorer
{
   Grammar grammar;
   GramSkel skeleton;
   Sentence input;

   public GrammarProdScorer(Grammar g, GramSkel skel)
   {
      grammar = g;
      skeleton = skel;
   }

   public void initialize(Sentence inpt)
   {
      input = inpt;
   }

   public double score(Production p, int iLeft, int iMid, int iRight)
   {
      return grammar.score(p.name(input, iLeft, iMid, iRight, skeleton.voc()));
   }

}
