/*
 * A three-valued lightbox setting: No, LighboxOnly or Always.
 */
package kr.dratelio;

public enum LightboxPolicy
{
	No,
	LighboxOnly,
	Always;
}
