/*
 * Declares the telephony queries the app reads: the serving cell and full cell lists, operator and
 * SIM identity, network and data types with readable names, and roaming. It also covers SIM, call,
 * data and service state, phone numbers, and device and subscriber identifiers. Beyond queries, it
 * covers listener registration, cell refresh requests, network selection by an MCC/MNC string and
 * a service-state snapshot. Several members carry @TargetApi marks giving the platform level they
 * need.
 */
package app.services.api;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import app.core.cell.CellInfo2;
import app.telephony.qos.ServiceStateSnapshot;

import java.util.List;

public interface TelephonyApi {
    CellInfo2 getCellInfo();

    boolean isRoaming();

    String getNetworkOperator();

    String getNetworkOperatorName();

    String getNetworkCountry();

    String getOperatorForSlot(int slot);

    int getPhoneType();

    boolean hasCarrierPrivileges();

    String getSimOperator();

    String getSimCountryIso();

    int getDataNetworkType();

    int getNetworkType();

    String getNetworkTypeName(int type);

    String getLine1Number();

    String getVoiceMailNumber();

    int getSimState();

    String describeState(int state);

    String getDeviceId();

    String getSubscriberId();

    int getServiceState();

    void listen(PhoneStateListener phoneStateListener, int listenFlags);

    String getDataActivity();

    int getCallState();

    int getDataState();

    void requestCellUpdate();

    ServiceStateSnapshot getServiceStateSnapshot();

    @TargetApi(28)
    CharSequence getCarrierName();

    /**
     * Returns another TelephonyApi bound to the given subscription id, so the same queries can be
     * run for one SIM.
     */
    @TargetApi(24)
    TelephonyApi forSubscription(int subscriptionId);

    void setNetworkSelection(String mccMnc);

    List<CellInfo> getAllCellInfo();

    @TargetApi(17)
    List<CellInfo> getAllCellInfoList();

    @TargetApi(22)
    boolean hasIccCard();

    @TargetApi(26)
    boolean isDataEnabled();

    /**
     * A boxed Boolean, unlike isRoaming, so it can also return null.
     */
    Boolean isNetworkRoaming();

    String getImei();
}
