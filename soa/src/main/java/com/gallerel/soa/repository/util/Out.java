package com.gallerel.soa.repository.util;

/**
 * A holder through which a method hands back a value.
 */
public class Out<T> {

    /**
     * May hold null; nothing here checks it.
     */
    private T value;

    public Out(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
