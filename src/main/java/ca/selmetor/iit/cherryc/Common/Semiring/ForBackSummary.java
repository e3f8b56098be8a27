/*
 * Bundles a total mass with an expected-feature vector, and optionally a second feature vector and
 * a feature matrix, for callers to read through getters. The two-argument constructor leaves the
 * optional pair null.
 */
package ca.selmetor.iit.cherryc.Common.Semiring;

import ca.selmetor.iit.cherryc.Common.Learn.FeatureMatrix;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

public class ForBackSummary
//*************************
{
    double m_totalMass;
    IFeatureVector m_expectedFeatures;
    /**
     * These stay null unless the four-argument constructor is used, so callers of secondFeats and
     * coocurrence must expect null.
     */
    IFeatureVector m_secondFeats = null;
    FeatureMatrix m_coocurrence = null;

    public ForBackSummary(double dTotalMass, IFeatureVector fvExpected)
    //-----------------------------------------------------------------
    {
        m_totalMass = dTotalMass;
        m_expectedFeatures = fvExpected;
    }

    public ForBackSummary(double dTotalMass,
            IFeatureVector fvExpected,
            IFeatureVector fvSecond, FeatureMatrix fmCooc)
    //------------------------------------------------------------
    {
        m_totalMass = dTotalMass;
        m_expectedFeatures = fvExpected;
        m_secondFeats = fvSecond;
        m_coocurrence = fmCooc;
    }

    public double totalMass()
    {
        return m_totalMass;
    }

    public IFeatureVector expectedFeatures()
    {
        return m_expectedFeatures;
    }

    public IFeatureVector secondFeats()
    //---------------------------------
    {
        return m_secondFeats;
    }

    public FeatureMatrix coocurrence()
    {
        return m_coocurrence;
    }
}
