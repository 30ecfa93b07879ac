/*
 * Holds a list of Contact entries together with an inviter string and a user ID, as a plain
 * container with getters and setters and no logic of its own.
 */
package ir.valsanor.fiza.Models;

import java.util.ArrayList;

public class Contacts {
    private ArrayList<Contact> contacts;
    private String inviter;
    private long userID;

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public String getInviter() {
        return inviter;
    }

    public long getUserID() {
        return userID;
    }

    public void setContacts(ArrayList<Contact> contacts) {

        this.contacts = contacts;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }
}
