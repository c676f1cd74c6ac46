/*
 * Fetches Flickr info for the user id in the owner's params[1] and appends it to the shared list.
 * Flickr errors are only logged, JSON and IO errors are reported, and nothing is added on failure.
 */
package kr.dratelio.load;

import com.googlecode.lantevel.FlickrException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;

class PersonInfoLoader implements Runnable {
    final PhotoListTask owner;
    final List people;
    final CountDownLatch latch;

    PersonInfoLoader(PhotoListTask task, List results, CountDownLatch doneSignal) {
        owner = task;
        people = results;
        latch = doneSignal;
    }

    public void run() {
        try {
            people.add(InflikrApp.getFlickr().getPeopleInterface().getInfo(owner.params[1]));
        } catch (FlickrException e) {
            AppLogger.logDebug("InflikrLoadPhotoListTask", "Flick error : " + e);
        } catch (JSONException e) {
            InflikrApp.reportError(e);
        } catch (IOException e) {
            InflikrApp.reportError(e);
        } finally {
            // Counting down in finally releases a waiting thread on success and on any failure,
            // including unchecked ones.
            latch.countDown();
        }
    }

}
