/*
 * A plain holder for one user, with a no-argument constructor and setter/getter pairs for its
 * scalar fields. The fields are package-private, so same-package code may read them directly
 * without the getters.
 */
package in.melvarel;

import java.util.List;

/**
 * The app's user as stored in the users table. id is the local row id; objectId is the id the
 * backend gave the user (callers read it as a field too).
 */
public class User {

    /**
     * 0 until setId is called, because an int field starts at zero.
     */
    int id;
    String objectId;
    String firstName;
    String lastName;
    String email;
    String phoneNumber;
    /**
     * null until setGcmId is called.
     */
    String gcmId;
    /**
     * false for a new instance until setIsLoggedIn sets it.
     */
    boolean isLoggedIn;
    /**
     * setAddresses stores the given list reference itself, so later changes to that list show
     * through this field.
     */
    List<Address> addresses;

    public User() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public int getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getGcmId() {
        return gcmId;
    }

    public boolean getIsLoggedIn() {
        return isLoggedIn;
    }
}
