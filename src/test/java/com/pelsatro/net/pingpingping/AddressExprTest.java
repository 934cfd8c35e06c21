/*
 * Checks how SettingsFragment.parseAddressExpr expands a four-octet expression into a set of
 * address strings, and which malformed input yields nothing.
 */
package com.pelsatro.net.pingpingping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The address expression rules that every scan and the expression limit rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressExprTest {

    private static Set<String> set(String... addresses) {
        return new HashSet<String>(Arrays.asList(addresses));
    }

    @Test
    public void rangesAndListsInEachOctetMultiply() {
        // Two third-octet values times 254 fourth-octet values gives 508; the range starts at 1,
        // so no .0 address appears.
        HashSet<String> range = SettingsFragment.parseAddressExpr("10.0.0-1.1-254");
        assertEquals(508, range.size());
        assertTrue(range.contains("10.0.1.254") && !range.contains("10.0.0.0"));
        // "3,4" gives two values and "1,5-7,5" gives 1, 5, 6 and 7, the repeated 5 merged by the
        // set, so 2 × 4 = 8.
        assertEquals(set("1.2.3.1", "1.2.3.5", "1.2.3.6", "1.2.3.7", "1.2.4.1", "1.2.4.5", "1.2.4.6", "1.2.4.7"),
                SettingsFragment.parseAddressExpr("1.2.3,4.1,5-7,5"));
    }

    @Test
    public void malformedPartsGiveNoAddresses() {
        // The word and the reversed range are dropped while 4 remains.
        assertEquals(set("1.2.3.4"), SettingsFragment.parseAddressExpr("1.2.3.x,4,7-5"));
        assertEquals(set(), SettingsFragment.parseAddressExpr("1.2.3"));
        assertEquals(set(), SettingsFragment.parseAddressExpr("1-2.0.0.1"));
        assertEquals(set(), SettingsFragment.parseAddressExpr("local"));
    }
}
