package kr.dratelio.download;

/**
 * How closely an image must match a requested size.
 */
public enum ImageQuality {
	/** The requested size must be exactly that returned */
	Exact, 
	/** A greater size than that requested is acceptable */
	Greater, 
	/** A smaller image is acceptable */
	Lower
}
