/*
 * Covers the SDK calls that need no board: getInstance's default setup when its device won't open,
 * the built-in sample frames, the wlan0 MAC lookup and the version string.
 */
package com.cyroren.sdk.bookbox;

import android.serialport.api.SerialManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The SDK's calls that need no board. */
@RunWith(RobolectricTestRunner.class)
public class BookBoxApiTest {

    @Test
    public void getInstanceTakesTtyS2WithoutAFactoryCodeAndLivesOnWhenItWontOpen() throws Exception {
        // Clearing the private singleton by reflection and closing the shared port makes
        // getInstance build a fresh instance, as it would on first use.
        Field instance = BookBoxAPI.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SerialManager.closeSerialPort();
        assertNotNull(BookBoxAPI.getInstance());
        assertEquals("/dev/ttyS2", SerialManager.path);
        // The instance is expected to be returned even though setup failed, with the failure
        // logged under the BookBox tag.
        assertTrue(ShadowLog.getLogsForTag("BookBox").stream().anyMatch(l -> l.msg.startsWith("初始化实例失败")));
    }

    @Test
    public void testRunsItsSampleFramesThroughThePool() {
        BookBoxAPI.getInstance().test();
    }

    @Test
    public void getWifiMacGivesWlan0sAddressOrNull() throws Exception {
        NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
        byte[] hw = wlan0 == null ? null : wlan0.getHardwareAddress();
        StringBuilder mac = new StringBuilder();
        // The expected value is upper-case hex pairs joined by colons. It is null when wlan0 is
        // missing or has no hardware address.
        for (int i = 0; hw != null && i < hw.length; i++) {
            mac.append(String.format(i == 0 ? "%02X" : ":%02X", hw[i]));
        }
        String expected = mac.length() == 0 ? null : mac.toString();
        List<Object> replies = new ArrayList<>();
        new UniBookBoxAPI().getWifiMac(replies::add);
        // The callback's JSON mac field and the direct BookBoxAPI call must both give the same
        // value.
        assertEquals(expected, ((JSONObject) replies.get(0)).get("mac"));
        assertEquals(expected, BookBoxAPI.getInstance().getWifiMac());
    }

    @Test
    public void getVersion() {
        assertEquals("v1.7", new UniBookBoxAPI().getVersion());
    }
}
