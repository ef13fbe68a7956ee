package app.free.brightness;

import static org.junit.Assert.*;

import android.app.Application;
import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainUITest {
    @Test
    public void showsDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MainUI activity = Robolectric.buildActivity(MainUI.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof DashboardFragment);
    }
}
