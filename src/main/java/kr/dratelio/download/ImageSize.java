package kr.dratelio.download;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.util.BuddyIconable;

import java.text.DecimalFormat;
import java.util.Random;

import kr.dratelio.storage.DeviceManager;

/**
 * The various image sizes available for photos on Flickr
 */
public enum ImageSize {
	/**
	 * Width and height are the logical dimensions of each size. Original is 0 by 0. The suffix is
	 * appended after the secret when the url is built.
	 */
	SmallSquare("_s", 75, 75), 
	LargeSquare("_q", 150, 150), 
	Thumbnail("_t", 100, 67), 
	Small("_m", 240, 160),
	Small2("_n", 320, 213),
	Medium("", 500, 333),
	Medium2("_z", 640, 426),
	Medium3("_c", 800,  532),
	Large("_b", 1024, 683),
	Large2("_h", 1600, 1065),
	Large3("_k", 2048, 1363),
	Original("_o", 0,0);
	
	private String urlSuffix;
	private int width, height;

	/**
	 * Creates a new value
	 * @param urlSuffix The suffix required by Flickr to construct the photo's url
	 * @param width The logical width of this type of image. 
	 * @param height The logical height of this type of image
	 */
	private ImageSize(String urlSuffix, int width, int height) {
		this.urlSuffix = urlSuffix;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * The logical display height for an image of this size
	 */
	public int height() {
		return height; 
	}
	
	/**
	 * Builds the buddy icon url of the user; LargeSquare asks for the large variant.
	 * Users without an icon server get a random default icon.
	 * @param user The user whose buddy icon url is built
	 */
	String buddyIconUrl(User user) {
		if (user.getIconServer() != 0 && user.getIconFarm() != 0) {			
			if (this == ImageSize.LargeSquare)
				return "http://farm" + user.getIconFarm() + ".staticflickr.com/" + user.getIconServer() + "/buddyicons/" 
		 			+ user.getId() + "_r.jpg";
			else
				return "http://farm" + user.getIconFarm() + ".staticflickr.com/" + user.getIconServer() + "/buddyicons/" 
					+ user.getId() + ".jpg";
		} else {
			if (this == ImageSize.LargeSquare) {				
				// randomIconNumber(0, 11) returns 0 to 11, padded to two digits, so 7 becomes
				// "buddyicon07".
				return "http://l.yimg.com/g/images/buddyicon" + new DecimalFormat("00").format(randomIconNumber(0, 11)) + "_r.png";
			} else {				
				return "http://l.yimg.com/g/images/buddyicon" + new DecimalFormat("00").format(randomIconNumber(0, 11)) + ".png";
			}
		}
	}
	
	/**
	 * Returns a value from min to max inclusive: for (0, 11) this is nextInt(12) + 0. A new Random
	 * is made on every call.
	 */
	int randomIconNumber(int min, int max) {
	    return (new Random()).nextInt((max - min) + 1) + min;
	}
	
	/**
	 * Builds the url of the photo's image in this size
	 * @param photo The photo to build the url for.
	 */
	String photoUrl(Photo photo) {
		// This is an identity comparison with DeviceManager.deviceUser, not equals().
		if (photo.getOwner() == DeviceManager.deviceUser)
			// Photos of the device user keep their url in the server field
			return photo.getServer();
		
		if (this == Large2 && photo.getUrlh() != null && photo.getUrlh().startsWith("http://farm")) {
			// Use the photo's "h" url when it is known
			return photo.getUrlh();
		}
		
		if (this == Large3 && photo.getUrlk() != null && photo.getUrlk().startsWith("http://farm")) {
			// Use the photo's "k" url when it is known
			return photo.getUrlk();
		}
				
		// Original uses the original secret and original format instead of the secret and ".jpg".
		if (this == Original)
			return "http://farm" + photo.getFarm() + ".staticflickr.com/" + photo.getServer() + "/" + photo.getId() + "_" + photo.getOriginalSecret() + urlSuffix + "." + photo.getOriginalFormat();
		
		// Medium has an empty suffix, which gives "<id>_<secret>.jpg".
		return "http://farm" + photo.getFarm() + ".staticflickr.com/" + photo.getServer() + "/" + photo.getId() + "_" + photo.getSecret() + urlSuffix + ".jpg";
	}
			
	String iconUrl(BuddyIconable item) {		
		return item.getBuddyIconUrl();
	}

}
