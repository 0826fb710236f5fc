// Waves across the screen in the demo's two cube colours, moving with iGlobalTime; iIntensity (track
// translateZ) raises them.
#ifdef GL_ES
precision mediump float;
#endif

uniform ivec2 iResolution;
uniform float iGlobalTime;
uniform float iIntensity;

void main() {
	vec2 uv = gl_FragCoord.xy / vec2(iResolution);
	vec3 blue1 = vec3(25.0, 52.0, 65.0) / 255.0;
	vec3 blue2 = vec3(252.0, 255.0, 245.0) / 255.0;
	vec3 color = blue1 * 0.5;
	for (int i = 1; i <= 4; i++) {
		float f = float(i);
		float crest = f / 5.0 + 0.05 * (1.0 + iIntensity) * sin(uv.x * 6.0 * f + iGlobalTime * (1.0 + f * 0.5));
		float below = 1.0 - smoothstep(0.0, 0.01, uv.y - crest);
		color = mix(color, mix(blue1, blue2, f / 4.0), below * 0.4);
	}
	gl_FragColor = vec4(color, 1.0);
}
