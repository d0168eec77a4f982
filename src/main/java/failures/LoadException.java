/*
 * A checked exception with no message, cause or members of its own.
 */
package failures;

public class LoadException extends Exception {
}
