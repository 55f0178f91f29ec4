package rings.uwity.show.entity;

/**
 * Called back once a step has finished.
 */
public interface AnyCallback {
    void onDone();
}
