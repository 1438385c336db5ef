/*
 * Callback contract for passing an untyped value to a listener.
 */
package com.calnevan.asistentevirtual.model;

public interface IDataListener {

    void transportData(Object value);

}
