/*
 * A single static RecordedSketch is started once in play(), and every test reads the frames it
 * collected, so all tests depend on play having finished first and on that list never being
 * cleared. Its draw override appends one sampled frame per drawn frame, and exitActual releases
 * the latch that play waits on for up to 150 seconds. framesOf filters the frames by scene id,
 * while countColour and assertCubesDrawn compare the sampled pixels against opaque colours built
 * by rgb. The last test builds its own gthon2017 without running it, so it can call untz directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;

/* One run of the demo through the shipped syncdata.rocket; each test checks its job in what the run drew. */
public class gthon2017Test {

	static RecordedSketch sketch = new RecordedSketch();

	/* Records, after each frame, the scene id, the intro title and every 8th pixel of every 8th row. */
	static class RecordedSketch extends gthon2017 {
		List<int[]> frames = new ArrayList<int[]>();
		CountDownLatch ended = new CountDownLatch(1);

		public void draw() {
			super.draw();
			loadPixels();
			// The frame layout is scene at index 0, intro_text at 1, then the samples row by row;
			// a 640x360 window gives 2 + 80*45 = 3602 entries, and any pixels past the last full
			// multiple of 8 are not sampled.
			int[] frame = new int[2 + (width / 8) * (height / 8)];
			// getIntValue truncates the track value toward zero, so interpolated values between
			// keys count as the lower whole id.
			frame[0] = moonlander.getIntValue("scene");
			frame[1] = moonlander.getIntValue("intro_text");
			for (int y = 0, i = 2; y < height / 8; y++) {
				for (int x = 0; x < width / 8; x++, i++) {
					frame[i] = pixels[y * 8 * width + x * 8];
				}
			}
			frames.add(frame);
		}

		/**
		 * This replaces PApplet's exitActual, which would otherwise end the process, so the test
		 * JVM stays alive and only the latch is released.
		 */
		public void exitActual() {
			ended.countDown();
		}
	}

	@BeforeAll
	static void play() throws InterruptedException {
		PApplet.runSketch(new String[] { "gthon2017" }, sketch);
		assertTrue(sketch.ended.await(150, TimeUnit.SECONDS), "the demo did not end at scene 666");
	}

	static List<int[]> framesOf(int scene) {
		List<int[]> found = new ArrayList<int[]>();
		for (int[] frame : sketch.frames) {
			if (frame[0] == scene) {
				found.add(frame);
			}
		}
		// Failing here makes every test that asks for a scene fail by name if the timeline skipped
		// it.
		assertFalse(found.isEmpty(), "scene " + scene + " was never drawn");
		return found;
	}

	static int countColour(List<int[]> frames, int colour) {
		int count = 0;
		for (int[] frame : frames) {
			for (int i = 2; i < frame.length; i++) {
				if (frame[i] == colour) {
					count++;
				}
			}
		}
		return count;
	}

	/* Each scene shows more than its background, and the picture moves. */
	static void assertCubesDrawn(int background, int... scenes) {
		for (int scene : scenes) {
			List<int[]> frames = framesOf(scene);
			// This is the total number of samples over all frames of the scene; a background count
			// below it means at least one sample showed something else.
			int samples = frames.size() * (frames.get(0).length - 2);
			assertTrue(countColour(frames, background) < samples, "scene " + scene + " shows no cubes");
			int moved = 0;
			for (int i = 1; i < frames.size(); i++) {
				// This counts consecutive frame pairs that differ anywhere, including the scene
				// and title slots.
				moved += Arrays.equals(frames.get(i), frames.get(i - 1)) ? 0 : 1;
			}
			// With integer division, 40 frames need at least 21 changed pairs.
			assertTrue(moved > frames.size() / 2, "scene " + scene + " stands still");
		}
	}

	static int rgb(int colour) {
		// Processing pixels are ARGB, so the alpha byte is forced to fully opaque to match.
		return 0xFF000000 | colour;
	}

	@Test
	void startLoadsEveryFileAndDraws() {
		for (PImage image : new PImage[] { sketch.floor_texture, sketch.intro_header, sketch.intro_createdby, sketch.intro_wno,
				sketch.intro_qazhax, sketch.intro_locketeerian, sketch.intro_music, sketch.fake_scene }) {
			assertTrue(image != null && image.width > 0);
		}
		assertNotNull(sketch.shader);
		assertTrue(sketch.frames.size() > 30);
	}

