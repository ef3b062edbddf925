/*
 * Declares connectivity queries built on Network handles: the active network with its capabilities
 * and link properties, every network with its NetworkInfo, and the active NetworkInfo. It also
 * covers callback registration, a connected flag, a ReflectionHelper and a NetworkSnapshot.
 */
package app.services.api;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.core.services.net.NetworkSnapshot;
import app.core.util.ReflectionHelper;

public interface NetworkApi {
    Network getActiveNetwork();

    NetworkCapabilities getNetworkCapabilities(Network activeNetwork);

    LinkProperties getLinkProperties(Network activeNetwork);

    Network[] getAllNetworks();

    NetworkInfo getNetworkInfo(Network network);

    void registerCallback(ConnectivityManager.NetworkCallback networkCallback);

    void unregisterCallback(ConnectivityManager.NetworkCallback networkCallback);

    ReflectionHelper getReflectionHelper();

    NetworkSnapshot getSnapshot();

    NetworkInfo getActiveNetworkInfo();

    boolean isConnected();

    @Deprecated
    int getNetworkType();
}
