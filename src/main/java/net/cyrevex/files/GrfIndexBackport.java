/*
 * Declares a public final class in this package that has no fields, constructors or methods.
 */
package net.cyrevex.files;

public final class GrfIndexBackport {}
