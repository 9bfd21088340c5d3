/*
 * Keeps two connections given at construction and two counters, each starting at zero, that
 * recordInput and recordOutput raise by one per call.
 */
package net.jalvovia;

import streams.Connection;

public class TransferCounter {
    private long inputCount = 0;
    private final Connection inputBuffer;
    private long outputCount = 0;
    private final Connection outputBuffer;

    public TransferCounter(Connection connection, Connection connection2) {
        this.inputBuffer = connection;
        this.outputBuffer = connection2;
    }

    public void recordInput() {
        this.inputCount++;
    }

    public void recordOutput() {
        this.outputCount++;
    }
}
