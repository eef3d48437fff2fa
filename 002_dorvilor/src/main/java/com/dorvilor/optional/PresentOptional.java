/*
 * Wraps one value as a present optional. get returns it as stored, while equality, hashing and
 * text delegate to that value's own equals, hashCode and toString.
 */
package com.dorvilor.optional;

final class PresentOptional<T> extends Optional<T> {
    private static final long serialVersionUID = 3637890605104780796L;
    private final T reference;

    PresentOptional(final T reference) {
        this.reference = reference;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override
    public final T get() {
        return this.reference;
    }


    @SuppressWarnings("unchecked")
    @Override
    public final boolean equals(Object object) {
        if (object instanceof PresentOptional<?>) {
            // The unchecked cast is harmless because only the wrapped references are compared, so
            // the type arguments play no part in the result.
            PresentOptional<T> other = (PresentOptional<T>) object;
            return this.reference.equals(other.reference);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Adds the value's hash to the same fixed constant the absent case returns alone.
        return 1502476572 + this.reference.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("Optional.of(").append(this.reference).append(")").toString();
    }
}
