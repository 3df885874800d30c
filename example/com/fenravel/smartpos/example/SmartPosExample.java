/*
 * Shows an app's path through the SDK: it attaches a two-slot reader holding a processor card and
 * an SLE4442, works an LED, then the smart-card manager, then the same USB device directly through
 * HardwareInterface and Reader4442. Each manager comes from Device's registry, is cast to its
 * class and is used only between its init and deinit. The direct path needs HardwareInterface.Init
 * to succeed before Reader4442 sends anything, and Close afterwards to release the interface.
 */
package com.fenravel.smartpos.example;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.ccid.Reader4442;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import com.fenravel.smartpos.sdk.Device;
import com.fenravel.smartpos.sdk.led.LedManager;
import com.fenravel.smartpos.sdk.smartcard.SmartCardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;
import standin.StandInReader.ProcessorCard;
import standin.StandInReader.Sle4442;

/**
 * What an app does with the SDK, on the stand-in devices of stubs/ under Robolectric. It asserts
 * nothing and the test run leaves it out: run it with mvn -q test -Dtest=SmartPosExample
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPosExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the app's terminal: a two-slot reader, a processor card in slot 0, an SLE4442 in slot 1
        UsbDevice reader = StandInReader.attach(context, 0x9522,
                new ProcessorCard(new byte[] {0x3B, 0x02, 0x14, 0x50}, 0, new byte[] {0x12, 0x34, 0x56, 0x78}),
                new Sle4442((byte) 0xFF, (byte) 0xFF, (byte) 0xFF));

        // getDeviceInstance returns an AbstractDevice, so the cast picks the LED API.
        LedManager led = (LedManager) Device.getInstance().getDeviceInstance(Device.DEV_TYPE_LED);
        led.init();
        led.setStatus(LedManager.LED_1, LedManager.LED_ON);
        System.out.println("LED_1 status: " + led.getStatus(LedManager.LED_1));
        // deinit clears the LED init state, so a later init does not fail as already initialised.
        led.deinit();

        SmartCardManager smartCard =
                (SmartCardManager) Device.getInstance().getDeviceInstance(Device.DEV_TYPE_SMARTCARD);
        // init returns the reader's slot count, 2 for this product id.
        System.out.println("smart-card reader slots: " + smartCard.init(context));
        // Powers the card in the default slot 0, the processor card.
        smartCard.powerOn();
        System.out.println("ATR: " + hex(smartCard.getATR()));
        System.out.println("protocol: T=" + smartCard.getProtocol());
        // CLA 00, INS B0, P1/P2 offset 0, Le 4: read four bytes from the start of the current
        // file.
        byte[] readBinary = {0x00, (byte) 0xB0, 0x00, 0x00, 0x04};
        System.out.println("READ BINARY " + hex(readBinary) + "-> " + hex(smartCard.sendAPDU(readBinary)));
        smartCard.deinit();

        HardwareInterface hw = new HardwareInterface(HWType.eUSB);
        // Init opens the device and claims its CCID interface; nothing can be read from the reader
        // before this.
        hw.Init((UsbManager) context.getSystemService(Context.USB_SERVICE), reader);
        // Slot 1 is where the SLE4442 was attached.
        Reader4442 sle4442 = new Reader4442(hw, 1);
        byte[] data = new byte[8];
        int[] len = new int[1];
        // Reads data.length (8) bytes from main-memory address 0 into data; len receives the
        // count.
        sle4442.SLE4442Cmd_ReadMainMemory((byte) 0, (byte) data.length, data, len);
        System.out.println("SLE4442 main memory from 0x00: " + hex(data));
        hw.Close();
    }

    /**
     * Formats each byte as two upper-case hex digits and a space, e.g. {0x3B, (byte) 0xFF} gives
     * "3B FF "; a negative byte prints as its unsigned value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X ", b));
        }
        return s.toString();
    }
}
