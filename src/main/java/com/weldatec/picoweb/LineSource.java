package com.weldatec.picoweb;

/**
 * Receives the proxy's answers: a PageWorker calls dispatchAction on its own thread once the whole
 * answer to an operation is in, and the answer is then read through the worker's read methods.
 */
public interface LineSource {
    void dispatchAction(byte operation);
}
