/*
 * Predicate that decides whether a gold derivation meets some condition.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

public interface IDerivationMatcher {
	public boolean matches(Derivation dGold);
}
