/*
 * Holds one decoding result: its score, its feature vector and its example.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;

public class PieceDecEntry {
	public double score;
	public ArrayRealFV fv;
	public PieceExample ex;
	
	public PieceDecEntry( double s, ArrayRealFV f, PieceExample p ) {
		score = s;
		fv = f;
		ex = p;
	}
}
