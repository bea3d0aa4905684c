/*
 * Kotlin Function subtype whose apply takes four Object arguments and returns an Object.
 */
package callbacks;

import kotlin.Function;

public interface QuadArgFunction extends Function {
    Object apply(Object x, Object y, Object z, Object w);
}
