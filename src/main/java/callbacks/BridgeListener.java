package callbacks;

import markers.FunctionMarker;

/**
 * Marker-only interface; it declares no methods beyond those of FunctionMarker.
 */
public interface BridgeListener extends FunctionMarker {
}
