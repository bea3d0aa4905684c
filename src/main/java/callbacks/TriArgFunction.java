/*
 * Kotlin Function subtype whose apply takes three Object arguments and returns an Object.
 */
package callbacks;

import kotlin.Function;

public interface TriArgFunction extends Function {
    Object apply(Object x, Object y, Object z);
}
