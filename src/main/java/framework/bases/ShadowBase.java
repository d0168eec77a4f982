/*
 * An instantiable class with no fields, methods or constructor of its own.
 */
package framework.bases;

public class ShadowBase {
}
