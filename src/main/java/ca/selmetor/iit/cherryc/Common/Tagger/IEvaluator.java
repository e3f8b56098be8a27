/*
 * Evaluator lifecycle: call reset, feed gold/response pairs to eval, then read reportStr and
 * score.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

public interface IEvaluator {
  void reset();

  void eval(Derivation dGold, Derivation dResp);

  String reportStr();

  double score();
}
