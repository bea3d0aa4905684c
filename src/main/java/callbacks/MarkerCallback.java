package callbacks;

import kotlin.Function;

/**
 * Marker-only subtype of Function that declares no methods of its own.
 */
public interface MarkerCallback extends Function {
}
