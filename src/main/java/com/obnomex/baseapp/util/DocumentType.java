package com.obnomex.baseapp.util;

/**
 * Document types
 */
public enum DocumentType {
    /**
     * Kinds of document content.
     */
    PDF,
    HTML;
}
