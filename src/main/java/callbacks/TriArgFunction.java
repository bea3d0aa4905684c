package callbacks;

import markers.FunctionMarker;

/**
 * Three-argument callback whose arguments and result are untyped Objects.
 */
public interface TriArgFunction extends FunctionMarker {
    Object apply(Object x, Object y, Object z);
}
