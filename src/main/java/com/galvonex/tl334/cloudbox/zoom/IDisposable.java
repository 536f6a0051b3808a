/*
 * Interface with one no-argument dispose method for implementers to define.
 */
package com.galvonex.tl334.cloudbox.zoom;

public interface IDisposable {
    void dispose();
}
