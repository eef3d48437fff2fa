/*
 * Holds one reference for Optional and answers presence, access, equality, hashing and printing
 * from it.
 */
package com.dorvilor.optional;

/**
 * Implementation of an {@link Optional} containing a reference.
 */
final class Present<T> extends Optional<T> {
    private static final long serialVersionUID = 3637890605104780796L;

    private static final int PRESENCE_HASH = 1502476572;

    private final T reference;

    Present(T reference) {
        this.reference = reference;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override
    public final T get() {
        return reference;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof Present) {
            Present<?> other = (Present<?>) object;
            // Equality is delegated to the contained values; a Present never equals the Absent
            // singleton.
            return reference.equals(other.reference);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Adds the reference's hash to the constant that Absent returns on its own.
        return PRESENCE_HASH + reference.hashCode();
    }

    @Override
    public final String toString() {
        return "Optional.of(" + reference + ")";
    }
}
