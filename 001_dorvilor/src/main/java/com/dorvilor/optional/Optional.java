package com.dorvilor.optional;

import java.io.Serializable;

/**
 * 
 * An immutable object that may contain a non-null reference to another object. Each
 * instance of this type either contains a non-null reference, or
 * contains nothing (in which case we say that the reference is "absent"); it
 * is never said to "contain {@code null}."
 * <p>
 * A non-null {@code Optional<T>} reference can be used as a replacement for a
 * nullable {@code T} reference. It allows you to represent "a {@code T} that
 * must be present" and a "a {@code T} that might be absent" as two distinct
 * types in your program, which can aid clarity.
 */
public abstract class Optional<T> implements Serializable {

    private static final long serialVersionUID = 5119473779083597286L;

    /**
     * Package-private constructor: only classes in this package, such as Absent and Present, can
     * subclass Optional.
     */
    Optional() {}

    /**
     * Returns an {@code Optional} instance with no contained reference.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> absent() {
        // The unchecked cast is harmless because Absent holds no value and its get() only throws,
        // so no T is ever produced.
        return (Optional<T>) Absent.ABSENT;
    }

    /**
     * Returns an {@code Optional} instance containing the given non-null
     * reference.
     * <p>
     * The returned instance is serializable.
     * </p>
     * 
     * @param reference
     *            a non-null reference
     * @throws NullPointerException
     *             if {@code reference} is {@code null}
     */
    public static <T> Optional<T> of(T reference) {
        // Checked here so a null never reaches Present, whose equals and hashCode dereference the
        // reference.
        if (reference == null) {
            throw new NullPointerException();
        }
        return new Present<T>(reference);
    }

    /**
     * If {@code nullableReference} is non-null, returns an {@code Optional}
     * instance containing that reference; otherwise returns
     * {@link Optional#absent}.
     * <p>
     * The returned instance is serializable.
     * </p>
     * 
     * @param nullableReference
     *            a reference, or {@code null}
     */
    public static <T> Optional<T> fromNullable(T nullableReference) {
        // Null maps to the shared Absent instance, never to a Present wrapping null.
        return (nullableReference == null)
                ? Optional.<T> absent()
                : new Present<T>(nullableReference);
    }

    /**
     * Returns {@code true} if this holder contains a (non-null) reference, and
     * {@code false} if it contains nothing.
     */
    public abstract boolean isPresent();

    /**
     * Returns the contained reference, if any.
     * 
     * @return the contained reference.
     * @throws IllegalStateException
     *             if the instance is absent
     */
    public abstract T get();

}
