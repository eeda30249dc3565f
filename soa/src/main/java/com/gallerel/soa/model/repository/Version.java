/*
 * Stores a version's parts as separate features: integer major, minor, micro and nano, a qualifier
 * string and an originalString, each read and written by name through Features.
 */
package com.gallerel.soa.model.repository;

import com.gallerel.soa.model.util.Features;

/**
 * A version: major.minor.micro[.nano][.qualifier].
 */
public interface Version extends IPersistableObject {

    /**
     * Unboxed from the stored Integer, so each numeric part must hold a value before it is read;
     * this holds for getMinor, getMicro and getNano too.
     */
    default int getMajor() {
        return Features.get(this, "major");
    }

    default void setMajor(int value) {
        Features.set(this, "major", value);
    }

    default int getMinor() {
        return Features.get(this, "minor");
    }

    default void setMinor(int value) {
        Features.set(this, "minor", value);
    }

    default int getMicro() {
        return Features.get(this, "micro");
    }

    default void setMicro(int value) {
        Features.set(this, "micro", value);
    }

    default int getNano() {
        return Features.get(this, "nano");
    }

    default void setNano(int value) {
        Features.set(this, "nano", value);
    }

    default String getQualifier() {
        return Features.get(this, "qualifier");
    }

    default void setQualifier(String value) {
        Features.set(this, "qualifier", value);
    }

    default String getOriginalString() {
        return Features.get(this, "originalString");
    }

    default void setOriginalString(String value) {
        Features.set(this, "originalString", value);
    }
}
