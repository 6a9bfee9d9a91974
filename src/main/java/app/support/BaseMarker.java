/*
 * Declares an empty abstract class; being abstract, it cannot be instantiated, only extended.
 */
package app.support;

public abstract class BaseMarker
{
}
