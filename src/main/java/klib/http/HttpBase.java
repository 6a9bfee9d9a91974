/*
 * Declares an empty abstract base type with no fields or methods.
 */
package klib.http;

public abstract class HttpBase {
}
