package ca.selmetor.iit.cherryc.Common.Math;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class TTRestaurant<Dish> {

	/**
	 * Concentration parameter alpha
	 * Bigger alpha means other new dishes will be added more often 
	 */
	double m_alpha;
	double m_log_alpha;
    
    protected abstract class TableCounter {
    	int tables;
    	int customers;
    	public TableCounter() {
    		tables=0; customers=0;
    	}
    }
    
    Random m_rng;
    
    /**
     * Running totals across all dishes; subclasses must keep them in step with the per-dish
     * counters inside increment and decrement.
     */
    int m_total_tables;
    int m_total_customers;
	Map<Dish, TableCounter> m_counts;
	
    /**
     * Create a Chinese restaurant with the given concentration
     * parameter. Empty restaurants are allowed
     * @param alpha Concentration parameter
     */
	public TTRestaurant(double alpha, Random rng) {
		m_alpha = alpha;
        m_log_alpha = Math.log(alpha);
        m_total_tables = 0;
        m_total_customers = 0;
		m_counts = new HashMap<Dish, TableCounter>();
		m_rng = rng;
	}
	
	public abstract int increment(Dish d, boolean isSharingTable);
	
	public abstract int decrement(Dish d);
	
	/**
	 * Increment this dish, sampling whether we open a new table or share
	 * an existing table
	 * @param d
	 * @param dBase base probability mass of this dish
	 */
	public int increment(Dish d, double dBase) {
		assert(dBase > 0);
		double pnew = prob_new_table(d, dBase);
		double r = m_rng.nextDouble();
		// Passes true, sharing an existing table, when r falls at or above the new-table
		// probability.
		return increment(d, r >= pnew);
	}
	
	protected double prob_share_table(Dish dish, double dBase) {
		TableCounter tc = m_counts.get(dish);
		if (tc != null) {
			// Shares with probability customers/(customers + alpha*base); an unseen dish always
			// opens a new table.
			return tc.customers / (tc.customers + m_alpha*dBase);
		}
		return 0.0;
	}
	
	protected double prob_new_table(Dish dish, double dBase) {
		return 1.0 - prob_share_table(dish, dBase);
	}
	
	public int count(Dish d) {
		TableCounter tc = m_counts.get(d);
		if (tc != null) {
			return tc.customers;
		}
		return 0;
	}
	
	public int num_tables(Dish dish) {
		TableCounter tc = m_counts.get(dish);
		if (tc != null) {
			return tc.tables;
		}
		return 0;
	}
		
	public int num_tables() {
		return m_total_tables;
	}
		
	public int num_customers() {
		return m_total_customers;
	}
	
	public int num_types() {
		return m_counts.size();
	}
	
    public boolean empty() {
    	if (m_total_customers == 0) {
    		return true;
    	}
        return false;
    }
    

	/**
	 * Get the probability of sitting at this table in the CRP,
	 * i.e. sharing a table with customers of dish x
	 * @param dish
	 * @param dBase The probability mass associated with this dish for a brand new table (or 1/n, the uniform mass)
	 */
	public double prob(Dish dish, double dBase) {
        // Uses total customers, not tables, so it matches Restaurant.prob for the same counts.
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
        return (count(dish) + delta_numer + m_alpha*dBase)/(num_customers()+delta_denom+m_alpha);
    }
	

    public double log_prob(Dish dish, double logBase) {
        // Same log-space CRP form as prob; an unseen dish contributes only the alpha times base
        // term.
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
	
	public Set<Dish> labels() {
		return m_counts.keySet();
	}
	
	public String printDishes(String sPrefix) {
    	StringBuffer sb = new StringBuffer();
    	for (Dish s : labels()) {
    		sb.append(sPrefix);
    		sb.append(s);
    		sb.append("\t");
    		sb.append(count(s));
    		sb.append("\t");
    		sb.append(num_tables(s));
    		sb.append("\n");
    	}
    	return sb.toString();
    }

}
