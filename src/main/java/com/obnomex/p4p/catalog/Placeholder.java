/*
 * Declares an empty public class with no fields or methods.
 */
package com.obnomex.p4p.catalog;

public class Placeholder {

}
