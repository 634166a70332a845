/*
 * Declares an empty public class with no fields or methods.
 */
package com.obnomex.baseapp.archive;

public class ArchiveItemPlaceholder {
}
