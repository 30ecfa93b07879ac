/*
 * Declares an empty class with no fields or methods.
 */
package ir.valsanor.fiza.Models;

public class WCObject {
}
