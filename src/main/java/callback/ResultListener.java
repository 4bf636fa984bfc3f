package callback;

/**
 * A callback that reports whether its work succeeded. The SDK stores these by callback id and
 * calls each with invoke().
 */
@FunctionalInterface
public interface ResultListener {
    boolean invoke();
}
