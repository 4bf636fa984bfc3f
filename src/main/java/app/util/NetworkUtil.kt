package app.util

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtil
{
    // Returns "mobile", "wifi" or "other" for the first validated internet network, or null if none.
    @JvmStatic
    fun getActiveNetworkInfo(cm : ConnectivityManager) : String?
    {
        try {
            var rv : String? = null
            // Networks whose capabilities are unavailable are dropped; order follows allNetworks,
            // so with several validated networks the result is not necessarily the default one.
            var nc = cm.allNetworks
                .toList()
                .mapNotNull { cm.getNetworkCapabilities(it) } // Map Network instances to their NetworkCapabilities instances.
                .firstOrNull { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // Does network even support the internet?
                        && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) // Has the internet connectivity been validated?
                }

            if (nc != null)
			{
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    rv = "mobile"
				else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    rv = "wifi"
				else rv = "other"
            }
            return rv
        }
        catch (t : Throwable) { t.printStackTrace(); return null }
    }

}
