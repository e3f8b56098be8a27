/*
 * Extends the primal-dual vector with one learning rate per training example, all starting at the
 * same initial eta, which callers then scale down or up one index at a time.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import java.util.Arrays;

public class EGWeightVector extends PrimalDualWeightVector {
	double[] m_etas;
	double m_etaInit;
	

	public EGWeightVector(double c, double eta, int size, int trainSize) {
		m_C = c;
		m_etaInit = eta;
		m_etas = new double[trainSize];
		Arrays.fill(m_etas, eta);
		m_size = size;
		m_weights = new double[m_size];
		m_squaredNorm = 0.;
		m_runningLoss = 0.;
	}
	
	public EGWeightVector(EGWeightVector other){
		m_C = other.m_C;
		m_etas = new double[other.m_etas.length];
		// The copy takes only C, the rate count and the size: rates reset to the initial eta and
		// weights start at zero.
		Arrays.fill(m_etas, other.m_etaInit);
		m_etaInit = other.m_etaInit;
		m_size = other.m_size;
		m_weights = new double[m_size];
		m_squaredNorm = 0.;
		m_runningLoss = 0.;

	}

	public double eta() {
		return m_etaInit;
	}
	
	public double eta(int index){
		return this.m_etas[index];
	}
	
	public boolean etaReduceBy(int i, double d){
		double eta = m_etas[i]/d;
		
		// 10e-5 equals 1e-4, so any rate falling below it is clamped to 0.0001 and true is
		// returned; e.g. 0.001/20 = 5e-5 is clamped.
		if(eta < 10e-5){
			m_etas[i] = 0.0001;
			return true;
		}else{
			m_etas[i] = eta;
			return false;
		}
	}
	
	public void etaIncreaseBy(int i, double d){
		this.m_etas[i] = this.m_etas[i]*d;
	}

	public void setEta(int index, double d) {
		this.m_etas[index] = d;
	}
	
	public double avgEta(){
		double totalEta = 0d;
		for(double eta: m_etas){
			totalEta += eta;
		}
		// The average is over all training examples.
		return totalEta / m_etas.length;
	}
}
