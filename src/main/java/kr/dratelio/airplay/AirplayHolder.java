/*
 * Holds the single discovery instance, created on first access to this class.
 */
package kr.dratelio.airplay;

class AirplayHolder {
	static BonjourDiscovery instance = new BonjourDiscovery();
}
