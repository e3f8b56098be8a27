/*
 * Couples one restaurant per store with a shared menu restaurant. A dish's probability in a store
 * is found by asking the menu for its probability given a base probability, then passing that
 * result to the store's restaurant as the fallback term. Increment seats a customer in the store,
 * creating its restaurant on first use, and adds the dish to the menu when the store reports a new
 * table. Decrement mirrors this and discards a store whose restaurant becomes empty. Stores with
 * no restaurant are scored against an empty one.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Franchise<Store, Dish> {

	double m_alpha0; 	// global Dirichlet concentration parameter
	double m_alpha1;	// random series Dirichlet concentration parameter.
	Random m_rand;
	Map<Store, TTRestaurant<Dish>> m_restaurants;
	Restaurant<Dish> m_menu; // dishes * tables served with those dishes.
	/**
	 * Kept with no customers and used by the prob and log_prob methods for unknown stores, so
	 * scoring never adds a store to the map.
	 */
	TTRestaurant<Dish> m_empty;
	
	public Franchise(double alpha0, double alpha1, Random r) {
		m_alpha0 = alpha0;
		m_alpha1 = alpha1;
		m_rand = r;
		m_menu = new Restaurant<Dish>(alpha0);
		m_empty = new ArrayTTRestaurant<Dish>(alpha1,r);
		m_restaurants = new HashMap<Store, TTRestaurant<Dish>>();
	}
	
	public void increment(Store s, Dish d, double pBase) {
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest == null) {
			rest = new ArrayTTRestaurant<Dish>(m_alpha1, m_rand);
			m_restaurants.put(s, rest);
		}
		double pMenu = m_menu.prob(d, pBase);
		// The menu counts tables across stores, so it changes only when a store opens a table
		// (return 1) or closes one (return -1), not on every customer.
		if (rest.increment(d, pMenu) == 1) {
			m_menu.increment(d);
		}
	}
	public void decrement(Store s, Dish d) {
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		assert(rest != null);
		if (rest.decrement(d) == -1) {
			m_menu.decrement(d);
		}
		// Removing an empty restaurant makes later scoring of that store use the empty restaurant.
		if (rest.empty()) {
			m_restaurants.remove(s);
		}
	}
	
	public double prob(Store s, Dish d, double pBase) {
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest == null)
			rest = m_empty;
		double pMenu = m_menu.prob(d, pBase);
		return rest.prob(d, pMenu);
	}
	public double prob(Store s, Dish d, double del_numer, double del_denom, double pBase) {
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest == null)
			rest = m_empty;
		double pMenu = m_menu.prob(d, pBase);
		// del_numer and del_denom go only to the store's restaurant; the menu is asked with the
		// plain form.
		return rest.prob(d, del_numer, del_denom, pMenu);
	}
	public double log_prob(Store s, Dish d, double logBase) {
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest == null)
			rest = m_empty;
		// Log-space variant: the menu's log probability becomes the store's fallback term.
		double logMenu = m_menu.log_prob(d, logBase);
		return rest.log_prob(d, logMenu);
	}
	public double log_prob(Store s, Dish d, double del_numer, double del_denom, double logBase) {
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest == null)
			rest = m_empty;
		double logMenu = m_menu.log_prob(d, logBase);
		return rest.log_prob(d, del_numer, del_denom, logMenu);
	}
	
    public String printAll() {
    	String sSep = "===\n";
    	StringBuilder sb = new StringBuilder();
    	sb.append("Menu\n");
    	sb.append(m_menu.printDishes());
    	sb.append(sSep);
    	for (Store s : m_restaurants.keySet()) {
    		sb.append(s);
    		sb.append("\n");
    		sb.append(m_restaurants.get(s).printDishes("\t"));
    		sb.append(sSep);
    	}
    	return sb.toString();
    }
}
