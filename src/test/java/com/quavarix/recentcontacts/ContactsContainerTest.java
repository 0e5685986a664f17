/*
 * Checks that deleting a contact by list position in ContactsContainer removes that entry from
 * both the id and display-string views and keeps the remaining entries aligned.
 */
package com.quavarix.recentcontacts;

import static org.junit.Assert.assertEquals;

import com.quavarix.recentcontacts.Model.ContactsContainer;

import java.util.Arrays;

import org.junit.Test;

public class ContactsContainerTest {

    @Test
    public void deleteByPositionKeepsIdsAndNamesTogether() {
        ContactsContainer contacts = new ContactsContainer();
        contacts.addContact("Carol", "1");
        contacts.addContact("Alice", "0");
        contacts.addContact("Bob", "2");

        // Position 0 is Carol, the first added, so ids 0 and 2 must stay at positions 0 and 1.
        contacts.delete(0);
        assertEquals(Arrays.asList("0 - Alice", "2 - Bob"), contacts.getNamesList());
        assertEquals(0, contacts.getId(0));
        assertEquals(2, contacts.getId(1));
    }
}
