// The app's host for a run here, where Android is Robolectric: it starts the stub server on
// 127.0.0.1, points the app's settings at it, gives the device a location fix, launches the
// manifest's launcher and lets time pass on Robolectric's clock, printing each screen the app
// reaches with its visible texts. Run: mvn -q test -Dtest=LinHost
package lin.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinHost {

	@Test
	public void run() throws Exception {
		LinStubServer server = LinStubServer.start(0);
		System.setProperty("lin.service.url", server.url());
		System.setProperty("lin.weibo.url", server.url());
		System.setProperty("lin.qiniu.url", "127.0.0.1:" + server.port());
		System.setProperty("lin.media.url", server.url() + "/");
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			StringBuilder texts = new StringBuilder();
			collectTexts(screen.getWindow().getDecorView(), texts);
			System.out.println("== " + screen.getClass().getSimpleName() + texts);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			intent = shadowOf(app).getNextStartedActivity();
		}
		server.stop();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
