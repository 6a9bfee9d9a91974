/*
 * Declares a memberless abstract class that subclasses can extend but nothing can instantiate
 * directly.
 */
package app.support;

public abstract class SharedBase
{
}
