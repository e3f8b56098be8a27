/*
 * Keeps the same per-dish table bookkeeping as the array variant, but each dish's table-size
 * histogram lives in a Colt open int-to-int hash map. To choose a table, the map's pairs are
 * copied, sorted by size, into two scratch lists owned by the restaurant, which are then scanned
 * cumulatively against a uniform draw. Increment and decrement return the change in table count:
 * +1, -1 or 0.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import cern.colt.list.IntArrayList;
import cern.colt.map.OpenIntIntHashMap;

import java.util.Random;

public class ColtTTRestaurant<Dish> extends TTRestaurant<Dish> {

    /**
     * Scratch lists refilled by pairsSortedByKey on every sampling step and shared by all dishes;
     * their contents hold only until the next increment or decrement.
     */
    IntArrayList _liKeys = new IntArrayList(100);
    IntArrayList _liVals = new IntArrayList(100);

    protected class TableCounter extends TTRestaurant<Dish>.TableCounter {
        /**
         * Maps table size to the number of tables of that size; the moves below delete a key
         * rather than store a count of zero.
         */
        OpenIntIntHashMap table_histogram;

        public TableCounter() {
            tables = 0;
            customers = 0;
            table_histogram = new OpenIntIntHashMap();
        }
    }

    public ColtTTRestaurant(double alpha, Random rng) {
        super(alpha, rng);
    }

    /*
     * OpenIntIntHashMap:
     * http://dst.lbl.gov/ACSSoftware/colt/api/cern/colt/map/OpenIntIntHashMap.html
     * 
     * Cute way to increment an entry: map[i] = map[i] + 1 See:
     * http://acs.lbl.gov/software/colt/api/cern/colt/map/OpenIntIntHashMap.html
     * #get(int)
     */
    @Override
    public int increment(Dish dish, boolean isSharingTable) {
        int delta = 0;
        ColtTTRestaurant<Dish>.TableCounter tc = (TableCounter) m_counts.get(dish);
        if (tc == null) {
            tc = new ColtTTRestaurant.TableCounter();
            m_counts.put(dish, tc);
        }

        if ((!isSharingTable) || (tc.tables == 0)) {
            ++tc.tables;
            // Colt's get returns 0 for a missing key, so this adds the first size-1 table without
            // a containment check.
            tc.table_histogram.put(1, tc.table_histogram.get(1) + 1);
            ++m_total_tables;
            delta = 1;
        } else {
            double r = m_rng.nextDouble() * tc.customers;
            // Slow way to find the value you're looking for.
            tc.table_histogram.pairsSortedByKey(_liKeys, _liVals);
            for (int i = 0; i < _liKeys.size(); i++) {
                int iVal = _liVals.get(i);
                int iKey = _liKeys.get(i);
                r -= (iKey * iVal);
                if (r <= 0) {
                    // Moves one table from size iKey to iKey + 1 and deletes the old key when its
                    // count would reach zero.
                    tc.table_histogram.put(iKey + 1, tc.table_histogram.get(iKey + 1) + 1);
                    if (iVal - 1 == 0)
                        tc.table_histogram.removeKey(iKey);
                    else
                        tc.table_histogram.put(iKey, iVal - 1);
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
        ColtTTRestaurant<Dish>.TableCounter tc = (TableCounter) m_counts.get(dish);
        assert (tc != null);
        double r = m_rng.nextDouble() * tc.customers;
        tc.table_histogram.pairsSortedByKey(_liKeys, _liVals);
        for (int i = 0; i < _liKeys.size(); i++) {
            int iVal = _liVals.get(i);
            int iKey = _liKeys.get(i);
            r -= (iKey * iVal);
            if (r <= 0) {
                // Shrinking a table adds one to the next smaller size; a size-1 table instead
                // disappears, which lowers the table counts and reports -1.
                if (iKey > 1) {
                    tc.table_histogram.put(iKey - 1, tc.table_histogram.get(iKey - 1) + 1);
                } else {
                    delta = -1;
                    --tc.tables;
                    --m_total_tables;
                }
                if (iVal - 1 == 0)
                    tc.table_histogram.removeKey(iKey);
                else
                    tc.table_histogram.put(iKey, iVal - 1);
                break;
            }
        }
        assert (r <= 0);
        --tc.customers;
        --m_total_customers;
        assert (tc.customers >= 0);
        // A dish with no customers is removed from the map, and the asserts expect this to happen
        // only as its last table closes.
        if (tc.customers == 0) {
            assert (tc.tables == 0);
            m_counts.remove(dish);
            assert (delta == -1);
        }
        return delta;
    }
}
