/*
 * Holds the outcome of a device info fetch: either an error, or the request result with the
 * account that authenticated it.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.local.AccountVO;

final class DeviceInfoFetchResult {
    public RequestResult<DeviceInfo> requestResult;
    public Exception error;
    public AccountVO account;

}
