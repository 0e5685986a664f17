/*
 * Holds one contact's name and numeric ID as public mutable fields.
 */
package com.quavarix.recentcontacts.Model;

public class RcContact {

    public String name;
    public int id;

}
