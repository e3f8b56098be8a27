/*
 * Trains tagger weights as a conditional random field with mallet's limited-memory BFGS. train
 * first tags every training input so the sorted weight vector collects all features, then locks it
 * and wraps it in an objective whose parameters are its weight array. The objective computes the
 * regularised log-likelihood and its gradient in one pass over the training set and caches both
 * until the parameters change. Each recompute also saves the weights to the model file, so an
 * interrupted run leaves the latest weights on disk.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Learn.SortedWeightVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Semiring.ForBackSummary;
import ca.selmetor.iit.cherryc.Common.Semiring.Ring;

import cc.mallet.optimize.LimitedMemoryBFGS;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizable;
import cc.mallet.optimize.Optimizer;

import java.util.Arrays;
import java.util.List;

public class CRF_Trainer {


    private static class OptimizableWrapper implements Optimizable.ByGradientValue {
        DPTagger m_tagger;
        SortedWeightVector m_weights;
        List<Derivation> m_train;
        double m_ridgeReg;
        String m_modelOut;
        /**
         * True while m_val and m_grad match the current weights; any setter clears it.
         */
        boolean m_bFresh;
        double m_val;
        double [] m_grad;

        public OptimizableWrapper(DPTagger tagger,
                SortedWeightVector wv,
                List<Derivation> lTrain,
                String sModelOut,
                double dRidgeReg) {

            m_tagger = tagger;
            m_weights = wv;
            m_ridgeReg = dRidgeReg;
            m_train = lTrain;
            m_modelOut = sModelOut;
            m_bFresh = false;
            m_val = 0;
            // Sized once from the weight count, so the vector must be locked before this is built.
            m_grad = new double [m_weights.size()];
        }

        public int getNumParameters() {
            return m_weights.size();
        }


        public double getParameter(int index) {
            return m_weights.wtArray()[index];
        }


        public void getParameters(double[] buffer) {
            assert(buffer.length == m_weights.size());
            System.arraycopy(m_weights.wtArray(), 0, buffer, 0, m_weights.wtArray().length);
        }


        public void setParameter (int index,
                double value) {
            m_bFresh = false;
            m_weights.wtArray()[index] = value;
        }


        public void setParameters(double[] params) {
            m_bFresh = false;
            assert(params.length == m_weights.size());
            System.arraycopy(params, 0, m_weights.wtArray(), 0, params.length);
        }


        public double getValue() {
            if (!m_bFresh) updateValAndGrad();
            return m_val;
        }


        /**
         * Value and gradient come from the same recompute, so asking for both after one parameter
         * change costs only one pass.
         */
        public void getValueGradient(double[] buffer) {
            if (!m_bFresh) updateValAndGrad();
            System.arraycopy(m_grad, 0, buffer, 0, m_grad.length);
        }

        private void updateValAndGrad() {
            m_val = 0;
            Arrays.fill(m_grad, 0.0);
            long start = System.currentTimeMillis();
            long forBackTime = 0;
            int iNumExamples = 0;
            for (Derivation d : m_train) {
                IFeatureVector fvObserved = m_tagger.extractFeatures(d);
                long sfb = System.currentTimeMillis();
                ForBackSummary fbs = m_tagger.forwardBackward(d.input(), Ring.Sum);
                long sfe = System.currentTimeMillis();
                forBackTime += (sfe - sfb);
                // The gold derivation's log-likelihood is its score minus the total mass of the
                // summed forward-backward pass.
                m_val += m_weights.score(fvObserved) - fbs.totalMass();
                IFeatureVector fvExpected = fbs.expectedFeatures().copy();
                // Expected features are held in log form. Subtracting the total mass and
                // exponentiating turns them into model expectations, so observed minus expected is
                // this example's gradient.
                fvExpected.scalarAdd(-fbs.totalMass());
                fvExpected.exp();
                IFeatureVector fvDiff = fvObserved.sub(fvExpected);

                fvDiff.appendToArray(m_grad, m_weights.voc());
                iNumExamples += 1;
                if((iNumExamples % 1000) == 0)
                    System.err.printf("%s ", iNumExamples / 1000);

                if (iNumExamples == 100) {
                    long time = System.currentTimeMillis();
                    System.err.printf("%1.1f for first 100 ", (time - start) / 1000.0);
                }
            }
            long end = System.currentTimeMillis();
            System.err.printf(" Took %1.1f, with %1.1f time in f-b ",
                                 (end - start) / 1000.0, forBackTime / 1000.0);
            // The L2 penalty subtracts half the ridge weight times the squared weight norm from
            // the value, and ridge times weight from each gradient entry.
            m_val -= (m_ridgeReg / 2) * MathUtils.selfDotProd(m_weights.wtArray());

            for (int i = 0; i < m_grad.length; ++i) {
                m_grad[i] -= m_ridgeReg * m_weights.wtArray()[i];
            }
            System.err.printf("Updating val to %1.4f%n", m_val);
            // Saves a checkpoint of the weights at each evaluation.
            m_weights.saveToFile(m_modelOut);
            m_bFresh = true;
        }
    }

    public static void train(DPTagger tagger,
                             List<Derivation> lTrain,
                             double dReg,
                             String sModelOut) {
        // Only a sorted weight vector exposes the flat array and vocabulary the optimizer needs;
        // anything else returns without training.
        if (!(tagger.weights() instanceof SortedWeightVector)) {
            System.err.println("Need a sorted weight vector to CRF optimize");
            return;
        }
        SortedWeightVector swv = (SortedWeightVector) tagger.weights();
        //Fill the sorted weight vector with every feature of the training set
        System.err.println("Passing through training set to get all features");
        for (Derivation d : lTrain)
            tagger.tag(d.input());
        // Locking fixes the feature set, so the parameter count stays the same across optimizer
        // calls.
        swv.lock();
        System.err.printf("Found %s features%n", swv.size());

        //Make the objective function
        OptimizableWrapper func = new OptimizableWrapper(tagger, swv, lTrain, sModelOut, dReg);

        //Optimize
        boolean bConverged = false;
        Optimizer opt = new LimitedMemoryBFGS(func);
        try {
            // A line search that cannot step (mallet throws OptimizationException, older versions
            // IllegalArgumentException) ends training; the current weights are still saved.
            bConverged = opt.optimize();
        } catch (IllegalArgumentException | OptimizationException e) {

        }

        //Save the weights
        swv.saveToFile(sModelOut);
        // Prints whether L-BFGS reported convergence; it is also false when the line search ended
        // early.
        System.err.println(bConverged);
    }
}