	@Test
	void timelinePlaysTheScenesInOrderAndEndsAt666() {
		List<Integer> order = new ArrayList<Integer>();
		for (int[] frame : sketch.frames) {
			// Only changes of scene are recorded, so a scene that came back later would appear
			// twice and fail the order check.
			if (order.isEmpty() || order.get(order.size() - 1) != frame[0]) {
				order.add(frame[0]);
			}
		}
		assertEquals(List.of(7, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 13, 14, 12, 999, 666), order);
		List<int[]> black = framesOf(999);
		// Every sample of every scene-999 frame must be exactly 0x080808.
		assertEquals(black.size() * (black.get(0).length - 2), countColour(black, rgb(0x080808)));
	}

	@Test
	void introShowsEachTitle() {
		int[] titles = { 0xC03030, 0x30C030, 0x3030C0, 0xC0C030, 0xC030C0, 0x30C0C0 };
		for (int text = 1; text <= 6; text++) {
			boolean shown = false;
			for (int[] frame : framesOf(7)) {
				if (frame[1] == text) {
					// Row height/16 is the middle of the height/8 sampled rows and column width/16
					// the middle column; at 640x360 this gives 2 + 22*80 + 40 = 1802.
					int centre = 2 + (sketch.height / 16) * (sketch.width / 8) + sketch.width / 16;
					assertEquals(rgb(titles[text - 1]), frame[centre], "intro_text " + text);
					shown = true;
				}
			}
			assertTrue(shown, "intro_text " + text + " was never shown");
		}
	}

	@Test
	void cubeClustersAreDrawn() {
		assertCubesDrawn(rgb(0x202020), 1, 11, 13);
		assertCubesDrawn(rgb(0x000000), 2);
	}

	@Test
	void movingCubeGridsAreDrawn() {
		assertCubesDrawn(rgb(0x101010), 3, 9);
	}

	@Test
	void spinningCubeGridsAreDrawn() {
		assertCubesDrawn(rgb(0x101010), 4, 5, 6, 8, 10);
	}

	@Test
	void shaderDrawsMovingWaves() {
		List<int[]> frames = framesOf(12);
		// The first frame of scene 12 must hold more than two distinct sampled colours.
		assertTrue(Arrays.stream(frames.get(0), 2, frames.get(0).length).distinct().count() > 2);
		assertFalse(Arrays.equals(frames.get(0), frames.get(frames.size() - 1)));
	}

	@Test
	void gradientRunsFromTopToBottomColour() {
		for (int[] frame : framesOf(14)) {
			// Index 3 + width/8 is sampled row 1, column 1, and the last index is the bottom-right
			// sample.
			assertEquals(rgb(0x640099), frame[3 + sketch.width / 8]);
			assertEquals(rgb(0xC81427), frame[frame.length - 1]);
		}
	}

	@Test
	void untzResetAimsAUnitShakeThatDiesAway() {
		gthon2017 demo = new gthon2017();
		// Starting from a nonzero counter makes untzReset's zeroing observable.
		demo.untzCounter = 50;
		demo.untzReset();
		assertEquals(0, demo.untzCounter);
		// The three maxima must form a unit-length vector, within 1e-5.
		assertEquals(1.0, Math.sqrt(demo.untz_xMax * demo.untz_xMax + demo.untz_yMax * demo.untz_yMax + demo.untz_zMax * demo.untz_zMax), 1e-5);

		float largest = 0;
		for (int i = 0; i < 10; i++) {
			demo.untz(1, 2, 3, 10, 100);
			largest = Math.max(largest, PApplet.dist(1, 2, 3, demo.untz_x, demo.untz_y, demo.untz_z));
		}
		// Within the first ten calls the point must move more than 50 away from (1, 2, 3).
		assertTrue(largest > 50);
		for (int i = 0; i < 100; i++) {
			demo.untz(1, 2, 3, 10, 100);
		}
		// After 110 calls it must be back within 0.01 of that point.
		assertTrue(PApplet.dist(1, 2, 3, demo.untz_x, demo.untz_y, demo.untz_z) < 0.01);
	}
}
