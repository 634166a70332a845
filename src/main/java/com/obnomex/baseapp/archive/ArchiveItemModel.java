/*
 * Holds one archive entry as an immutable value made of an id, a release date, a type tag and two
 * optional document references. equals, hashCode and toString are all built from the same five
 * fields in the same order, so two entries are equal exactly when every field matches.
 */
package com.obnomex.baseapp.archive;

import com.obnomex.p4p.catalog.Issue;

import app.data.Brochure;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

/**
 * Immutable archive entry; type tells which of pdfDocument or sollazoDocument is meant to be read,
 * the other may be null.
 */
public final class ArchiveItemModel {
    private final long id;
    private final Date releaseDate;
    private final ItemType type;
    private final Issue pdfDocument;
    private final Brochure sollazoDocument;

    public ArchiveItemModel(long id, Date releaseDate, ItemType type, Issue pdfDocument, Brochure sollazoDocument) {
        // Only releaseDate and type are rejected when null, and hashCode depends on both being
        // non-null. Either document may be null.
        Intrinsics.checkNotNullParameter(releaseDate, "releaseDate");
        Intrinsics.checkNotNullParameter(type, "type");
        this.id = id;
        this.releaseDate = releaseDate;
        this.type = type;
        this.pdfDocument = pdfDocument;
        this.sollazoDocument = sollazoDocument;
    }

    public final long getId() {
        return id;
    }

    public final Issue getPdfDocument() {
        return pdfDocument;
    }

    public final Date getReleaseDate() {
        return releaseDate;
    }

    public final ItemType getType() {
        return type;
    }

    public final Brochure getSollazoDocument() {
        return sollazoDocument;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ArchiveItemModel)) return false;

        ArchiveItemModel castOther = (ArchiveItemModel) other;
        // Fields are compared in declaration order. type is an enum, so an identity check is
        // enough, while the nullable fields go through a null-aware equality check.
        if (id != castOther.id) return false;
        if (!Intrinsics.areEqual(releaseDate, castOther.releaseDate)) return false;
        if (type != castOther.type) return false;
        if (!Intrinsics.areEqual(pdfDocument, castOther.pdfDocument))
            return false;
        if (!Intrinsics.areEqual(sollazoDocument, castOther.sollazoDocument))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over the fields that equals checks. A null
        // document contributes 0, so equal entries always hash alike.
        int result = Long.hashCode(id);
        result = 31 * result + releaseDate.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (pdfDocument == null ? 0 : pdfDocument.hashCode());
        result = 31 * result + (sollazoDocument == null ? 0 : sollazoDocument.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ArchiveItemModel(id=" + id + ", releaseDate=" + releaseDate + ", type=" + type +
                ", pdfDocument=" + pdfDocument + ", sollazoDocument=" + sollazoDocument + ")";
    }

    /**
     * Declaration order fixes the ordinal values, so reordering the constants changes them.
     */
    public static enum ItemType {
        PDF_DOCUMENT,
        SOLLAZO_DOCUMENT;
    }
}
