package com.cyroren.sdk.bookbox;

import android.serialport.api.SerialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Does the uni-app runtime's part for UniBookBoxAPI on the port given as -Dport (the lock board
 * stand-in's, see README), printing the JSON that each call hands to JavaScript. Surefire's plain
 * run leaves it out; -Dtest=BoardExample starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardExample {
    private final List<Object> replies = new ArrayList<>();
    private final UniJSCallback print = data -> {
        System.out.println("callback: " + data);
        replies.add(data);
    };

    /** Idles the main Looper, as the runtime's UI thread would, until count replies have come. */
    private void await(int count) {
        Board.idleUntil(() -> replies.size() >= count);
    }

    @Test
    public void run() {
        SerialManager.closeSerialPort();
        BookBoxAPI.getInstance().initSerial(System.getProperty("port"), 115200, true);
        UniBookBoxAPI module = new UniBookBoxAPI();

        System.out.println("openLock(3)");
        module.openLock(3, print);
        await(1);
        System.out.println("queryLockStatus(3)");
        module.queryLockStatus(3, print);
        await(2);
        System.out.println("queryLockStatus(4)");
        module.queryLockStatus(4, print);
        await(3);
        System.out.println("queryAllLockStatus()");
        module.queryAllLockStatus();
        await(3 + 16);
        System.out.println("openAllLock()");
        module.openAllLock();
        await(20);
        System.out.println("queryBoardInfo()");
        module.queryBoardInfo();
        await(21);
        System.out.println("getWifiMac()");
        module.getWifiMac(print);
        System.out.println("getVersion(): " + module.getVersion());
    }
}
