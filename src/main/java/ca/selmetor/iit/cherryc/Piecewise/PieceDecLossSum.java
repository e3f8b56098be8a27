/*
 * Pairs the gold decoding with the decoder's response for one example.
 */
package ca.selmetor.iit.cherryc.Piecewise;

public class PieceDecLossSum {
	public PieceDecEntry gold;
	public PieceDecEntry resp;
	
	public PieceDecLossSum( PieceDecEntry eGold, PieceDecEntry eResp ) {
		gold = eGold;
		resp = eResp;
	}
}
