package ca.selmetor.iit.cherryc.Common.Math;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;

import java.util.Set;

/**
 * Chinese restaurant keeps track of customers for the 
 * Chinese restaurant process
 * 
 * Dish is the type of item we keep track of.
 *
 */
public class Restaurant<Dish> {

	/**
	 * Concentration parameter alpha
	 * Bigger alpha means other new dishes will be added more often 
	 */
	protected double m_alpha;
	protected double m_log_alpha;
    protected Counter<Dish> m_counts;
	
    /**
     * Create a Chinese restaurant with the given concentration
     * parameter. Empty restaurants are allowed
     * @param alpha Concentration parameter
     */
	public Restaurant(double alpha) {
		m_alpha = alpha;
        // Cached for log_prob; alpha must be positive or the log is NaN or negative infinity.
        m_log_alpha = Math.log(alpha);
		m_counts = new Counter<Dish>();
	}
	
	public void increment(Dish d) {
		m_counts.increment(d);
	}
	
	public void decrement(Dish d) {
		m_counts.decrement(d);
	}
	
	public int count(Dish d) {
		return m_counts.count(d);
	}
	
	/**
	 * Get the probability of sitting at this table in the CRP
	 * @param dish
	 * @param dBase The probability mass associated with this dish for a brand new table (or 1/n, the uniform mass)
	 */
	public double prob(Dish dish, double dBase) {
        // Smoothed CRP estimate: (count + alpha*base)/(n + alpha); e.g. count 3, n 10, alpha 1,
        // base 0.5 gives 3.5/11.
        return (count(dish) + m_alpha*dBase)/(num_customers()+m_alpha);
	}
	
    /**
     * Get the probability of sitting at this table in the CRP
     * @param dish
     * @param delta_numer
     * @param delta_denom
     * @param dBase The probability mass associated with this dish for a brand new table (could be seen as just 1/n)
     */
    public double prob(Dish dish, double delta_numer, double delta_denom, double dBase) {
        // The deltas adjust counts as if customers were added or removed, without changing the
        // restaurant.
        return (count(dish) + delta_numer + m_alpha*dBase)/(num_customers()+delta_denom+m_alpha);
    }
	
    public String printDishes() {
    	StringBuffer sb = new StringBuffer();
    	for (Dish s : m_counts.keySet()) {
    		sb.append(s);
    		sb.append("\t");
    		sb.append(m_counts.count(s));
    		sb.append("\n");
    	}
    	return sb.toString();
    }
        
	public int num_customers() {
		return m_counts.total();
	}
	
	public int num_types() {
		return m_counts.keySet().size();
	}
	
    public boolean empty() {
        return m_counts.empty();
    }
    
    public double alpha() { return m_alpha; }

	public Set<Dish> labels() {
		return m_counts.keySet();
	}


    public double log_prob(Dish dish, double logBase) {
        // log(count) is negative infinity for an unseen dish, which log_add treats as adding zero,
        // leaving only the new-table mass alpha times base.
        return MathUtils.log_add(Math.log(count(dish)),  m_log_alpha + logBase) - Math.log(num_customers() + m_alpha);
    }

    /**
     * Get the log probability of sitting at this table in the CRP
     * @param dish
     * @param del_numer
     * @param del_denom
     * @param logBase The log probability mass associated with this dish for a brand new table
     */
    public double log_prob(Dish dish, double del_numer, double del_denom, double logBase) {
    	return MathUtils.log_add( Math.log(count(dish) + del_numer),  
    			                  m_log_alpha + logBase) - Math.log(num_customers() + del_denom + m_alpha);
    }

}
