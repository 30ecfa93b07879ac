/*
 * Holds the sign-in response. LoginActivity checks status for success, saves cookie and passes the
 * nested user's id on to load the customer.
 */
package ir.valsanor.fiza.Models;

public class LoginUser {
    String status;
    String cookie;
    String error;
    user user;

    public String getCookie() {
        return cookie;
    }

    public String getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public user getUser() {
        return user;
    }

    public static class user {
        long id;

        public long getId() {
            return id;
        }
    }
}
