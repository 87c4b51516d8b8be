/*
 * Implemented by owners of a dependency component, which is returned as an untyped Object that
 * callers must cast.
 */
package generated;

/** An owner of a dependency component. */
public interface ComponentSource {
    Object component();
}
