/*
 * The SDK's shared state: the game's app id, the SDK type that names its folder on the SD card,
 * and whether a pay is waiting for its confirmation.
 */
package com.zaltaro.sdk;

public class ZalrilinSDK {
	public static String appId = "";
	public static String sdkType = "zalrilin";
	public static boolean isOpenPay = false;
}
