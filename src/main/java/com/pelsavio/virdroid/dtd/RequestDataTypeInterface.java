/*
 * Adds getRequestURL to the payload contract and defines the shared demo_flag key name.
 */
package com.pelsavio.virdroid.dtd;

public interface RequestDataTypeInterface extends DataTypeInterface {

    String DEMO_TAG = "demo_flag";

    public String getRequestURL();
}
