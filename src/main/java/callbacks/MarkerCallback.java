package callbacks;

import markers.FunctionMarker;

/**
 * Marker-only subtype of FunctionMarker that declares no methods of its own.
 */
public interface MarkerCallback extends FunctionMarker {
}
