/*
 * A full-screen Processing sketch that plays a soundtrack through Moonlander and, on each frame,
 * reads the "scene" track to choose one drawing routine. Every scene receives the playback time in
 * seconds, shifted by song_offset_seconds, and the row position converted to beats; many of them
 * animate from the fractional part of beats, so their motion repeats once per beat. The scenes
 * draw grids or clusters of lit boxes, a colour gradient, intro title images shaken by a decaying
 * oscillation, or a full-screen quad run through a GLSL shader. setup has to run before draw
 * because it creates moonlander, the images, the shader and the shake state that draw reads.
 */
import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PShader;

public class gthon2017 extends PApplet {

	/* timeline : time storage and audio control */
	Moonlander moonlander;
	PShader shader;

	/**
	 * Both values go to Moonlander, and rows_per_beat also turns rows into beats in draw: at 4
	 * rows per beat, row 10 is beat 2.5.
	 */
	final int bpm = 140;
	final int rows_per_beat = 4;
	/**
	 * Only the seconds value passed to scenes is shifted; beats come from rows and are not
	 * affected.
	 */
	final float song_offset_seconds = -0.117f;

	/*___________________
	/ Graphical assets
	/__________________*/
	PImage floor_texture;
	PImage intro_header;
	PImage intro_createdby;
	PImage intro_wno;
	PImage intro_qazhax;
	PImage intro_locketeerian;
	PImage intro_music;
	PImage fake_scene;

	public void settings() {
		// P3D provides the depth buffer, z translations, box, lights and shader support that the
		// scenes rely on.
		fullScreen(P3D);

	}

	public void setup() {
		moonlander = Moonlander.initWithSoundtrack(this, "Gunnar_Olsen-Dub_Zap_fadeout.wav", bpm, rows_per_beat);
		
	  	noCursor();

	  	/* === Load assets === */
	  	floor_texture = loadImage("floor.png");
	  	intro_header  = loadImage("title_header.png");
	  	intro_createdby  = loadImage("title_createdby.png");
	  	intro_wno  = loadImage("title_wno.png");
	  	intro_qazhax  = loadImage("title_qazhax.png");
	  	intro_locketeerian  = loadImage("title_locketeerian.png");
	  	intro_music  = loadImage("title_music.png");
	  	fake_scene = loadImage("fakeshadertex.png");

		frameRate(60);
		shader = loadShader("waves.glsl", "wavevert.glsl");
		// Set once, because width and height are fixed by fullScreen.
		shader.set("iResolution", width, height);

		// Replaces the random field initial values with a unit-length shake direction and zeroes
		// the counter.
		untzReset();

		
	  	// Started last, so the time spent loading images and the shader does not pass while the
	  	// song plays.
	  	moonlander.start();
	}

	public void draw() {
		// Called before any time, row or track read, so every value in this frame comes from the
		// same playback position.
		moonlander.update();

		float time = (float)moonlander.getCurrentTime() + song_offset_seconds;
		// The row is cast to float before dividing, so the fraction within the beat is kept.
		float beats = (float)moonlander.getCurrentRow() / rows_per_beat;

		// Scene ids come from the "scene" track. An id with no branch, such as 0, draws nothing
		// and leaves the previous frame on screen.
		int scene = moonlander.getIntValue("scene");

		if (scene == 1) {
			drawCubeScene(time, beats);
		} else if (scene == 2) {
			drawCubeScene2(time, beats);
		} else if (scene == 3) {
			drawCubeMoveScene1(time, beats);
		} else if (scene == 4) {
			drawCubeSpinScene3(time, beats);
		} else if (scene == 5) {
			drawCubeSpinScene1(time, beats);
		} else if (scene == 6) {
			drawCubeSpinScene2(time, beats);
		} else if (scene == 7) {
			drawIntroScene(time, beats);
		} else if (scene == 8) {
			drawCubeSpinScene4(time, beats);
		} else if (scene == 9) {
			drawCubeMoveScene2(time, beats);
		} else if (scene == 10) {
			drawCubeSpinScene5(time, beats);
		} else if (scene == 11) {
			drawCubeScene4(time, beats);
		} else if (scene == 12) {
			drawShaderScene(time, beats);
		} else if (scene == 13) {
			drawCubeScene3(time, beats);
		} else if (scene == 14) {
			drawGradientScene(time, beats);
		} else if (scene == 999) {
			drawBlackScene(time, beats);
		} else if (scene == 666) {
			exit();
		}

	}

