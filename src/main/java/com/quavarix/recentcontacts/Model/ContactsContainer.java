/*
 * Keeps display labels and numeric IDs in parallel lists, so a label's position also indexes its
 * ID; every change touches both lists.
 */
package com.quavarix.recentcontacts.Model;

import java.util.ArrayList;
import java.util.Comparator;

public class ContactsContainer implements  Comparator {

    ArrayList<Integer> ids = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();

    public void addContact(String name, String recentContactID )
    {
        // Label joins ID and name, e.g. "42" and "Ann" give "42 - Ann".
        names.add(recentContactID + " - " + name);
        ids.add(Integer.parseInt(recentContactID));
    }

    public ArrayList<String> getNamesList()
    {
        return names;
    }

    public int getId(int pos)
    {
        return ids.get(pos);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return 0;
    }

    public void delete(int pos)
    {
        names.remove(pos);
        // An int argument removes by index, not by Integer value.
        ids.remove(pos);
    }

    public void clear()
    {
        names.clear();
        ids.clear();
    }
}
