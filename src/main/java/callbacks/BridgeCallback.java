package callbacks;

import kotlin.Function;

/**
 * Marker-only interface; it declares no methods beyond those of Function.
 */
public interface BridgeCallback extends Function {
}
