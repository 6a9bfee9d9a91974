/*
 * Declares an abstract class without members, usable only as a supertype or reference type.
 */
package app.support;

public abstract class CoreBase
{
}
