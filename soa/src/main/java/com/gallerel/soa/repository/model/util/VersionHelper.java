package com.gallerel.soa.repository.model.util;

import com.gallerel.soa.model.repository.RepositoryFactory;
import com.gallerel.soa.model.repository.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and prints versions of the form
 * {@code major[.minor[.micro[.nano][.qualifier]]]}, such as
 * {@code 1.2.3.qualifier} or {@code 1.2.3.4}.
 */
public final class VersionHelper {

    /**
     * Groups: 1 major, 2 minor, 3 micro, 4 nano, 5 qualifier. A qualifier needs a micro.
     * "1.2.3.4.rc" fills both nano and qualifier, while "1.2.3.rc" leaves nano unset.
     */
    private static final Pattern VERSION =
        Pattern.compile("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:\\.(\\d+))?(?:\\.([\\w-]+))?)?)?");

    private VersionHelper() {
    }

    /**
     * @return the version that the string names
     * @throws IllegalArgumentException if the string is not a version
     */
    public static Version parseVersion(String versionStr) {
        // Surrounding spaces are ignored for matching, but the untrimmed string is kept as the
        // original. A null string fails here with NullPointerException.
        Matcher m = VERSION.matcher(versionStr.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a version: " + versionStr);
        }
        Version version = RepositoryFactory.eINSTANCE.createVersion();
        // Digits too large for an int, such as "99999999999", are refused here.
        try {
            version.setMajor(Integer.parseInt(m.group(1)));
            // Missing parts count as 0, so "1" becomes 1.0.0.0.
            version.setMinor(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
            version.setMicro(m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
            version.setNano(m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a version: " + versionStr, e);
        }
        version.setQualifier(m.group(5));
        version.setOriginalString(versionStr);
        return version;
    }

    /**
     * @return major.minor.micro, then the nano part if it is set or the
     *         qualifier is a number, then the qualifier if there is one
     */
    public static String versionToString(Version version) {
        StringBuilder s = new StringBuilder();
        s.append(version.getMajor()).append('.').append(version.getMinor()).append('.').append(version.getMicro());
        String qualifier = version.getQualifier();
        boolean hasQualifier = qualifier != null && qualifier.length() > 0;
        // A numeric qualifier needs the nano printed before it. Nano 0 with qualifier "7" prints
        // "1.2.3.0.7", which parses back as the same version.
        if (version.getNano() != 0 || hasQualifier && qualifier.matches("\\d+")) {
            s.append('.').append(version.getNano());
        }
        if (hasQualifier) {
            s.append('.').append(qualifier);
        }
        return s.toString();
    }
}
