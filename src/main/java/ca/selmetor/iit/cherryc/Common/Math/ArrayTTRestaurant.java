/*
 * Tracks, for each dish, how many tables serve it and how many customers sit at them, using a
 * histogram indexed by table size in which entry k counts the tables holding k customers. Adding a
 * customer either opens a new one-person table or joins an existing table, chosen with probability
 * proportional to its size. Removing a customer takes one from a table chosen the same way and
 * closes that table when the customer was alone there. Both operations return the change in table
 * count, which Franchise uses to update its menu.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import java.util.Arrays;
import java.util.Random;

public class ArrayTTRestaurant<Dish> extends TTRestaurant<Dish> {

    protected class TableCounter extends TTRestaurant<Dish>.TableCounter {
        /**
         * Largest and smallest table sizes with a nonzero count; the table-picking scans loop only
         * between them.
         */
        int max;
        int min;
        int[] table_histogram;

        public TableCounter() {
            tables = 0;
            customers = 0;
            max = 0;
            // min starts at 1 while max is 0, so an empty histogram gives an empty scan range.
            min = 1;
            table_histogram = new int[10];
        }

        /**
         * Increments the counter for key;
         */
        public void increment(int i) {
            assert (i > 0);
            if (i > max)
                max = i;
            if (i < min)
                min = i;
            // Grows the array to i + 10 slots once a size outgrows it; e.g. size 10 on a length-10
            // array makes it length 20.
            if (i >= table_histogram.length) {
                table_histogram = Arrays.copyOf(table_histogram, i + 10);
            }
            table_histogram[i]++;
        }

        /**
         * Decrements the counter for a given key. If the value becomes zero,
         * the min and max bounds are updated.
         */
        public void decrement(int i) {
            assert (i > 0);

            table_histogram[i]--;

            // When the last table of the largest size goes, max walks down to the next occupied
            // size, reaching 0 if none remain.
            if (table_histogram[i] == 0 && i == max) {
                while ((max > 0) && (table_histogram[max] == 0))
                    max--;
            }

            // Likewise, min walks up to the next occupied size, stopping once it passes max.
            if (table_histogram[i] == 0 && i == min) {
                while (min <= max && table_histogram[min] == 0)
                    min++;
            }
        }
    }

    public ArrayTTRestaurant(double alpha, Random rng) {
        super(alpha, rng);
    }

    @Override
    public int increment(Dish dish, boolean isSharingTable) {
        int delta = 0;
        ArrayTTRestaurant<Dish>.TableCounter tc = (TableCounter) m_counts.get(dish);
        if (tc == null) {
            tc = new ArrayTTRestaurant.TableCounter();
            m_counts.put(dish, tc);
        }

        // A forced new table, or the first customer of a dish, opens a one-person table and
        // reports +1.
        if ((!isSharingTable) || (tc.tables == 0)) {
            ++tc.tables;
            tc.increment(1);
            ++m_total_tables;
            delta = 1;
        } else {
            // r is uniform in [0, customers), and each size k subtracts k times its table count;
            // e.g. tables of sizes 1 and 3 with r = 2.5 leave 1.5 after size 1, then land on size
            // 3, which grows to 4.
            double r = m_rng.nextDouble() * tc.customers;
            for (int iKey = tc.min; iKey <= tc.max; iKey++) {
                if (tc.table_histogram[iKey] > 0) {
                    r -= (iKey * tc.table_histogram[iKey]);
                    if (r <= 0) {
                        // The larger size is added before the old one is lowered, so the histogram
                        // never empties mid-move and min and max stay bounded by occupied sizes.
                        tc.increment(iKey + 1);
                        tc.decrement(iKey);
                        break;
                    }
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
        ArrayTTRestaurant<Dish>.TableCounter tc = (TableCounter) m_counts.get(dish);
        assert (tc != null);
        double r = m_rng.nextDouble() * tc.customers;

        for (int iKey = tc.min; iKey <= tc.max; iKey++) {
            if (tc.table_histogram[iKey] > 0) {
                r -= (iKey * tc.table_histogram[iKey]);
                if (r <= 0) {
                    // Removing a customer from a larger table shrinks it to the next size down;
                    // removing one from a one-person table closes it, lowers the dish and global
                    // table counts and reports -1.
                    if (iKey > 1)
                        tc.increment(iKey - 1);
                    else {
                        delta = -1;
                        --tc.tables;
                        --m_total_tables;
                    }
                    tc.decrement(iKey);
                    break;
                }
            }
        }
        assert (r <= 0);
        --tc.customers;
        --m_total_customers;
        assert (tc.customers >= 0);
        // Once a dish has no customers its counter is dropped from the map, so a later increment
        // starts a fresh one.
        if (tc.customers == 0) {
            assert (tc.tables == 0);
            m_counts.remove(dish);
            assert (delta == -1);
        }
        return delta;
    }
}