	public void drawBlackScene(float time, float beats) {
		background(8);
	}

	public void drawCubeMoveScene1(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		int boxes = 11;
		// With a width of 1920, 1920 / 13.75 truncates to 139, so space is 278, twice the box
		// size.
		int boxSize = (int)(width / (boxes * 1.25f));
		// Each loop steps by space before drawing, so the indices 1..11 land at -5..5 spacings
		// around the centre when offset by 6.
		float off = (boxes + 1.0f) / 2.0f;
		float space = (boxSize + boxSize);

		pushMatrix();

		translate(width / 2, height / 2, 0.0f);

		// After a whole beat the grid has moved one full spacing diagonally, so the snap back at
		// the next beat puts each inner box where its neighbour was.
		translate(space * (beats % 1.f), space * (beats % 1.f), 0.0f);
		translate(-space * off, -space * off, -space * boxes);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			// pushMatrix and popMatrix undo each inner loop's accumulated steps, so the next row
			// or column starts from its own origin.
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					// The sum is at most 30 out of 33, so the far corner stops short of the light
					// colour.
					int fill_color = lerpColor(cubes_color_blue1, cubes_color_blue2, (i + j + k) / (boxes * 3.0f));
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	public void drawCubeMoveScene2(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		int boxes = 9;
		int boxSize = (int)(width / (boxes * 1.25f));
		float off = (boxes + 1.0f) / 2.0f;
		float space = (boxSize + boxSize / 4.0f) + 20;
		// Completes a full orbit every 16 beats.
		float orbit_angle = (beats / 8) * PI;
		pushMatrix();

		translate(width / 2, height / 2, 0.0f);

		float direction = (float)moonlander.getValue("direction");
		// The "direction" track scales the push along z within each beat: 1 moves forward one
		// spacing per beat, -1 moves back, and 0 holds at one spacing.
		translate(cos(orbit_angle) * space * 0.6f, sin(orbit_angle) * space * 0.6f, space + (direction * space) * (beats % 1.f));
		translate(-space * off, -space * off, -space * off);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					// Only k varies the colour, so the shade changes with depth alone: k = 8 gives
					// 24/27.
					int fill_color = lerpColor(cubes_color_blue1, cubes_color_blue2, (k * 3) / (boxes * 3.0f));
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	public void drawCubeSpinScene4(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		int boxes = 10;
		int boxSize = (int)(width / (boxes * 2.5f));
		float off = (boxes + 1.0f) / 2.0f;
		float space = (boxSize + boxSize / 2);

		pushMatrix();

		translate(width / 2, height / 2, 0.0f);
		rotateY(beats);

		translate(-space * off, -space * off, -space * off);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			// Because these rotations sit outside the matching pushMatrix, they build up along
			// each axis: row n is turned n times beats/4, which twists the lattice more towards
			// its far side.
			rotateY(beats / 4.0f);
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				rotateX(beats / 8.0f);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					rotateZ(beats / 16.0f);
					int fill_color = lerpColor(cubes_color_blue1, cubes_color_blue2, (k * 3) / (boxes * 3.0f));
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	public void drawCubeSpinScene5(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		int boxes = 10;
		int boxSize = (int)(width / (boxes * 3.0f));
		float off = (boxes + 1.0f) / 2.0f;
		// Spacing widens from 1.5 to 2 box sizes over each beat and then snaps back.
		float space = (boxSize + boxSize / 2.0f) + (boxSize/2.0f) * (beats % 1.f);

		pushMatrix();

		translate(width / 2, height / 2, 0.0f);
		rotateY(beats);

		translate(-space * off, -space * off, -space * off);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			rotateY(beats / 4.0f);
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				rotateX(beats / 8.0f);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					rotateY(beats / 16.0f);
					int fill_color = lerpColor(cubes_color_blue1, cubes_color_blue2, (k * 3) / (boxes * 3.0f));
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	public void drawCubeSpinScene3(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		// boxes cycles 1..10 per beat
		int boxes = ((floor(beats) % 10) + 1);
		// Integer division: at a width of 1920, one box is 480 pixels wide and ten boxes are 48
		// pixels each.
		int boxSize = width / (boxes * 4);
		float off = (boxes + 1.0f) / 2.0f;
		// The gap grows from one box size to 1.8 box sizes within each beat.
		float space = boxSize + (boxSize / 1.25f) * (beats % 1.f);

		pushMatrix();

		translate(width / 2, height / 2, 0.0f);
		// One full turn every 8 beats.
		rotateY((beats * PI) / 4.0f);

		translate(-space * off, -space * off, -space * off);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					int fill_color = cubes_color_blue2;
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	public void drawCubeSpinScene1(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		int boxes = 3;
		int boxSize = 100;
		float space = 110.0f;

		pushMatrix();

		translate(width / 2, height / 2, 0.0f);

		// Offsetting by two spacings puts the three steps at -1, 0 and 1 spacing, centring the
		// 3x3x3 block.
		translate(-space * 2, -space * 2, -space * 2);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				// Applied before pushMatrix and kept until the row's popMatrix, so later columns
				// in a row are turned further and swing around the earlier ones.
				rotateY(beats);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					int fill_color = cubes_color_blue2;
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	public void drawCubeSpinScene2(float time, float beats) {
		background(16, 16, 16);
		noStroke();
		lights();

		int boxes = 3;
		int boxSize = 100;
		float space = 110.0f;

		pushMatrix();

		translate(width / 2, height / 2, 0.0f);

		translate(-space * 2, -space * 2, -space * 2);
		for(int i = 0; i < boxes; i++) {
			translate(0, space, 0);
			pushMatrix();
			for(int j = 0; j < boxes; j++) {
				translate(space, 0, 0);
				pushMatrix();
				for(int k = 0; k < boxes; k++) {
					translate(0, 0, space);
					// Accumulates along each depth column, so the three cubes in a column curl
					// away from one another.
					rotateY(beats);
					int fill_color = cubes_color_blue2;
					fill(fill_color);
					box(boxSize);
				}
				popMatrix();
			}
			popMatrix();
		}

		popMatrix();
	}

	/**
	 * The dark end and the light end of every colour ramp in the box scenes.
	 */
	final int cubes_color_blue1 = color(25, 52, 65);
	final int cubes_color_blue2 = color(252, 255, 245);
	public void drawCubeScene3(float time, float beats) {
		background(0x20);
		translate(width / 2, height /2, 0.0f);
		noStroke();

		pushMatrix();
		// Moves the pulse 0.3 beat earlier relative to the song's beats.
		beats = beats + 0.3f;
		// Scale grows 0.0625 per beat, from 0.5 to just under 4.5 across 64 beats, and then drops
		// back to 0.5.
		float cube_bounce = 0.0625f * (beats % 64);
		scale(0.5f + cube_bounce);
		cubes_DrawCubeCluster(time, beats);
		popMatrix();
	}

	public void drawCubeScene4(float time, float beats) {
		background(0x20);
		translate(width / 2, height /2, 0.0f);
		noStroke();

		pushMatrix();
		beats = beats + 0.3f;
		float cube_bounce = abs(cos(((beats % 1) * PI)));
		scale(10.0f + cube_bounce);
		cubes_DrawCubeCluster(time, beats);
		popMatrix();
	}

	public void drawCubeScene(float time, float beats) {
		background(0x20);
		translate(width / 2, height /2, 0.0f);
		noStroke();

		pushMatrix();
		beats = beats + 0.3f;
		// abs(cos) is 1 at each shifted whole beat and 0 halfway through, so the scale goes 2, 1,
		// 2 and peaks 0.3 beat before each song beat.
		float cube_bounce = abs(cos(((beats % 1) * PI)));
		scale(1.0f + cube_bounce);
		cubes_DrawCubeCluster(time, beats);
		popMatrix();
	}

	public void drawCubeScene2(float time, float beats) {
		background(0);
		noStroke();
		translate(width / 2, height / 2, 0.0f);

		beats = beats + 0.3f;
		// The camera moves in and out by 10 units as the sine of the seconds.
		float camera_away_movement = sin(time) * 10.0f;

		translate(0.f, 20.0f, 0.0f);
		translate(0.0f, 0.0f, 30.0f + camera_away_movement);
		rotateX(-0.6f);
		rotateY(time);


		pushMatrix();
		// Lays a floor texture 6 heights square, flat and 1.5 heights below the clusters, centred
		// by moving back 3 heights on each side.
		translate(0.f, 1.5f * height, 0.0f);
		rectMode(CENTER);
		rotateX(PI / 2.0f);
	  translate(-3.0f * height, -3.0f * height);
	  image(floor_texture, 0, 0, 6.f * height, 6.f * height);
		popMatrix();

		// Three clusters 120 degrees apart, each pushed outward by 100 units per unit of the
		// "translateZ" track.
		for(int i = 0; i < 3; i++) {
			pushMatrix();
			rotateY(i * (TWO_PI / 3.0f));
			translate(0.0f, 0.0f, (float)moonlander.getValue("translateZ") * 100.0f);
			cubes_DrawCubeCluster(time, beats);
			popMatrix();
		}
	}

	public void cubes_DrawCubeCluster(float time, float beats) {
	  // All ten cubes share one centre; each pushMatrix keeps one cube's rotations from carrying
	  // into the next.
	  for(int i = 0; i < 10; i++) {
	    pushMatrix();
				lights();
	      cubes_DrawCube(time, beats, i);
	    popMatrix();
	  }
	}

	public void cubes_DrawCube(float time, float beats, int index) {
		int fill_color = lerpColor(cubes_color_blue1, cubes_color_blue2, index / 10.0f);
		fill(fill_color);
	  // Each cube runs 0.1 s behind the previous one in its rotation, which fans the ten cubes
	  // into a trail; the colour steps from 0 to 0.9 of the ramp.
	  time = time + (0.1f * index);
	  rotateY(time);
	  rotateX(time * 1.3f);
	  rotateZ(time * 1.9f);
	  box(height * 0.4f);
	}

	public void drawGradientScene(float time, float beats) {
		// Clears the depth left by the previous scene, which would hide the bands.
		background(0);
		int from = color(100, 0, 153);
    int to = color(200, 20, 39);
    int lines = 9;
    drawGradient(from, to, lines);
	}

	public void drawGradient(int startcolor, int endcolor, int lines) {
		strokeWeight(0);
	  rectMode(CORNER);
	  for (int i = 0; i < lines; i++) {
	    // Runs from 0 to 1 across the bands: with 9 lines, band 4 is halfway and band 8 is
	    // endcolor.
	    float color_amount = (i / ((float)lines - 1));
	    float band_top = ((float)i / lines);
	    int inter = lerpColor(startcolor, endcolor, color_amount);
			fill(inter);
	    // height / lines is integer division, so one extra pixel covers the shortfall: 1000 / 9
	    // gives 111 against a band spacing of about 111.1.
	    rect(0, (height * band_top), width, (height / lines) + 1);
	  }
	}

	public void drawIntroScene(float time, float beats) {
		background(8);
		int intro_text_select = moonlander.getIntValue("intro_text");
		// Centres a height-by-height square horizontally, the size every title image is drawn at.
		translate(width / 2.0f - height / 2.0f, 0.0f, 0.0f);

		int untz_reset_signal = moonlander.getIntValue("untz_reset");
		// While the track holds 1, every frame resets and then takes one step, so the image sits
		// about 76 pixels off along a new random direction each frame.
		if(untz_reset_signal == 1) {
			untzReset();
		}

		untz(0.0f, 0.0f, 0.0f, 10.0f, 100.0f);
		translate(untz_x, untz_y);
		// With displacement up to 100, the scale varies between 0.7 and 1.3.
		scale(1 + untz_x * 0.003f);

		// Any intro_text value other than 1 to 6 leaves just the background.
		if     (intro_text_select == 1) image(intro_header, 0.0f, 0.0f, height, height);
		else if(intro_text_select == 2) image(intro_qazhax, 0.0f, 0.0f, height, height);
		else if(intro_text_select == 3) image(intro_locketeerian, 0.0f, 0.0f, height, height);
		else if(intro_text_select == 4) image(intro_wno, 0.0f, 0.0f, height, height);
		else if(intro_text_select == 5) image(intro_createdby, 0.0f, 0.0f, height, height);
		else if(intro_text_select == 6) image(intro_music, 0.0f, 0.0f, height, height);
	}

	public void drawShaderScene(float time, float beats) {
		background(0);
		shader(shader);
		// Uses the raw playback time, without song_offset_seconds.
		shader.set("iGlobalTime", (float)moonlander.getCurrentTime());
		// Reads the same "translateZ" track that spreads the clusters in drawCubeScene2.
		shader.set("iIntensity", (float)moonlander.getValue("translateZ"));
		beginShape();
			texture(fake_scene);
			vertex(0,0);
			vertex(width, 0);
			vertex(width, height);
			vertex(0, height);
		endShape();
	}

	/*Untz untz untz untz untz untz untz untz untz untz untz untz untz untz untz untz (don't die)*/
float untzCounter = 0;
float untz_xMax = random(-1, 1);
float untz_yMax = random(-1, 1);
float untz_zMax = random(-1, 1);
float untz_x = 0;
float untz_y = 0;
float untz_z = 0;
public void untzReset() {
     untz_xMax = random(-1, 1);
     untz_yMax = random(-1, 1);
     untz_zMax = random(-1, 1);
     // Dividing by the length makes the three components a unit vector, so displacement alone sets
     // how far the shake goes.
     float scaleDown = sqrt(sq(untz_xMax) + sq(untz_yMax) + sq(untz_zMax));
     untz_xMax /= scaleDown;
     untz_yMax /= scaleDown;
     untz_zMax /= scaleDown;
     untzCounter = 0;
}

public void untz(float xx, float yy, float zz, float dampening, float maxAmplitude) {
     untzCounter++;
     // A sine stepping one radian per frame, with an envelope that shrinks by a factor of e every
     // 10 frames: at counter 10 this is 100 times 0.368 times sin(10), about -20.
     float displacement = maxAmplitude * exp(-untzCounter / dampening) * sin(untzCounter);
     untz_x = xx + untz_xMax * displacement;
     untz_y = yy + untz_yMax * displacement;
     untz_z = zz + untz_zMax * displacement;
}


	public static void main(String[] passedArgs) {
	   // PApplet.main starts the sketch by class name; any command-line arguments are appended
	   // after it.
	   String[] appletArgs = new String[] { "gthon2017" };
	   if (passedArgs != null) {
	      PApplet.main(concat(appletArgs, passedArgs));
	   } else {
	      PApplet.main(appletArgs);
	   }
	}
}
