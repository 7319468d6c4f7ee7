// Stand-in for the SDK's XYDataPacket: one pen sample from the hand-writing board.
package android_serialport_api;

public class XYDataPacket {
    public int tx;
    public int ty;

    public XYDataPacket() {
    }

    public XYDataPacket(int tx, int ty) {
        this.tx = tx;
        this.ty = ty;
    }
}
