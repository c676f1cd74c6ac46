/*
 * Queues one compact JSON beacon for a photo action, holding the photo id, the event code and the
 * current time. Unlike BeaconTask, it does not flush, so the beacon goes out with the next flush.
 */
package kr.dratelio.analytics;

import com.googlecode.lantevel.photos.Photo;

class PhotoBeaconTask implements Runnable
{
	final InflikrAnalytics analytics;
	final Photo photo;
	final TrackerEvent event;
	
	PhotoBeaconTask(InflikrAnalytics analytics, Photo photo, TrackerEvent event)
	{
		this.analytics = analytics;
		this.photo = photo;
		this.event = event;
	}
	
	@Override
	public void run()
	{
		if (photo != null)
		{
			StringBuilder reg = new StringBuilder("{");
	  		reg.append("\"id\":\"" + photo.getId() + "\",");
	  		reg.append("\"ac\":\"" + event.getCode() + "\",");
	  		// The timestamp is written as a quoted string, unlike BeaconTask's numeric ts.
	  		reg.append("\"ts\":\"" + System.currentTimeMillis() + "\"");
	  		reg.append("}");
			
			synchronized (analytics.beacons)
			{
				String newBeacon = reg.toString();
				if (!newBeacon.equals(analytics.lastBeacon))
				{
					analytics.beacons.add(reg.toString());
					analytics.lastBeacon = newBeacon;
				}
			}
        }
	}
	
}
