package com.dorvilor.optional;

/**
 * The {@link Absent} singleton.  See the documentation for
 * {@link Optional} for more information about when to use an absent
 * {@code Optional} vs. a null reference.
 */
final class Absent extends Optional<Object> {
    /**
     * Fixed across releases so serialized absent values from earlier builds still deserialize into
     * this class.
     */
    private static final long serialVersionUID = 2616102773389649833L;

    /**
     * The sole instance; equals compares identity, so every absent Optional must be this object.
     */
    static final Absent ABSENT = new Absent();

    private Absent() {}

    @Override
    public final boolean isPresent() {
        return false;
    }

    @Override
    public final Object get() {
        throw new IllegalStateException("Optional.get() cannot be called on an absent value");
    }

    @Override
    public final boolean equals(Object object) {
        return object == this;
    }

    @Override
    public final int hashCode() {
        return 1502476572;
    }

    @Override
    public final String toString() {
        return "Optional.absent()";
    }

    /** Don't allow new instances to be created, even through de-serialization. */
    private Object readResolve() {
        // Returning the singleton keeps identity equality true for deserialized copies.
        return ABSENT;
    }
}
