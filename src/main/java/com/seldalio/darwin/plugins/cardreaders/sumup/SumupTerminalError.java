/*
 * Lists the error kinds the plugin reports to JavaScript, each with a Gson serialized name and a
 * fixed integer code. SumupTerminal picks constants directly or through getErrorReaderStatus and
 * passes them to Gson for the plugin result.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.annotations.SerializedName;

public enum SumupTerminalError {

    @SerializedName("")
    SUCCEEDED(0),

    @SerializedName("NoBluetoothDeviceError")
    NO_BLUETOOTH_DEVICE(11),

    @SerializedName("NoBluetoothConnectionError")
    NO_BLUETOOTH_CONNECTION(12),

    @SerializedName("TransactionTimeoutError")
    TRANSACTION_TIMEOUT(13),

    @SerializedName("TransactionCancelledError")
    TRANSACTION_CANCELLED(14),

    @SerializedName("CardDeclinedError")
    CARD_DECLINED(15),

    @SerializedName("AmountTooLowError")
    AMOUNT_TOO_LOW(16),

    @SerializedName("GatewayError")
    GATEWAY_ERROR(17),

    @SerializedName("InternalError")
    INTERNAL_ERROR(18),

    @SerializedName("RawError")
    RAW_ERROR(19),

    @SerializedName("NetworkError")
    NETWORK_ERROR(20),

    @SerializedName("NoLocationError")
    NO_LOCATION_ERROR(21),

    @SerializedName("NoBluetoothError")
    NO_BLUETOOTH(22),

    @SerializedName("TransactionFailedError")
    TRANSACTION_FAILED(23),

    @SerializedName("LocationRequiredError")
    GEOLOCATION_REQUIRED(24),

    @SerializedName("InvalidParametersError")
    INVALID_PARAMETER(25),

    @SerializedName("InvalidTokenError")
    INVALID_TOKEN(26),

    @SerializedName("PermissionDeniedError")
    PERMISSION_DENIED(27),

    @SerializedName("NotLoggedInError")
    NOT_LOGGED_IN(28),

    @SerializedName("InvalidApiKeyError")
    INVALID_API_KEY(29);

    /**
     * Codes run from 11 to 29 in declaration order, with 0 for SUCCEEDED. They are separate from
     * the raw SDK codes given to getErrorReaderStatus, so a raw 6 maps to NETWORK_ERROR, whose
     * value is 20.
     */
    private final int value;

    public int getValue() {
        return value;
    }

    SumupTerminalError(int value) {
        this.value = value;
    }
}
