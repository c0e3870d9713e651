package app.runtime;

public final class NullChecks {
    private NullChecks() {
    }

    // Throws when a non-null parameter was passed as null
    public static void checkParameterNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
