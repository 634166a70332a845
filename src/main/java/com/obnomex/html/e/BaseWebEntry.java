/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.obnomex.html.e;

public abstract class BaseWebEntry {
}
