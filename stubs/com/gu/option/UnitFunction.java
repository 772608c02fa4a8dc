package com.gu.option;

/**
 * Stand-in for the com.gu:option library: the action that Option.foreach runs on a present value.
 */
public interface UnitFunction<T> {
    void apply(T value);
}
