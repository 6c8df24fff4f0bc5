/*
 * Launches the activity through ServiceHost and prints each row of its playlist list to standard
 * output. It asserts nothing, so it fails only if the launch or the view lookup throws.
 */
package id.quavaza.yayanjatnika;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in Robolectric, the Android host here: it launches Audio257227 and prints what
 * the screen shows. Run it as the README says; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws InterruptedException {
        final ListView list = new ServiceHost().launch().get().findViewById(R.id.playlist);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }
}
