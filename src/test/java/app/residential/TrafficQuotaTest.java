/*
 * Checks how TrafficQuota reads a user-info header of semicolon-separated key=value fields. Used
 * is upload plus download and remaining is total minus used; a malformed header leaves the amounts
 * at -1.
 */
package app.residential;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficQuotaTest {
    @Test
    public void userInfoHeaderGivesUsedTotalAndLimit() {
        // 1073741824 + 536870912 = 1610612736 bytes used, and 5368709120 − 1610612736 = 3758096384
        // left. Divided by 1073741824, used and total format as 1.5 and 5 with one shared unit.
        TrafficQuota quota = TrafficQuota.parseUserInfo("upload=1073741824; download=536870912; total=5368709120; expire=0", new ArrayList<>());
        assertEquals(2, quota.status);
        assertEquals(1610612736L, quota.used);
        assertEquals(3758096384L, quota.remaining());
        assertEquals("1.5 5 GB", String.join(" ", quota.formatAmounts()));

        // Upload 6 plus download 4 reaches the total of 10, which gives status 3 instead of 2.
        assertEquals(3, TrafficQuota.parseUserInfo("upload=6; download=4; total=10", new ArrayList<>()).status);
    }

    @Test
    public void malformedUserInfoKeepsQuotaUnknown() {
        // A repeated key, a missing field or a non-digit value leaves the quota unknown.
        assertEquals(-1, TrafficQuota.parseUserInfo("upload=1; upload=2; download=3; total=9", new ArrayList<>()).total);
        assertEquals(-1, TrafficQuota.parseUserInfo("upload=1; total=9", new ArrayList<>()).total);
        assertEquals(-1, TrafficQuota.parseUserInfo("upload=1; download=x; total=9", new ArrayList<>()).remaining());
        // A null header formats the used amount as a dash.
        assertEquals("—", TrafficQuota.parseUserInfo(null, new ArrayList<>()).formatUsed());
    }
}
