/*
 * Runs the app once and reports rather than checks: it launches through AppDriver, prints the
 * title and each joke of the first list, lets pictures arrive, then renders the decor view into a
 * PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.rensavan.joke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavan.joke.data.Joke;
import com.rensavan.joke.main.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Dtest=RunApp): starts the server replacement, launches the app
 * from StartActivity, prints what the first list shows and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		ActivityController<RootActivity> root = AppDriver.startApp(AppDriver.server());
		RootActivity activity = root.get();
		TextView title = (TextView) activity.findViewById(R.id.root_title_middle);
		System.out.println("RootActivity is showing; title: " + title.getText());
		ListView list = AppDriver.firstList(activity);
		// Only Joke items are printed; other adapter entries are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Joke) {
				Joke joke = (Joke) item;
				System.out.println("  " + joke.getTitle() + " | " + joke.getNick() + " | up " + joke.getNumUp()
						+ " down " + joke.getNumDown() + " comments " + joke.getNumComment());
			}
		}
		// A fixed 2 s of real time, with the looper run but its clock held, so downloaded pictures
		// can be posted into their rows before the shot.
		long pictures = System.currentTimeMillis() + 2000;
		AppDriver.waitFor("the pictures", () -> System.currentTimeMillis() > pictures);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "main.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screens/main.png");
	}
}
