/*
 * Selects RingInfo's semiring: the max of log scores, a log sum, or a log sum that also carries
 * features.
 */
package ca.selmetor.iit.cherryc.Common.Semiring;

public enum Ring
{
    Viterbi,
    Sum,
    Exp
}
