package com.dorvilor.optional;

import java.io.Serializable;

/**
 * Either the shared absent instance or a present value that is never null. The package-private
 * constructor limits subclasses to this package.
 */
public abstract class Optional<T> implements Serializable {
    private static final long serialVersionUID = 5119473779083597286L;

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> absent() {
        // The unchecked cast holds because the absent instance carries no value of any type.
        return (Optional<T>) AbsentOptional.ABSENT;
    }

    public static <T> Optional<T> of(T instance) {
        // Null is rejected here; fromNullable maps null to absent instead.
        if (instance == null) { throw new NullPointerException(); }
        return new PresentOptional<T>(instance);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> fromNullable(T nullableReference) {
        return (nullableReference == null) ? (Optional<T>) AbsentOptional.ABSENT : new PresentOptional<T>(nullableReference);
    }

    Optional() { }

    public abstract boolean isPresent();

    public abstract T get();
}
