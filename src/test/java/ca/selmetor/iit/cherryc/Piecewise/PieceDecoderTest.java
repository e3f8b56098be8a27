package ca.selmetor.iit.cherryc.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.ArraySimpleWV;
import ca.selmetor.iit.cherryc.Common.Parser.DepTree;

/**
 * The piecewise decoder: the best filter that beats NONE, roots taken from the pattern, and
 * distances measured within the sentence.
 */
public class PieceDecoderTest
{
	static final int N = 2; // block size: bias and one feature

	/** A sentence "Stop it ." whose tokens have the file-wide ids 10, 11 and 12. */
	static PiecePattern pattern(int iMod, int iHead, Integer... rgiRoots)
	{
		// Heads count from 1 within the sentence; after stripRoot, offset 10 gives the ids 10 to
		// 12.
		DepTree dt = new DepTree("ROOT_ROOT_-1 Stop_VBP_0 it_PRP_1 ._._1");
		dt.stripRoot();
		PiecePattern x = new PiecePattern(iMod, iHead, Arrays.asList(rgiRoots));
		x.addFacts(new DepTreeFacts(dt, 10));
		return x;
	}

	/** A decoder whose only weights are the biases of the given filters. */
	static PieceDecoder decoder(PieceFilt[] rgFilt, double[] rgdBias)
	{
		// There are 9 blocks; a filter's block starts at (ordinal - 1) * N, and its first weight
		// is the bias.
		double[] rgdW = new double[9 * N];
		for (int i = 0; i < rgFilt.length; ++i)
			rgdW[(rgFilt[i].ordinal() - 1) * N] = rgdBias[i];
		List<ArrayRealFV> lTok = new ArrayList<ArrayRealFV>();
		// Thirteen vectors so that ids 10 to 12 exist; the second weight of each block stays 0, so
		// a filter scores its bias.
		for (int i = 0; i < 13; ++i)
			lTok.add(new ArrayRealFV(new int[] {0, 1}, new double[] {1, 1}, 2));
		return new PieceDecoder(9, N, 1, lTok, new ArraySimpleWV(rgdW), new Random(0));
	}

	@Test
	public void htol1AndHtol5MeasureTheRootHeadWithinTheSentence() throws Exception
	{
		PieceDecoder dec = decoder(new PieceFilt[] {PieceFilt.HTOL1, PieceFilt.HTOL5}, new double[] {1, 2});
		// "Stop" opens the sentence, so ROOT is its left neighbour: neither filter can drop the link
		assertFalse(dec.classifyStructExample(pattern(10, -1)).y());
		// "." is three to the right of ROOT: HTOL1 could drop the link, HTOL5 could not
		PieceExample ex = dec.classifyStructExample(pattern(12, -1));
		assertTrue(ex.y());
		assertEquals(PieceFilt.HTOL1, ex.z().filt);
		// a head on the right is filtered by both, and the higher score wins
		assertEquals(PieceFilt.HTOL5, dec.classifyStructExample(pattern(10, 12)).z().filt);
	}

	@Test
	public void rootCandidatesAreThePatternsRootsAndNoneNeedsToBeBeaten() throws Exception
	{
		PieceDecoder dec = decoder(new PieceFilt[] {PieceFilt.HTOL1, PieceFilt.ROOT}, new double[] {1, 2});
		// ROOT's bias 2 beats HTOL1's 1, and its token is the one listed root, 12.
		PieceExample ex = dec.classifyStructExample(pattern(11, -1, 12));
		assertEquals(PieceFilt.ROOT, ex.z().filt);
		assertEquals(12, ex.z().tok);
		// without listed roots (though "Stop" is tagged VBP) HTOL1 is the best filter
		assertEquals(PieceFilt.HTOL1, dec.classifyStructExample(pattern(11, -1)).z().filt);
		// a bias against filtering above every score keeps the link
		assertFalse(dec.classifyStructExample(pattern(11, -1, 12), 2.5).y());
		// the candidates TreeToPairs lists: any other possible root for ROOT, else those in between
		boolean[] rgb = {true, true, false, true};
		// Positions 1 and 3 are flagged, and with offset 10 they give 11 and 13; position 2 is not
		// flagged.
		assertEquals(Arrays.asList(11, 13), PieceDecoder.possibleRoots(0, -1, 10, rgb));
		// Between head 0 and modifier 3, only position 1 is flagged.
		assertEquals(Collections.singletonList(11), PieceDecoder.possibleRoots(3, 0, 10, rgb));
	}
}
