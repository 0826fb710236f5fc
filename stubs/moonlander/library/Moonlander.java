/* Stand-in for the Moonlander library (GNU Rocket sync for Processing), which no registry serves:
 * it plays the soundtrack and the tracks of syncdata.rocket, the file that the GNU Rocket editor saves,
 * and does not connect to an editor. */
package moonlander.library;

import java.io.BufferedInputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {

	PApplet applet;
	String soundtrack;
	int bpm;
	int rows_per_beat;

	HashMap<String, XML[]> tracks = new HashMap<String, XML[]>();
	Clip clip;
	long start_nanos;
	double time;

	public static Moonlander initWithSoundtrack(PApplet applet, String soundtrack, int bpm, int rowsPerBeat) {
		Moonlander moonlander = new Moonlander();
		moonlander.applet = applet;
		moonlander.soundtrack = soundtrack;
		moonlander.bpm = bpm;
		moonlander.rows_per_beat = rowsPerBeat;
		return moonlander;
	}

	public void start() {
		for (XML track : applet.loadXML("syncdata.rocket").getChild("tracks").getChildren("track")) {
			tracks.put(track.getString("name"), track.getChildren("key"));
		}
		try {
			clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(applet.createInput(soundtrack))));
			clip.start();
		} catch (Exception e) {
			clip = null;
			PApplet.println("Moonlander: no sound output (" + e + "), a clock keeps the time");
		}
		start_nanos = System.nanoTime();
	}

	public void update() {
		time = clip != null ? clip.getMicrosecondPosition() / 1e6 : (System.nanoTime() - start_nanos) / 1e9;
	}

	public double getCurrentTime() {
		return time;
	}

	public double getCurrentRow() {
		return time * bpm / 60.0 * rows_per_beat;
	}

	public double getValue(String name) {
		XML[] keys = tracks.get(name);
		if (keys == null || keys.length == 0) {
			return 0;
		}
		double row = getCurrentRow();
		int i = 0;
		while (i + 1 < keys.length && keys[i + 1].getInt("row") <= row) {
			i++;
		}
		double value = keys[i].getDouble("value");
		if (i + 1 == keys.length || row < keys[i].getInt("row")) {
			return value;
		}
		double t = (row - keys[i].getInt("row")) / (keys[i + 1].getInt("row") - keys[i].getInt("row"));
		int interpolation = keys[i].getInt("interpolation");
		if (interpolation == 0) {
			t = 0;
		} else if (interpolation == 2) {
			t = t * t * (3 - 2 * t);
		} else if (interpolation == 3) {
			t = t * t;
		}
		return value + (keys[i + 1].getDouble("value") - value) * t;
	}

	public int getIntValue(String name) {
		return (int) getValue(name);
	}
}
