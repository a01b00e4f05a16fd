package com.elvitec.lookspot.ble;

/**
 * A command for the reader over the Nordic UART service: the command byte, then its argument bytes.
 */
public class NordicUartCommand {
    private final byte cmd;
    private final byte[] args;

    public NordicUartCommand(byte cmd, byte[] args) {
        this.cmd = cmd;
        this.args = args;
    }

    public byte[] getDataFrame() {
        byte[] frame = new byte[args.length + 1];
        frame[0] = cmd;
        System.arraycopy(args, 0, frame, 1, args.length);
        return frame;
    }
}
