package d.o;

import d.m.b.l;

/**
 * Joins both parents: the first sees only V, the second sees both T and V.
 */
public interface d_2<T, V> extends e<V>, l<T, V> {
}
