/*
 * A semiring value: a log-domain score and, for Ring.Exp, a feature vector kept in log form.
 * collectSum and collectProd combine another value into this one in place. one and zero give the
 * identities that accumulators start from before other values are folded in.
 */
package ca.selmetor.iit.cherryc.Common.Semiring;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo;

public class RingInfo
//*******************
{
    double m_score;
    IFeatureVector m_fv;

    public RingInfo(double score)
    {
        m_score = score;
        assert ! Double.isNaN(m_score);
        m_fv = null;
    }

    public RingInfo(double score, HashRealFV fv)
    //------------------------------------------
    {
        m_score = score;
        assert ! Double.isNaN(m_score);
        m_fv = fv;
    }

    @Override
    public String toString()
    {
        return String.format("%g : %s", m_score, m_fv);
    }

    public RingInfo(IEdgeInfo ei, Ring r)
    //-----------------------------------
    {
        // For Exp the edge's vector is copied and shifted by the log score, giving (p, p·f) in log
        // form without changing the edge's own vector; the other rings use the edge's vector as
        // returned.
        m_score = ei.score();
        if (r.equals(Ring.Exp)) {
            m_fv = ei.fv().copy();
            m_fv.scalarAdd(m_score);
        }
        else
            m_fv = ei.fv();
        assert ! Double.isNaN(m_score);
    }

    public RingInfo(RingInfo other)
    //-----------------------------
    {
        // Copies the vector so that later in-place collects on this value leave other unchanged.
        m_score = other.m_score;
        if (other.m_fv != null)
            m_fv = other.m_fv.copy();
        assert ! Double.isNaN(m_score);
    }

    public double score()
    {
        return m_score;
    }

    public IFeatureVector fv()
    {
        return m_fv;
    }

    public void collectSum(RingInfo toAdd, Ring ring)
    //-----------------------------------------------
    {
        // Sum adds in log space, so log 2 and log 3 give log 5; Viterbi keeps the larger, log 3.
        if (ring == Ring.Sum)
            m_score = MathUtils.log_add(m_score, toAdd.m_score);
        else if (ring == Ring.Viterbi) {
            m_score = Math.max(m_score, toAdd.m_score);
        }
        else if (ring == Ring.Exp) {
            // Exp needs m_fv to be non-null here, as it is when built by one, zero or the Exp edge
            // constructor.
            m_score = MathUtils.log_add(m_score, toAdd.m_score);
            m_fv.logAppend(toAdd.m_fv);
        }
        else
            throw new UnsupportedOperationException();
    }

    public void collectProd(RingInfo toProd, Ring ring)
    //-------------------------------------------------
    {
        if (ring == Ring.Sum || ring == Ring.Viterbi) {
            // A product adds logs, so log 2 plus log 3 gives log 6.
            m_score += toProd.m_score;
        }
        else if (ring == Ring.Exp) {
            // This is the product rule (a,fa)(b,fb) = (ab, b·fa + a·fb) in log form. It uses
            // m_score before the last line of this branch updates it. With a=log 2 and b=log 3, fa
            // is scaled by 3, fb by 2, and the score becomes log 6.
            m_fv.scalarAdd(toProd.m_score);
            IFeatureVector scaled = toProd.m_fv.copy();
            scaled.scalarAdd(m_score);
            m_fv.logAppend(scaled);
            m_score += toProd.m_score;
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    public static RingInfo one(Ring r)
    //--------------------------------
    {
        // One is log 1 = 0; for Exp it is paired with an empty vector, the feature sum of nothing.
        if (r == Ring.Sum || r == Ring.Viterbi)
            return new RingInfo(0.0);
        else if (r == Ring.Exp)
            return new RingInfo(0.0, new HashRealFV());
        else
            throw new UnsupportedOperationException();
    }

    public static RingInfo zero(Ring r)
    //---------------------------------
    {
        // Zero is log 0, negative infinity, the identity for both the log sum and max.
        if (r == Ring.Sum || r == Ring.Viterbi)
            return new RingInfo(Double.NEGATIVE_INFINITY);
        else if (r == Ring.Exp)
            return new RingInfo(Double.NEGATIVE_INFINITY, new HashRealFV());
        else
            throw new UnsupportedOperationException();
    }
}
