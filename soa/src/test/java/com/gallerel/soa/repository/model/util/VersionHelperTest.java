/*
 * Checks that VersionHelper splits a dotted string into major, minor, micro, nano and qualifier
 * parts, prints it back unchanged, and rejects a non-numeric part.
 */
package com.gallerel.soa.repository.model.util;

import static org.junit.Assert.assertEquals;

import com.gallerel.soa.model.repository.Version;

import org.junit.Test;

public class VersionHelperTest {

    @Test
    public void parsesAndPrintsAVersionWithAQualifier() {
        Version v = VersionHelper.parseVersion("1.2.3.qualifier");
        assertEquals(1, v.getMajor());
        assertEquals(2, v.getMinor());
        assertEquals(3, v.getMicro());
        assertEquals(0, v.getNano());
        assertEquals("qualifier", v.getQualifier());
        assertEquals("1.2.3.qualifier", VersionHelper.versionToString(v));
    }

    @Test
    public void keepsANumericQualifierApartFromTheNanoPart() {
        // The fifth part is the qualifier even when it is all digits, so "4" here is kept as text
        // and not read as a number.
        Version v = VersionHelper.parseVersion("1.2.3.0.4");
        assertEquals("4", v.getQualifier());
        assertEquals("1.2.3.0.4", VersionHelper.versionToString(v));
        // A lone major part prints with minor and micro filled in as zero and no nano part.
        assertEquals("2.0.0", VersionHelper.versionToString(VersionHelper.parseVersion("2")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesABadVersion() {
        VersionHelper.parseVersion("1.a.3");
    }
}
