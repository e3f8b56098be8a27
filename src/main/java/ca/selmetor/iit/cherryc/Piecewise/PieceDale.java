/*
 * Trains a primal-dual weight vector with dual coordinate steps over examples that each have
 * several active latent filters. It first builds a dual vector per example with one entry per
 * filter. Each pass gets features, dot products and squared norms per filter, asks the weight
 * vector for a step for every filter, then applies the steps. Every fifth pass it measures the
 * relative duality gap on the full training set and stops, saving the model, once that gap is
 * below dEps. Between checks it trains on only the examples whose update changed the dual
 * objective.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;
import ca.selmetor.iit.cherryc.Common.Learn.PrimalDualWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PieceDale
{
	/**
	 * Dual values, indexed first by inst.index() and then by filter position; they stay paired
	 * with filters only if getActiveFilters returns the same filters in the same order on every
	 * call.
	 */
	double[][] rgdU = null;
	public void train( final IExSampler<PieceExample> train, final ICostFunc<PieceExample> cost,
			PrimalDualWeightVector w, final PieceDecoder dec, double dEps,
		    final Random rand, final String sModelOut )
	{
		// Sized by train.size(), so every inst.index() must fall in 0 to size-1.
		rgdU = new double[train.size()][];
		int iCnt = 0;
		for( PieceExample inst : train )
		{
			PieceLatent[] filts = dec.getActiveFilters( inst );
			rgdU[inst.index()] = new double[filts.length];
			for( int j = 0; j < filts.length; ++j )
				rgdU[inst.index()][j] = filts[j].impliesLabel()==inst.y()?1.0 : 0.0;
			++iCnt;
			// Prints a progress mark every million examples, e.g. "2." after two million.
			if( iCnt % 1000000 == 0 )
				System.err.print( new StringBuilder().append(iCnt/1000000).append(".").toString() );
		}
		
		int iRolledBack = 0;
	    int iZero = 0;
	    // Baseline statistics are printed as pass -1 before any update.
	    System.err.printf( "%s: d-obj: %1.4f, rb: %s, z: %1.2f, ", -1,
	    		w.dualObj(), iRolledBack, (100.0*iZero)/train.size() );
	    evaluate( w, dec, train, cost );
	    System.err.println();
	    
	    IExSampler<PieceExample> subtrain = train;
	    List<PieceExample> nonZero = new ArrayList<PieceExample>();
	    
	    // At most 1000 passes; if the gap never drops below dEps, the method returns without
	    // saving the model.
	    for( int it = 0; it < 1000; ++it )
	    {
	    	iRolledBack = 0;
	        iZero = 0;
	        iCnt = 0;
	    	for( PieceExample inst : subtrain )
	    	{
	    		final double[] ui = rgdU[inst.index()];
	    		
	    		double dOldObj = w.dualObj();
	    		
	    		// active filters / latent variables
	    		PieceLatent[] filts = dec.getActiveFilters( inst );
	    		// activefeature vector for each filter
	    		ArrayRealFV[] rgFv = new ArrayRealFV[filts.length];
	    		// dot-product of each filter active fv with the current weight vector
	    		double[] rgdDotProds = new double[filts.length];
	    		// norm of each filter's active fv
	    		double[] rgdNorms = new double[filts.length];
	    		// the "g-norm" is the feature vector potentially shared by all active filters
	    		// since this value can be reused between filters, we compute it early and once
	    		// per instance
	    		double[] rgdGNorms = new double[filts.length];
	    		// loss of each filter's implied label against the true label
	    		double[] rgdLoss = new double[filts.length];
	    		// calculate all of the above values for each filter
		    	for( int i = 0; i < filts.length; ++i )
		    	{
		    		rgFv[i] = dec.getFeatures( inst.x(), filts[i].impliesLabel(), filts[i] );
		    		
		    		rgdDotProds[i] = w.dotProduct( rgFv[i] );
		    		
		    		rgdNorms[i] = rgFv[i].sqrNorm();
		    		
		    		// Filter 0 gets 0; filter i averages its norm with filter 0's over the filter
		    		// count, e.g. norms 4 and 2 with 3 filters give (4+2)/3 = 2.
		    		if( i == 0 )
		    			rgdGNorms[i] = 0;
		    		else
		    			rgdGNorms[i] = (rgdNorms[0] + rgdNorms[i]) / filts.length;
		    		
		    		rgdLoss[i] = loss( inst.y(), filts[i] );
		    	}
		    	
		    	double dCost = cost.cost( inst );
		    	
		    	// Use dale rule to apply multiple updates to the various w values
		    	double[] alpha = w.calculateOptimalAlpha( dCost, rgdU[inst.index()], rgFv, rgdGNorms, rgdLoss );
		    	for( int i = 0; i < filts.length; ++i )
				{
					// The old and new dual values go to update before ui[i] is changed, so this
					// call must come before the increment below.
					w.update( dCost, ui[i], ui[i] + alpha[i],
							 rgFv[i], loss( inst.y(), filts[i] ), rgdNorms[i], rgdDotProds[i] );
					// update the ui
					ui[i] += alpha[i];
				}
		    	
		    	// An example counts as zero when its steps left the dual objective practically
		    	// unchanged.
		    	if( MathUtils.almostEqual( dOldObj - w.dualObj(), 0 ) )
		    		++iZero;
		    	else
		    	{
		    		// Changed examples are collected only on passes 0, 5, 10 and so on, the passes
		    		// that run over the full set.
		    		if( it % 5 == 0 )
		    			nonZero.add( inst );
		    	}
	            ++iCnt;
	            if( iCnt % 1000000 == 0 )
	            	System.err.print( new StringBuilder().append(iCnt/1000000).append(".").toString() );
	    	}
	    	
	    	System.err.printf( "%s: d-obj: %1.4f, rb: %s, z: %1.2f",
		    		it, w.dualObj(), iRolledBack, (100.0*iZero)/train.size() );
	    	if( it % 5 == 0 )
	    	{
	    		System.err.print( ", " );
	    		if( evaluate( w, dec, train, cost ) < dEps )
	    		{
	    			// Done!
	    			w.saveToFile( sModelOut );
	    			System.err.println( " Finished." );
	    			return;
	    		}
	    		else
	    		{
	    			System.err.printf( " : cutting down to %1.4f", (double)nonZero.size()/train.size() );
	    			// Passes 1 to 4 after each check run over the shuffled changed examples only.
	    			subtrain = new ShuffleListExSampler<PieceExample>( nonZero, rand );
	    		}
	    	}
	    	else
	    	{
	    		// After pass 4 mod 5 the full set returns, so the next checking pass collects a
	    		// fresh list.
	    		if( it % 5 == 4 )
	    		{
		    		subtrain = train;
		    		nonZero.clear();
	    		}
	    	}
	    	System.err.println();
	    }
	}
	
	/**
	 * Zero-one loss: 0 when the filter's implied label equals the gold label, 1 otherwise.
	 */
	private double loss( boolean y, PieceLatent z )
	{
		if( y == z.impliesLabel() )
			return 0.0;
		else
			return 1.0;
	}
	
	/**
	 * Returns the relative duality gap, (primal + dual) / primal, e.g. primal 2.0 and dual -1.9
	 * give 0.05.
	 */
	private double evaluate( PrimalDualWeightVector w, PieceDecoder dec,
			final IExSampler<PieceExample> train, ICostFunc<PieceExample> cost )
	{
		int iTried = 0;
        int iRight = 0;
        double dLoss = 0.0;
        double dPosLoss = 0.0;
        double dNegLoss = 0.0;
        int iPos = 0;
        int iNeg = 0;
        int iRecNeg = 0;
        for( PieceExample inst : train )
		{
			PieceDecLossSum sum = dec.getLossSum( inst );
            // Hinge loss of gold against response, e.g. gold 2.5 and response 2.0 give max(0, 0.5)
            // = 0.5.
            final double dThisLoss = Math.max( 0, 1 + sum.resp.score - sum.gold.score );
            dLoss += cost.cost( inst ) * dThisLoss;
            // Correct only when gold scores strictly higher; the rec figure is the share of
            // false-labelled examples counted correct.
            if( sum.gold.score > sum.resp.score )
            {
                iRight++;
                if( ! inst.y() )
                    iRecNeg++;
            }
            if( inst.y() )
            {
                iPos++;
                // The per-label averages are not cost-weighted, unlike dLoss.
                dPosLoss += dThisLoss;
            }
            else
            {
                iNeg++;
                dNegLoss += dThisLoss;
            }
            iTried++;
		}
		
		double dNorm = w.squaredNorm();
		// An empty sampler makes these averages NaN, since they divide by zero in floating point.
		final double dAccuracy = (iRight/(double)iTried);
		double dPrim = w.primalObj(iRight, iTried, dLoss );
		double dDual = w.dualObj();
		
		System.err.format( "acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, " +
				"rec: %1.4f, norm: %1.4f, p-obj: %1.6f, gap: %1.6f", dAccuracy, dLoss/(iTried),
                dPosLoss/iPos, dNegLoss/iNeg, iRecNeg/(double)iNeg, dNorm, dPrim, (dPrim+dDual)/dPrim );
		return (dPrim+dDual)/dPrim;
	}
	
	/**
	 * Prints the same statistics for any weight vector, computing the primal objective itself from
	 * dC and returning nothing.
	 */
	public static void evaluateLight( IWeightVector w, double dC, PieceDecoder dec,
			final IExSampler<PieceExample> dev, ICostFunc<PieceExample> cost )
	{
		int iTried = 0;
        int iRight = 0;
        double dLoss = 0.0;
        double dPosLoss = 0.0;
        double dNegLoss = 0.0;
        int iPos = 0;
        int iNeg = 0;
        int iRecNeg = 0;
        for( PieceExample inst : dev )
		{
			PieceDecLossSum sum = dec.getLossSum( inst );
            final double dThisLoss = Math.max( 0, 1 + sum.resp.score - sum.gold.score );
            dLoss += cost.cost( inst ) * dThisLoss;
            if( sum.gold.score > sum.resp.score )
            {
                iRight++;
                if( ! inst.y() )
                    iRecNeg++;
            }
            if( inst.y() )
            {
                iPos++;
                dPosLoss += dThisLoss;
            }
            else
            {
                iNeg++;
                dNegLoss += dThisLoss;
            }
            iTried++;
		}
		
		double dNorm = w.squaredNorm();
		final double dAccuracy = (iRight/(double)iTried);
		// E.g. dC 0.1, weighted loss 20 and squared norm 4 give 2 + 2 = 4.
		double dPrim = dC * dLoss + 0.5 * w.squaredNorm();
		
		System.err.format( "acc: %1.4f, avg_loss: %1.4f, pos_loss: %1.4f, neg_loss: %1.4f, " +
				"rec: %1.4f, norm: %1.4f, p-obj: %1.6f%n", dAccuracy, dLoss/(iTried),
                dPosLoss/iPos, dNegLoss/iNeg, iRecNeg/(double)iNeg, dNorm, dPrim );
	}
}
