/*
 * Takes a snapshot of whether Wi-Fi, mobile and WiMAX networks are connected, and answers later
 * queries from the stored flags. checkNetwork runs only from the constructor, so a change in
 * connectivity after construction is seen only by a new instance.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PreventionConnectivityManager {
	
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	
	private boolean isWifiConn = false;
	private boolean isMobileConn = false;
	private boolean isWibroConn = false;
	
	private boolean isConnected = false;
	
	public PreventionConnectivityManager(Context context) {
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		checkNetwork();
	}
	
	
    /**
     * Each network type is queried in turn, and the networkInfo field is reused for each. A null
     * NetworkInfo, meaning that type is absent on the device, leaves its flag false. WiMAX counts
     * only when the active network is WiMAX itself.
     */
    private void checkNetwork(){
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo!=null) {
            this.isWifiConn = networkInfo.isConnected();
        }
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(networkInfo!=null) {
            this.isMobileConn = networkInfo.isConnected();
        }
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if(networkInfo!=null && connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIMAX) {//and network is active
            this.isWibroConn = networkInfo.isConnected();
        }
    }

    /**
     * Returns true when any one of the three snapshot flags is set. The isConnected field is
     * recomputed on every call rather than cached.
     */
    public boolean isConnected() {
    	
    	if (this.isWifiConn || this.isMobileConn) {
    		isConnected = true;
    	} else if (this.isWibroConn) {
    		isConnected = true;
    	} else {
    		isConnected = false;
    	}
    	
    	return isConnected;
    }
	
	public boolean isWifiConnected() {
		return isWifiConn;
	}
	
	public boolean isMobileConnected() {
		return isMobileConn;
	}
	
	public boolean isWibroConnected() {
		return isWibroConn;
	}
}
