package ca.selmetor.iit.cherryc.Common.Collections;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A generic structure that creates a bijection or partial bijection between objects and integers.
 *
 * @param <T> The entry type.
 */
public class Vocabulary<T> implements Serializable
 {

     private static final long serialVersionUID = 1L;
     /** Map mapping entries to their ordinal index, 0 indexed. */
    Map<T, Integer> m_index = new HashMap<>();

    /** List mapping index to the entry at that index, 0 indexed. */
    List<T> m_entries = new ArrayList<>();

    /** Flag indicating whether using this vocabulary can add new items or return known items. */
    boolean m_bStillGrowing = true;

     /**
      * Looks up the index of an entry, optionally adding it if absent
      *
      * @param entry Entry to look up
      * @param addIfNotPresent Whether to add the entry if it is absent and the vocabulary is still growing
      * @return Ordinal index associated with the corresponding entry, -1 if not found.
      */
     public int lookupIndex(T entry, boolean addIfNotPresent)
    {
        // Indices are assigned in insertion order, so lookup(lookupIndex(x)) returns x.
        Integer i = m_index.get(entry);
        // Not present. Should we be adding something?
        if(i == null)
        {
            // A locked vocabulary never grows, even when addIfNotPresent is true.
            if(m_bStillGrowing && addIfNotPresent)
            {
                // We have permission to grow the vocabulary
                i = m_entries.size();
                m_index.put(entry, i);
                m_entries.add(entry);
            } else
            {
                // Either we aren't allowed to modify the Vocabulary, or we've specifically disallowed adding this item
                assert !addIfNotPresent : "Attempted to grow a locked vocab";
                i = -1;
            }
        }
        return i;
    }

     // By default, if the entry is not present, add it to the vocabulary
    public int lookupIndex(T entry)
    {
        return lookupIndex(entry, true);
    }

     /**
      * Check if an entry is within the Vocabulary
      *
      * @param t The entry being checked
      * @return True if the entry is present, false otherwise.
      */
     public boolean contains(T t) { return m_index.containsKey(t); }

     /**
      * Given an index, look up the T at the corresponding index
      *
      * @param i Index of the T
      * @return The T at index i.
      */
     public T lookup(int i)
    {
        // Throws IndexOutOfBoundsException for -1 or any index outside [0, size).
        return m_entries.get(i);
    }

     /**
      * Returns a version of the vocabulary as an Array
      * @param buffer The base for the array
      * @return buffer
      */
     public T[] toArray(T[] buffer) { return m_entries.toArray(buffer); }

     /**
      * Get the size of the Vocabulary
      *
      * @return Size of the vocabulary
      */
     public int size()
    {
        return m_entries.size();
    }


     /** Cease growth of the vocabulary. */
     public void stopGrowth()
    {
        // Existing entries stay reachable; only new additions are refused.
        m_bStillGrowing = false;
    }

     /** Reinitialize the growth capability. */
     public void startGrowth()
     {
         m_bStillGrowing = true;
     }

     /**
      * Checks if the vocab is still growing, or if it has been locked.
      *
      * @return True if the vocab was started and hasn't been locked, false otherwise.
      */
     public boolean stillGrowing()
    {
        return m_bStillGrowing;
    }

     /**
      * Save the collected vocabulary to a file, one entry per line.
      *
      * @param sFileOut Path of the output file
      */
     public void saveToFile(String sFileOut)
     {
         PrintWriter pw = null;
         try
         {
             // Overwrites any existing file; entries are written with toString in index order.
             pw = new PrintWriter(new FileWriter(sFileOut));
             for(T t : m_entries)
                 pw.println(t);
         } catch(IOException e)
         {
            // Write failures are only printed, so callers cannot tell the save failed.
            e.printStackTrace();
         }
         finally
         {
             // Guards the case where opening the file itself threw.
             if(pw != null)
                pw.close();
         }
     }
 }
