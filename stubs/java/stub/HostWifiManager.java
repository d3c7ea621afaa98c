/**
 * STAND-IN host part: Robolectric's Wi-Fi manager, except that reconnect only asks the phone to
 * join the enabled network (Robolectric's joins it at once, in range or not, with any key);
 * Phone.associate answers as the phone would.
 */
package stub;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

	@Implementation
	@Override
	protected boolean reconnect() {
		return true;
	}
}
