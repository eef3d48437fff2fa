/*
 * Represents the empty optional as one shared instance: isPresent is false, get throws, equality
 * is identity, and readResolve keeps serialization from producing a second instance that equals
 * would reject.
 */
package com.dorvilor.optional;

final class AbsentOptional extends Optional<Object> {
    private static final long serialVersionUID = 2616102773389649833L;
    static final AbsentOptional ABSENT = new AbsentOptional();

    private AbsentOptional() {
    }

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
        if (object == this) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return 1502476572;
    }

    @Override
    public final String toString() {
        return "Optional.absent()";
    }

    /**
     * Returning the shared instance keeps identity comparison valid for deserialized absent
     * values.
     */
    private Object readResolve() {
        return AbsentOptional.ABSENT;
    }
}
