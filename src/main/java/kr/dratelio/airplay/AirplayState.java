/*
 * Discovery states: NoWifi marks a missing Wi-Fi link, and Off makes every operation skip its
 * work.
 */
package kr.dratelio.airplay;

public enum AirplayState {
	Off, Active, Limited, NoWifi
}
