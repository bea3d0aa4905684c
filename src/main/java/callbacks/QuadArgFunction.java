package callbacks;

import markers.FunctionMarker;

/**
 * Four-argument callback whose arguments and result are untyped Objects.
 */
public interface QuadArgFunction extends FunctionMarker {
    Object apply(Object x, Object y, Object z, Object w);
}
