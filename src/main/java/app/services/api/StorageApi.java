/*
 * Declares querying StorageStats for a storage volume UUID and a uid, marked for API 26.
 */
package app.services.api;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;

import java.util.UUID;

public interface StorageApi {
    @TargetApi(26)
    StorageStats queryStorageStats(UUID storageUuid, int uid);
}
