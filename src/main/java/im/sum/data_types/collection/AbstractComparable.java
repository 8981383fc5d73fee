/*
 * Abstract base that only declares Comparable, so each subclass must supply compareTo.
 */
package im.sum.data_types.collection;

public abstract class AbstractComparable<T> implements Comparable<T> {

}
