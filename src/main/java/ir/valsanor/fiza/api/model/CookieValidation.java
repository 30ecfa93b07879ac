/*
 * Holds the cookie check's answer; Gson sets valid from JSON "valid", false when absent.
 */
package ir.valsanor.fiza.api.model;

public class CookieValidation {
    public boolean valid;
}
