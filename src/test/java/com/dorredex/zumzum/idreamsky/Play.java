package com.dorredex.zumzum.idreamsky;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: `mvn -q test -Pplay -Dsteps=FILE` launches the game on a 320x480 device and performs
 * FILE's steps, one a line: key NAME, tap X Y, drag X1 Y1 X2 Y2, tilt X Y, size W H, wait MS,
 * challenge ID, shot NAME (to target/play/NAME.png). Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class Play {

	@Test
	public void play() throws Exception {
		String file = System.getProperty("steps", "");
		List<String> steps = file.isEmpty() ? List.of() : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		Device d = new Device();
		System.out.println("STEP: launch");
		d.launch();
		for (String line : steps) {
			String[] a = line.trim().split("\\s+");
			if (a[0].isEmpty() || a[0].startsWith("#"))
				continue;
			System.out.println("STEP: " + line.trim());
			if (d.top() == null) {
				System.out.println("  not done: the app has closed");
				continue;
			}
			try {
				switch (a[0]) {
				case "key":
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
					if (code == KeyEvent.KEYCODE_UNKNOWN)
						System.out.println("  not done: no key KEYCODE_" + a[1]);
					else
						d.key(code);
					break;
				case "tap":
					d.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
					break;
				case "drag":
					d.drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
					break;
				case "tilt":
					d.tilt(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
					break;
				case "size":
					d.size(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
					break;
				case "wait":
					d.pump(Long.parseLong(a[1]));
					break;
				case "challenge":
					d.challenge(a[1]);
					break;
				case "shot":
					d.shot(a[1]);
					System.out.println("  saved target/play/" + a[1] + ".png");
					break;
				default:
					System.out.println("  not done: unknown step " + a[0]);
				}
			} catch (RuntimeException e) {
				System.out.println("  not done: " + e);
			}
		}
		System.out.println("STEP: end (pause and destroy)");
		d.finish();
	}
}
