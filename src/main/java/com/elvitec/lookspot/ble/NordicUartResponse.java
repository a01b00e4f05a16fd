package com.elvitec.lookspot.ble;

import java.util.Arrays;

/**
 * A frame from the reader, laid out as a NordicUartCommand: the command byte it answers, then the
 * argument bytes.
 */
public class NordicUartResponse {
    private final byte cmd;
    private final byte[] args;

    public NordicUartResponse(byte[] frame) {
        cmd = frame.length > 0 ? frame[0] : 0;
        args = frame.length > 1 ? Arrays.copyOfRange(frame, 1, frame.length) : new byte[0];
    }

    public byte getCmd() {
        return cmd;
    }

    public byte[] getArgs() {
        return args;
    }
}
