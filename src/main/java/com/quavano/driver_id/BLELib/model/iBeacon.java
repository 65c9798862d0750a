/*
 * Builds an iBeacon frame from a proximity UUID, a major and a minor, and lets these be changed
 * through an Editor that stages them alongside the base beacon's fields until apply().
 */
package com.quavano.driver_id.BLELib.model;

import android.bluetooth.le.AdvertiseData;

import java.nio.ByteBuffer;

/**
 * An Apple iBeacon: manufacturer data of company 0x004C holding type 0x02, length 0x15, the 16-byte
 * proximity UUID, major, minor and the measured power at 1 m.
 */
public class iBeacon extends Beacon {

    public static final int KIND = 1;
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final byte MEASURED_POWER = (byte) -59;

    private byte[] uuid;
    private int major;
    private int minor;

    /** Also sets the proximity UUID, major and minor. */
    public class Editor extends Beacon.Editor {
        /**
         * Shares the beacon's array until setIndicators replaces it with a copy.
         */
        private byte[] uuid = iBeacon.this.uuid;
        private int major = iBeacon.this.major;
        private int minor = iBeacon.this.minor;

        public Editor setIndicators(byte[] uuid, int major, int minor) {
            this.uuid = uuid.clone();
            this.major = major;
            this.minor = minor;
            return this;
        }

        @Override
        public void apply() {
            iBeacon.this.uuid = uuid;
            iBeacon.this.major = major;
            iBeacon.this.minor = minor;
            // Subclass fields are written first; super.apply() then writes the base fields and
            // clears the beacon's editor, so the next edit() starts from the new values.
            super.apply();
        }
    }

    public iBeacon(byte[] uuid, int major, int minor, String name) {
        super(name);
        this.uuid = uuid.clone();
        this.major = major;
        this.minor = minor;
    }

    @Override
    public Editor edit() {
        // The cast holds because createEditor below returns this class's Editor.
        return (Editor) super.edit();
    }

    @Override
    protected Editor createEditor() {
        return new Editor();
    }

    @Override
    public int getKind() {
        return KIND;
    }

    /** The 23 bytes after the company id. */
    public byte[] getManufacturerData() {
        // 2 type and length bytes, 16 UUID bytes, 2 each for major and minor and 1 for power make
        // 23, so uuid must be 16 bytes long. The shorts are written big-endian from their low 16
        // bits, so major 1 and major 65537 both become 0x00 0x01.
        return ByteBuffer.allocate(23)
                .put((byte) 0x02).put((byte) 0x15)
                .put(uuid)
                .putShort((short) major).putShort((short) minor)
                .put(MEASURED_POWER)
                .array();
    }

    @Override
    protected AdvertiseData buildAdvertiseData() {
        return new AdvertiseData.Builder()
                .addManufacturerData(APPLE_COMPANY_ID, getManufacturerData())
                .build();
    }
}
