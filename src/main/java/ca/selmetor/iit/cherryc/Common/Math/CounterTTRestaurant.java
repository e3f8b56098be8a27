/*
 * Keeps the same per-dish table bookkeeping as the other restaurant variants, with the table-size
 * histogram held in a Counter keyed by size. A table is chosen by walking the counter's keys in
 * whatever order its key set gives, subtracting size times count from a uniform draw over the
 * dish's customers until the draw drops to zero or below. Increment and decrement return the
 * change in table count.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;

import java.util.Random;

public class CounterTTRestaurant<Dish> extends TTRestaurant<Dish> {

    protected class TableCounter extends TTRestaurant<Dish>.TableCounter {
        /**
         * Table size mapped to the number of tables of that size.
         */
        Counter<Integer> table_histogram;

        public TableCounter() {
            tables = 0;
            customers = 0;
            table_histogram = new Counter<Integer>();
        }
    }

    public CounterTTRestaurant(double alpha, Random rng) {
        super(alpha, rng);
    }

    @Override
    public int increment(Dish dish, boolean isSharingTable) {
        int delta = 0;
        CounterTTRestaurant<Dish>.TableCounter tc = (TableCounter) m_counts.get(dish);
        if (tc == null) {
            tc = new CounterTTRestaurant.TableCounter();
            m_counts.put(dish, tc);
        }

        if ((!isSharingTable) || (tc.tables == 0)) {
            ++tc.tables;
            tc.table_histogram.increment(1);
            ++m_total_tables;
            delta = 1;
        } else {
            double r = m_rng.nextDouble() * tc.customers;
            // The pick stays proportional to customers per size whatever the key order, because
            // each size's slice of [0, customers) has width size times count; the order only
            // decides which draw lands on which size.
            for (Integer iKey : tc.table_histogram.keySet()) {
                r -= (iKey * tc.table_histogram.count(iKey));
                if (r <= 0) {
                    // Adds the larger size before lowering the old one, which moves a single table
                    // up by one customer.
                    tc.table_histogram.increment(iKey + 1);
                    tc.table_histogram.decrement(iKey);
                    break;
                }
            }
            assert (r <= 0);
        }
        ++tc.customers;
        ++m_total_customers;
        return delta;
    }

    @Override
    public int decrement(Dish dish) {
        int delta = 0;
        CounterTTRestaurant<Dish>.TableCounter tc = (TableCounter) m_counts.get(dish);
        assert (tc != null);
        double r = m_rng.nextDouble() * tc.customers;
        for (Integer iKey : tc.table_histogram.keySet()) {
            r -= (iKey * tc.table_histogram.count(iKey));
            if (r <= 0) {
                // A shrinking table moves down one size; a lone customer leaving closes the table,
                // and decrement then reports -1.
                if (iKey > 1)
                    tc.table_histogram.increment(iKey - 1);
                else {
                    delta = -1;
                    --tc.tables;
                    --m_total_tables;
                }
                tc.table_histogram.decrement(iKey);
                break;
            }
        }
        assert (r <= 0);
        --tc.customers;
        --m_total_customers;
        assert (tc.customers >= 0);
        // A dish with no customers is dropped from the map, so its next increment builds a fresh
        // counter.
        if (tc.customers == 0) {
            assert (tc.tables == 0);
            m_counts.remove(dish);
            assert (delta == -1);
        }
        return delta;
    }
}
