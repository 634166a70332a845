package com.obnomex.p4p.catalog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Groups sort by full name also when a group's JSON has no fullname. */
public class ProductGroupTest {

    static ProductGroup group(String fullName) {
        ProductGroup g = new ProductGroup();
        g.fullName = fullName;
        return g;
    }

    @Test
    public void groupsWithoutFullNameSortLast() {
        List<ProductGroup> groups = new ArrayList<>();
        groups.add(group(null));
        groups.add(group("Beta"));
        groups.add(group("Alpha"));

        Collections.sort(groups, ProductGroup.BY_FULL_NAME);

        assertEquals("Alpha", groups.get(0).getFullName());
        assertEquals("Beta", groups.get(1).getFullName());
        assertEquals(null, groups.get(2).getFullName());
    }
}
